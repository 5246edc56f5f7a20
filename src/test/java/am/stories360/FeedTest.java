package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.WebServiceManager;

public class FeedTest extends ScreenTestBase {

    private ListView list;

    private View firstRow() {
        list = (ListView) screen(MainFragment.class).getView().findViewById(R.id.stories_list_view);
        waitUntil("the feed's rows", () -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private static int likeIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.img_like)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void feedShowsServerStoriesAndPullToRefreshShowsChanges() {
        launch();
        View row = firstRow();
        JSONObject story = screen(MainFragment.class).storyArray.optJSONObject(0);
        assertEquals(story.optString("story_title"), text(row, R.id.txt_story_title));
        assertEquals(story.optJSONObject("user_data").optString("full_name"), text(row, R.id.txt_user_name));

        signIn("Another Reader");
        boolean[] liked = new boolean[1];
        WebServiceManager.likeStory(story.optString("story_id"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                liked[0] = true;
            }
        });
        waitUntil("the other user's like", () -> liked[0]);
        AppManager.getInstanse().token = "";
        ((PtrFrameLayout) activity.findViewById(R.id.load_more_list_view_ptr_frame)).autoRefresh();
        String count = String.valueOf(story.optInt("like_count") + 1);
        waitUntil("the new like count", () -> count.equals(text(list.getChildAt(0), R.id.txt_likes)));
    }

    @Test
    public void likeAndUnlikeSignedIn() {
        AppManager.getInstanse(RuntimeEnvironment.getApplication());
        signIn("Liker");
        launch();
        View row = firstRow();
        int likes = Integer.parseInt(text(row, R.id.txt_likes));
        assertEquals(R.drawable.img_like_inactive, likeIcon(row));
        row.findViewById(R.id.btn_like).performClick();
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
        feed.storyArray.getJSONObject(0).put("liked", 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(R.drawable.img_like_inactive, likeIcon(row));

        row.findViewById(R.id.btn_like).performClick();
        waitUntil("the sign-in screen", () -> screen() instanceof LoginFragment);
        activity.onBackPressed();
        assertEquals(feed, screen(MainFragment.class));
        firstRow();
    }

    @Test
    public void failedPullHidesTheLoaderAndTheNextPullLoads() {
        launch();
        firstRow();
        MainFragment feed = screen(MainFragment.class);
        PtrFrameLayout ptr = (PtrFrameLayout) activity.findViewById(R.id.load_more_list_view_ptr_frame);
        AppManager.getInstanse().token = "expired";
        ptr.autoRefresh();
        waitUntil("the pull", ptr::isRefreshing);
        waitUntil("the pull's end", () -> !ptr.isRefreshing() && !shown(feed.viewLoader));
        AppManager.getInstanse().token = "";
        JSONArray shown = feed.storyArray;
        ptr.autoRefresh();
        waitUntil("the next pull's rows", () -> feed.storyArray != shown);
    }
}
