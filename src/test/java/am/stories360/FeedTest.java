/*
 * Exercises the story feed: rows against the loaded storyArray, a real finger pull that brings in
 * a story posted after loading, liking and unliking, the like button while signed out, and failed
 * pulls followed by one that works. Pulls are driven through frames, which runs the main looper
 * one task at a time and moves the fake clock, because the pull's scroller keeps reposting itself.
 * firstRow both waits for rows and sets the list field that later checks read, so each test calls
 * it before those checks.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.WebServiceManager;

public class FeedTest extends ScreenTestBase {

    /**
     * Set by firstRow and read afterwards inside lambdas.
     */
    private ListView list;

    private View firstRow() {
        list = (ListView) screen(MainFragment.class).getView().findViewById(R.id.stories_list_view);
        waitUntil("the feed's rows", () -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    /**
     * Gives the resource id the like image's drawable was made from, so the active and inactive
     * icons can be told apart. It is static so LoginFragmentTest can use it too.
     */
    static int likeIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.img_like)).getDrawable()).getCreatedFromResId();
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both the current uptime, and metaState is 0.
        activity.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * The pull's scroller reposts itself at once, so the looper runs a task at a time, the clock moving 16 ms a
     * task, until it is done and the looper has nothing due.
     */
    private void frames(String what, BooleanSupplier done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean seen = false;
        // seen latches: once done has held, tasks keep running until the looper is idle, so the
        // animation can finish. With at most 3000 steps of 16 ms, the fake clock can move 48
        // seconds. If done holds but the looper never idles, the loop simply stops at the limit.
        for (int i = 0; i < 3000 && !((seen |= done.getAsBoolean()) && looper.isIdle()); i++) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            try {
                // A short real pause on each step, alongside the fake clock, so that work done off
                // the main thread can progress.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("waited for " + what, seen);
    }

    /**
     * The header is gone once refreshing has ended and the content view is back at top 0.
     */
    private static boolean headerGone(PtrFrameLayout ptr) {
        return !ptr.isRefreshing() && ptr.getContentView().getTop() == 0;
    }

    @Test
    public void feedShowsServerStoriesAndAFingerPullShowsAStoryAddedSince() {
        launch();
        View row = firstRow();
        JSONObject story = screen(MainFragment.class).storyArray.optJSONObject(0);
        assertEquals(story.optString("story_title"), text(row, R.id.txt_story_title));
        assertEquals(story.optJSONObject("user_data").optString("full_name"), text(row, R.id.txt_user_name));

        // A second user posts after the feed has loaded, so only a refresh can show this story.
        signIn("Another Teller");
        boolean[] added = new boolean[1];
        RequestParams params = new RequestParams();
        params.put("story_title", "Told since the feed loaded");
        params.put("story_description", "d");
        params.put("point_number", "203");
        WebServiceManager.addStory(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                added[0] = true;
            }
        });
        waitUntil("the other user's story", () -> added[0]);
        // The refresh then runs with an empty token, as when signed out.
        AppManager.getInstanse().token = "";

        PtrFrameLayout ptr = (PtrFrameLayout) activity.findViewById(R.id.load_more_list_view_ptr_frame);
        int[] at = new int[2];
        ptr.getLocationInWindow(at);
        // The touch starts 20 px below the frame's top, at its horizontal centre. Ten moves of 40
        // px and an up at 400 px make the pull long enough to start a refresh, which the next
        // assert checks.
        float x = at[0] + ptr.getWidth() / 2f, y = at[1] + 20;
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, x, y + 40 * i);
        touch(MotionEvent.ACTION_UP, x, y + 400);
        assertTrue(ptr.isRefreshing());
        // The feed path sorts by date, so the newly posted story is expected in row 0 once the
        // header has gone.
        frames("the new story, and the header gone", () -> headerGone(ptr)
                && text(list.getChildAt(0), R.id.txt_story_title).equals("Told since the feed loaded"));
    }

    @Test
    public void likeAndUnlikeSignedIn() {
        // Here signIn comes before launch, so AppManager is first made from the application.
        AppManager.getInstanse(RuntimeEnvironment.getApplication());
        signIn("Liker");
        launch();
        View row = firstRow();
        // likes is the count before any tap; the first tap must show likes + 1 with the active
        // icon, and the second must restore both.
        int likes = Integer.parseInt(text(row, R.id.txt_likes));
        assertEquals(R.drawable.img_like_inactive, likeIcon(row));
        row.findViewById(R.id.btn_like).performClick();
        // Row 0 is read again on each check instead of using the stored row, since the list may
        // rebind or replace its child views.
        waitUntil("liked", () -> likeIcon(list.getChildAt(0)) == R.drawable.img_like_active
                && text(list.getChildAt(0), R.id.txt_likes).equals(String.valueOf(likes + 1)));
        list.getChildAt(0).findViewById(R.id.btn_like).performClick();
        waitUntil("unliked", () -> likeIcon(list.getChildAt(0)) == R.drawable.img_like_inactive
                && text(list.getChildAt(0), R.id.txt_likes).equals(String.valueOf(likes)));
    }

    @Test
    public void signedOutRowIgnoresLikedAndItsLikeOpensSignInThenBackShowsTheFeed() throws Exception {
        launch();
        firstRow();
        MainFragment feed = screen(MainFragment.class);
        // The first story is marked liked in the data and a fresh row is bound from the adapter;
        // signed out, that row must still show the inactive icon.
        feed.storyArray.getJSONObject(0).put("liked", 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(R.drawable.img_like_inactive, likeIcon(row));

        row.findViewById(R.id.btn_like).performClick();
        waitUntil("the sign-in screen", () -> screen() instanceof LoginFragment);
        // Back leaves the sign-in screen and must bring back the same feed instance, which
        // firstRow then finds with rows.
        activity.onBackPressed();
        assertEquals(feed, screen(MainFragment.class));
        firstRow();
    }

    @Test
    public void failedPullHidesTheLoaderAndTheNextPullLoads() throws Exception {
        launch();
        firstRow();
        MainFragment feed = screen(MainFragment.class);
        PtrFrameLayout ptr = (PtrFrameLayout) activity.findViewById(R.id.load_more_list_view_ptr_frame);
        // An expired token makes the first pull fail; everyAnswerIs then makes each answer an HTML
        // error page with status 500. In both cases the header and loader must hide.
        AppManager.getInstanse().token = "expired";
        ptr.autoRefresh();
        // Each pull is waited on twice: first until refreshing starts, then until it and the
        // loader have ended.
        frames("the pull", ptr::isRefreshing);
        frames("the pull's end", () -> headerGone(ptr) && !shown(feed.viewLoader));
        everyAnswerIs(500, "<html><body>Internal Server Error</body></html>");
        ptr.autoRefresh();
        frames("the pull", ptr::isRefreshing);
        frames("an error page's end", () -> headerGone(ptr) && !shown(feed.viewLoader));
        everyAnswerIs(200, "[]");
        // The current array is kept so the last wait can see a new one assigned by a successful
        // load, even though that load is an empty array.
        JSONArray shown = feed.storyArray;
        ptr.autoRefresh();
        frames("the next pull's rows", () -> feed.storyArray != shown && headerGone(ptr));
    }
}
