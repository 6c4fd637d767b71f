/*
 * Configures the shared ImageLoader with default settings when the application is created, which
 * Android does before any of its activities or services start.
 */
package hr.lanlelin.n164866699;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

// ImageLoader throws until it is configured, so that is done once at start.
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
