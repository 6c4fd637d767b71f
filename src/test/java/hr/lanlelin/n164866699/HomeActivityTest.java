/*
 * Robolectric tests of HomeActivity, plus static helpers the other test classes import. station
 * serves the test AAC file from a local RadioStation. device registers an AAC decoder and
 * MediaPlayer media info with Robolectric. service creates the AudioPlayerService and makes
 * bindService connect to it. await polls a condition while running the main looper. The tests
 * press the activity's buttons by their position next to the URL field.
 */
package hr.lanlelin.n164866699;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import hr.lanlelin.n164866699.service.AudioPlayerService;
import hr.lanlelin.n164866699.web.WebActivity;
import java.net.URL;
import java.nio.file.*;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import radio.RadioStation;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own service.
     */
    private final AudioPlayerService service = service();

    public static RadioStation station(String contentType) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // folder.
        return new RadioStation(Files.readAllBytes(Paths.get("src/test/resources/station.aac")), contentType, "Test FM", "First song");
    }

    // The device's media stand-ins (see README).
    public static void device() {
        // The decoder copies each input buffer unchanged to its output, so what reaches the
        // AudioTrack is the ADTS bytes themselves; AudioPlayerServiceTest compares the played
        // bytes with the file on that basis.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // Reads the shadow data source's dataSource field by reflection, then opens and
                // closes the URL, so preparation depends on whether the station can be reached.
                new URL(ReflectionHelpers.getField(source, "dataSource")).openStream().close();
                return new ShadowMediaPlayer.MediaInfo();
            } catch (Exception e) {
                return null;
            }
        });
    }

    public static AudioPlayerService service() {
        AudioPlayerService service = Robolectric.setupService(AudioPlayerService.class);
        ComponentName name = new ComponentName(service, AudioPlayerService.class);
        // Any bindService for this component now gets this service's own binder, so the activity's
        // onServiceConnected receives this exact instance.
        shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(name, service.onBind(null));
        return service;
    }

    /**
     * Fails with "timed out" after 10 s. Between checks it sleeps 10 ms and idles the main looper
     * so posted callbacks and broadcasts get delivered.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The button is picked by its index among the URL field's siblings: 1 plays, 2 stops, 3 opens
     * the web screen.
     */
    private static HomeActivity click(HomeActivity home, int button) {
        ((ViewGroup) home.findViewById(R.id.url).getParent()).getChildAt(button).performClick();
        return home;
    }

    private static HomeActivity start(String url) {
        // setup runs the activity through create, start and resume, which also registers its
        // receiver and binds the service.
        return Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    // The app's start (see README).
    @Test
    public void playsTheStation() throws Exception {
        device();
        try (RadioStation station = station("audio/aac")) {
            HomeActivity home = click(start(station.url()), 1);
            TextView status = home.findViewById(R.id.status);
            // All three status lines must match, so the state, icy-name and title broadcasts have
            // all arrived.
            await(() -> status.getText().toString().equals("Playing\nTest FM\nFirst song"));
            System.out.println("Screen:\n" + status.getText());
            click(home, 2);
            // Checked right after the click with no waiting, so stop must set the state at once.
            assertEquals(AudioPlayerService.STATE_STOP, service.getState());
            service.onDestroy();
        }
    }

    @Test
    public void emptyFieldSaysSoAndWebOpensTheUrl() {
        // An empty field must end in the no_url text rather than a change of state.
        TextView status = click(start(""), 1).findViewById(R.id.status);
        assertEquals(service.getString(R.string.no_url), status.getText().toString());
        // The shadow records the started activity without launching it.
        Intent web = shadowOf(click(start("http://example.com/"), 3)).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://example.com/", web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("showNavigation", false));
        service.onDestroy();
    }
}
