/*
 * Robolectric tests of WebActivity, driven only through the "url", "showNavigation", "backButton"
 * and "navigationBarBackground" extras. They cover finishing on an empty URL, the rewrite of PDF
 * links, WebView settings, the progress bar through WebViewClient callbacks, links opened in
 * place, reloading after recreation, the navigation bar buttons and images loaded from file URIs.
 */
package hr.lanlelin.n164866699.web;

import static hr.lanlelin.n164866699.HomeActivityTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.webkit.*;
import android.widget.ImageView;
import hr.lanlelin.n164866699.*;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String URL = "http://example.com/";

    private static ActivityController<WebActivity> launch(Intent extras) {
        // setup takes the activity through create, start and resume, so it has already loaded its
        // URL or finished.
        return Robolectric.buildActivity(WebActivity.class, extras).setup();
    }

    private static Intent url(String url) {
        return new Intent().putExtra("url", url);
    }

    private static WebView webView(ActivityController<WebActivity> controller) {
        return controller.get().findViewById(R.id.web_view);
    }

    @Test
    public void loadsValidUrlsWithProgressAndAgainAfterRecreation() {
        // An empty URL makes the activity finish right away.
        assertTrue(launch(url("")).get().isFinishing());
        String pdf = shadowOf(webView(launch(url(URL + "a.pdf")))).getLastLoadedUrl();
        // A .pdf URL is opened in the Google Docs viewer, with the URL appended as it stands, not
        // encoded.
        assertEquals("http://docs.google.com/gview?embedded=true&url=" + URL + "a.pdf", pdf);
        ActivityController<WebActivity> controller = launch(url(URL));
        WebView webView = webView(controller);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getBuiltInZoomControls());
        // Robolectric's WebView loads nothing, so the test calls the client's callbacks itself.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View progress = controller.get().findViewById(R.id.progress_bar);
        client.onPageStarted(webView, URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(webView, URL);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        client.onPageStarted(webView, URL, null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; an error must hide the progress bar just as a
        // finished page does.
        client.onReceivedError(webView, -2, "failed", URL);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // The client reports the link as handled and loads it in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, URL + "link"));
        assertEquals(URL + "link", shadowOf(webView).getLastLoadedUrl());
        controller.recreate();
        // The recreated activity loads the URL from its intent again, in a new WebView.
        assertEquals(URL, shadowOf(webView(controller)).getLastLoadedUrl());
    }

    @Test
    public void navigationBarButtonsActAndImagesShow() throws Exception {
        // The same file URI is used for the back button and the bar's background.
        String image = "file://" + new File("src/main/res/drawable/icon.png").getAbsolutePath();
        Intent extras = url(URL).putExtra("showNavigation", true).putExtra("backButton", image);
        ActivityController<WebActivity> controller = launch(extras.putExtra("navigationBarBackground", image));
        ShadowWebView webView = shadowOf(webView(controller));
        ViewGroup bar = controller.get().findViewById(R.id.nav_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        webView.pushEntryToHistory(URL);
        // Two history entries, so going back and forward are both possible.
        webView.pushEntryToHistory(URL + "next");
        // The first four children of the bar are clicked; together they must give one back, one
        // forward, one reload and one browser intent.
        for (int i = 0; i < 4; i++) bar.getChildAt(i).performClick();
        assertEquals(List.of(1, 1, 1), List.of(webView.getGoBackInvocations(), webView.getGoForwardInvocations(), webView.getReloadInvocations()));
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the URL of the last history entry.
        assertEquals(URL + "next", browser.getDataString());
        ImageView back = controller.get().findViewById(R.id.back_btn);
        View header = controller.get().findViewById(R.id.header_bg);
        // Both images arrive asynchronously, so the test polls while idling the main looper.
        await(() -> back.getDrawable() != null && header.getBackground() != null);
        // The header background is tiled, not stretched.
        assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) header.getBackground()).getTileModeX());
        back.performClick();
        // Clicking the back image finishes the activity.
        assertTrue(controller.get().isFinishing());
    }
}
