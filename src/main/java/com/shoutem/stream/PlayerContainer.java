/*
 * Base for the service's players. Subclasses set up playback in play and free it in onDestroy.
 * stop frees the player, drops the foreground notification and then publishes the new state, in
 * that order.
 */
package com.shoutem.stream;

import hr.lanlelin.n164866699.service.AudioPlayerService;

// play returns at once, false when the player can't be set up; audio starting calls startForeground.
public abstract class PlayerContainer {

    protected final AudioPlayerService service;

    protected PlayerContainer(AudioPlayerService service) {
        this.service = service;
    }

    public abstract boolean play(String url);

    // Releases the player and leaves the state as it is.
    public abstract void onDestroy();

    /**
     * Ends in STATE_STOP.
     */
    public void stop() {
        stop(AudioPlayerService.STATE_STOP);
    }

    public void stop(int state) {
        onDestroy();
        service.stopForeground(true);
        service.setState(state);
    }
}
