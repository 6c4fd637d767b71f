/*
 * Plays a URL with Android's MediaPlayer. play releases any earlier player, hooks up the listeners
 * and returns right after prepareAsync. Readiness then starts playback and foreground, an error
 * ends in STATE_ERROR, and the end of the media ends in STATE_STOP.
 */
package com.shoutem.stream;

import android.media.MediaPlayer;
import android.util.Log;

import hr.lanlelin.n164866699.service.AudioPlayerService;

public class MediaPlayerContainer extends PlayerContainer {

    private static final String TAG = MediaPlayerContainer.class.getName();
    private MediaPlayer player;

    public MediaPlayerContainer(AudioPlayerService service) {
        super(service);
    }

    @Override
    public boolean play(String url) {
        // A second play releases the previous player, so only one MediaPlayer is ever held.
        onDestroy();
        player = new MediaPlayer();
        player.setOnPreparedListener(mediaPlayer -> {
            mediaPlayer.start();
            service.startForeground();
        });
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            stop(AudioPlayerService.STATE_ERROR);
            // Returning true marks the error as handled, so MediaPlayer doesn't also call the
            // completion listener.
            return true;
        });
        player.setOnCompletionListener(mediaPlayer -> stop());
        try {
            player.setDataSource(url);
            player.prepareAsync();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not play " + url, e);
            // Releases the partly set-up player and leaves player null again.
            onDestroy();
            return false;
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) player.release();
        player = null;
    }
}
