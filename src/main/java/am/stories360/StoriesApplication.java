package am.stories360;

import android.app.Application;

import com.vk.sdk.VKSdk;

/**
 * The application named in the manifest: VK wants its initialisation called from here.
 */
public class StoriesApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
    }
}
