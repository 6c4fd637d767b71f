/*
 * Shows one web page in a WebView, configured entirely from Bundle extras: the url, whether to
 * show a navigation bar, a header background image and a back-button image. On recreation the
 * extras come from the saved-state bundle, which onSaveInstanceState fills with the launching
 * intent's extras, so the same starting url reloads. Urls ending in ".pdf" open inside an embedded
 * document viewer. ProgressAwareClient shows a progress bar while pages load and keeps every link
 * inside the view. The public methods that take a View let buttons go back, go forward, reload or
 * open the page externally.
 */
package hr.lanlelin.n164866699.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import hr.lanlelin.n164866699.R;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends Activity {

    private static final String PDF_EXTENSION = ".pdf";
    private static final String GOOGLE_DOCS_EMBEDD_PDF_URL = "http://docs.google.com/gview?embedded=true&url=";
    private boolean showNavigationBar;
    private WebView webView;
    private static final String TAG = WebActivity.class.getName();
    private static final String INTENT_EXTRAS = "intent_extras";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_activity);
        Bundle data;
        // On first creation, reads the launching intent. After recreation, reads the copy stored
        // by onSaveInstanceState.
        if (savedInstanceState == null) {
            data = getIntent().getExtras();
        } else {
            data = savedInstanceState.getBundle(INTENT_EXTRAS);
        }
        String url = data.getString("url");
        // An empty or malformed url closes the activity before any view is set up.
        if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url)) {
            Log.e(TAG, "Not a valid url: " + url);
            finish();
            return;
        }

        if (url.endsWith(PDF_EXTENSION)) {
            url = GOOGLE_DOCS_EMBEDD_PDF_URL + url;
            Log.i(TAG, "Opening PDF: " + url);
        }

        // Read here but applied in onResume. The default is false, so the bar stays in its layout
        // state.
        showNavigationBar = data.getBoolean("showNavigation", false);

        ImageLoader imageLoader = ImageLoader.getInstance();
        String navigationBarBackgroundUrl = data.getString("navigationBarBackground");
        if (!TextUtils.isEmpty(navigationBarBackgroundUrl)) {
            // Loads asynchronously. The bitmap repeats horizontally to fill the header.
            imageLoader.loadImage(navigationBarBackgroundUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    BitmapDrawable background = new BitmapDrawable(getResources(), loadedImage);
                    background.setTileModeX(Shader.TileMode.REPEAT);
                    ImageView headerBg = findViewById(R.id.header_bg);
                    headerBg.setBackground(background);
                }
            });
        }

        // Holds an image url. The button only gets its image and click handler when this extra is
        // present.
        String backButton = data.getString("backButton");
        if (!TextUtils.isEmpty(backButton)) {
            ImageView backBtn = findViewById(R.id.back_btn);
            // Moves the button to the top of its parent's drawing order.
            backBtn.bringToFront();
            backBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            imageLoader.displayImage(backButton, backBtn);
        }

        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new ProgressAwareClient());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        WebSettings web = webView.getSettings();
        web.setJavaScriptEnabled(true);
        web.setCacheMode(WebSettings.LOAD_DEFAULT);
        web.setDomStorageEnabled(true);
        web.setBuiltInZoomControls(true);
        web.setUseWideViewPort(true);
        web.setLoadWithOverviewMode(true);
        // setDisplayZoomControls exists from Honeycomb on. Pinch zoom stays enabled while the
        // on-screen buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            web.setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            web.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only makes the bar visible; nothing here hides it again.
        if (showNavigationBar) findViewById(R.id.nav_bar).setVisibility(View.VISIBLE);
    }

    public void navigateBack(View view) {
        if (webView.canGoBack()) webView.goBack();
    }

    public void navigateForward(View view) {
        if (webView.canGoForward()) webView.goForward();
    }

    public void reload(View view) {
        webView.reload();
    }

    public void openInBrowser(View view) {
        // Opens the page currently shown. For a PDF that is the viewer url.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the original extras, not the current page, so recreation restarts from the
        // starting url.
        outState.putBundle(INTENT_EXTRAS, getIntent().getExtras());
    }

    private class ProgressAwareClient extends HtmlWebViewClient {

        private final ProgressBar progress;

        public ProgressAwareClient() {
            // Constructed in onCreate after setContentView, so the progress bar can be found.
            progress = findViewById(R.id.progress_bar);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            progress.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            progress.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every clicked link in this same view and returns true, so navigation never
            // leaves the activity.
            view.loadUrl(url);

            return true;
        }
    }
}
