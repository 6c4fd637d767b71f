package hr.lanlelin.n164866699.service;

import static android.app.Notification.*;
import static android.net.ConnectivityManager.*;
import static hr.lanlelin.n164866699.HomeActivityTest.*;
import static hr.lanlelin.n164866699.service.AudioPlayerService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.*;
import android.content.Intent;
import android.media.MediaPlayer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import radio.RadioStation;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {

    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Not final, so a test that destroys the service itself can set it to null and tearDown won't
     * destroy it again.
     */
    private AudioPlayerService service = service();
    private RadioStation station;

    @Before
    public void setUp() throws Exception {
        device();
        // Called for each AudioTrack write with the bytes written.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        station = station("audio/mpeg");
    }

    @After
    public void tearDown() {
        if (service != null) service.onDestroy();
        station.close();
    }

    /**
     * Gives the value of the extra from every broadcast that carries it, in the order sent, as
     * strings. Example: state broadcasts with 2 and then 1 give ["2", "1"].
     */
    private List<String> broadcast(String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(service.getApplication()).getBroadcastIntents()) {
            if (intent.hasExtra(extra)) values.add(String.valueOf(intent.getExtras().get(extra)));
        }
        return values;
    }

    private void play() throws Exception {
        assertTrue(service.play(station.url()));
        // A MediaPlayer reaches this state only after asynchronous preparation, so the test waits
        // for it.
        await(() -> service.getState() == STATE_PLAY);
    }

    private Notification notification() {
        // The service's notification is looked up under id 1.
        return shadowOf((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void aacStreamPlaysWithTitlesAndOnlyAudio() throws Exception {
        // The first station is closed before a second one is opened.
        station.close();
        station = station("audio/aac");
        assertTrue(service.play(station.url()));
        // The notification text needs the title from the metadata, and more than 3000 played bytes
        // span several 1000-byte blocks, so metadata has been stripped between blocks.
        await(() -> played.size() > 3000 && notification() != null && notification().extras.get(EXTRA_TEXT) != null);
        // Exactly two state broadcasts: the value 2, then 1.
        assertEquals(List.of("2", "1"), broadcast(EXTRA_STATE));
        assertEquals("Test FM", notification().extras.getString(EXTRA_TITLE));
        assertEquals("First song", notification().extras.get(EXTRA_TEXT).toString());
        // icy-name is broadcast once per connection.
        assertEquals(List.of("Test FM"), broadcast(EXTRA_ICY_NAME));
        // contains rather than equals, because the title is sent again after every block.
        assertTrue(broadcast(EXTRA_STREAM_TITLE).contains("First song"));
        Intent opens = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(".HomeActivity", opens.getComponent().getShortClassName());
        // The notification reopens HomeActivity with the station's own URL, not the proxy URL.
        assertEquals(station.url(), opens.getStringExtra("url"));
        byte[] audio = Files.readAllBytes(Paths.get("src/test/resources/station.aac"));
        byte[] written = played.toByteArray();
        // Each played byte equals the file byte at the same position, wrapping around because the
        // station loops. Example: written[audio.length + 5] must equal audio[5]. So no metadata
        // bytes slipped in and no audio was lost.
        for (int i = 0; i < written.length; i++) assertEquals(audio[i % audio.length], written[i]);
    }

    @Test
    public void emptyUrlChangesNothingAndUnreachableEndsInError() throws Exception {
        // An empty URL is rejected at once, with no state broadcast.
        assertFalse(service.play(""));
        assertTrue(broadcast(EXTRA_STATE).isEmpty());
        station.close();
        // A closed station is still accepted here; the failure shows up only later, as
        // STATE_ERROR.
        assertTrue(service.play(station.url()));
        await(() -> service.getState() == STATE_ERROR);
    }

    @Test
    public void networkLossPausesAndReturnPlaysAgain() throws Exception {
        play();
        // EXTRA_NO_CONNECTIVITY set to true must pause; the next broadcast without it counts as
        // connected and must resume.
        service.sendBroadcast(new Intent(CONNECTIVITY_ACTION).putExtra(EXTRA_NO_CONNECTIVITY, true));
        await(() -> service.getState() == STATE_PAUSE);
        service.sendBroadcast(new Intent(CONNECTIVITY_ACTION));
        await(() -> service.getState() == STATE_PLAY);
        // Resuming creates a second MediaPlayer on the same data source rather than restarting the
        // first.
        assertEquals(shadowOf(players.get(0)).getDataSource(), shadowOf(players.get(1)).getDataSource());
    }

    @Test
    public void mediaPlayerIsReleasedBySecondPlayStopAndDestroy() throws Exception {
        play();
        play();
        // The second play releases the first player (END) while the new one plays.
        assertEquals(List.of(END, STARTED), List.of(shadowOf(players.get(0)).getState(), shadowOf(players.get(1)).getState()));
        service.stop();
        assertEquals(STATE_STOP, service.getState());
        assertEquals(END, shadowOf(players.get(1)).getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        play();
        int port = new URL(ReflectionHelpers.getField(shadowOf(players.get(2)).getDataSource(), "dataSource")).getPort();
        AudioPlayerService destroyed = service;
        service = null;
        destroyed.onDestroy();
        assertEquals(END, shadowOf(players.get(2)).getState());
        // Waits until a connection to the proxy port is refused, which shows onDestroy closed its
        // server socket.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return false;
            } catch (IOException refused) {
                return true;
            }
        });
    }
}
