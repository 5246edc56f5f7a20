package am.stories360;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.DataManager;
import am.stories360.Managers.RestClient;
import am.stories360.Managers.WebServiceManager;
import stubs.server.StubServer;

/**
 * Starts the server stand-in once, launches MainActivity as the phone does, and waits for the
 * app's requests, whose answers loopj and Picasso post to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ScreenTestBase.AndroidWebView.class)
public abstract class ScreenTestBase {

    /**
     * Android's WebView ignores restoreState(null), which PanoramaFragment passes on a first
     * showing, where Robolectric's throws; this one also keeps every URL loaded, as the panorama's
     * javascript calls come several at a time.
     */
    @Implements(WebView.class)
    public static class AndroidWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }

        @Implementation
        protected WebBackForwardList restoreState(Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    private static final AtomicInteger users = new AtomicInteger();

    protected MainActivity activity;

    @BeforeClass
    public static void startServer() {
        StubServer.startOnce();
    }

    @Before
    public void forgetSingletons() throws Exception {
        // Each test has a new application; the managers must not keep the last one's context.
        for (Class<?> manager : new Class<?>[]{AppManager.class, DataManager.class}) {
            Field field = manager.getDeclaredField("instanse");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Nor Picasso, whose dispatcher would keep loads that the last test's looper reset left unfinished.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
    }

    private HttpServer otherServer;
    private Object apiClient;
    private volatile int answerStatus;
    private volatile String answerBody;

    /** Lets the requests a test leaves running answer here, not in the next test's app. */
    @After
    public void finishRequests() throws Exception {
        Field client = RestClient.class.getDeclaredField("client");
        client.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
        waitUntil("requests", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        if (otherServer != null) {
            client.set(null, apiClient);
            otherServer.stop(0);
        }
    }

    /**
     * From here on the app's API requests (once those under way have answered) go to a server of
     * the test's own, on another port, that answers every one with this status and body: JSON, or
     * text such as an error page.
     */
    protected void everyAnswerIs(int status, String body) throws Exception {
        answerStatus = status;
        answerBody = body;
        if (otherServer != null) return;
        finishRequests();
        otherServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("stories-api.example"), 0), 0);
        otherServer.createContext("/", x -> {
            byte[] bytes = answerBody.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(answerStatus, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        otherServer.start();
        Field client = RestClient.class.getDeclaredField("client");
        client.setAccessible(true);
        apiClient = client.get(null);
        client.set(null, new AsyncHttpClient(otherServer.getAddress().getPort()));
    }

    protected MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    protected void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            settle(1);
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** Moves the main looper's clock in steps of 20 ms while background threads work. */
    protected void settle(int steps) {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Robolectric does not draw the window; drawing it moves the menu's drawer as a frame does. */
    protected boolean menuOpen() {
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T screen(final Class<T> type) {
        waitUntil(type.getSimpleName() + " on screen", () -> type.isInstance(screen()) && screen().getView() != null);
        return (T) screen();
    }

    /** Waits for a screen of that type, with or without its view (some move on at once). */
    @SuppressWarnings("unchecked")
    protected <T> T pushed(Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(screen()));
        return (T) screen();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        settle(2);
    }

    protected boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Signs up a new user through the app's WebServiceManager and keeps the answer as the app's
     * sign-in does; returns that user.
     */
    protected JSONObject signIn(String name) {
        final JSONObject[] answer = new JSONObject[1];
        RequestParams params = new RequestParams();
        params.put("full_name", name);
        params.put("email", "user" + users.incrementAndGet() + "." + System.nanoTime() + "@mail.example");
        params.put("password", "secret");
        WebServiceManager.signUp(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                answer[0] = response;
            }
        });
        waitUntil("sign-up", () -> answer[0] != null);
        AppManager.getInstanse().token = answer[0].optString("token");
        AppManager.getInstanse().userInfo = answer[0].optJSONObject("user");
        AppManager.getInstanse().save();
        return AppManager.getInstanse().userInfo;
    }
}
