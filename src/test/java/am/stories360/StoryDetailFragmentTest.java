/*
 * Tests the story detail screen, reached either from a feed row or from open. open pushes a
 * StoryDetailFragment that holds only a story_id, and the screen then loads the rest of the story
 * itself. loaded waits until the story title has text, which shows the load has answered and been
 * bound. Callers of open and click rely on that wait before reading views. Other tests reuse the
 * package-visible static helpers: feedRow, loaded, open and signInAs. UserStoriesFragmentTest
 * imports feedRow. The tests cover the shown fields, the media slider, the author-only edit
 * button, and liking with and without a signed-in user.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import in.srain.cube.views.banner.BannerAdapter;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.WebServiceManager;

public class StoryDetailFragmentTest extends ScreenTestBase {

    @Test
    public void feedRowOpensTheStoryItsAuthorAndPanorama() {
        launch();
        // The row comes from the adapter's getView, not from the laid-out list, yet clicking its
        // story_detail view must still open the story.
        feedRow(this, "Climbing the Cascade at sunrise").findViewById(R.id.story_detail).performClick();
        StoryDetailFragment detail = loaded(this, screen(StoryDetailFragment.class));
        assertEquals("David Sargsyan", text(detail, R.id.txt_user_name));
        assertEquals("2016-06-05 06:40", text(detail, R.id.txt_time));
        assertEquals("1", text(detail, R.id.txt_likes));
        assertEquals("2", text(detail, R.id.txt_comments));
        // The story has comments, so the active comment icon is expected; icon compares the
        // resource the drawable was made from.
        assertEquals(R.drawable.img_comment_active, icon(detail, R.id.img_comment));
        assertFalse(text(detail, R.id.txt_description).isEmpty());
        // Signed out, no one is the author, so the edit button stays hidden.
        assertFalse(shown(view(detail, R.id.btn_right)));
        click(detail, R.id.btn_360);
        assertEquals(2, screen(PanoramaFragment.class).storyInfo.optInt("story_id"));
        activity.popFragment();
        // Back from the panorama rebuilds the detail screen, so loaded waits for its title again
        // before the author button is clicked.
        click(loaded(this, screen(StoryDetailFragment.class)), R.id.btn_user);
        assertEquals(2, screen(UserStoriesFragment.class).userInfo.optInt("user_id"));
    }

    @Test
    public void sliderShowsPicturesThenTheVideoAndHidesWithoutMedia() throws Exception {
        launch();
        // Story 2 has one picture and one video, in that order, so the slider adapter holds two
        // pages.
        BannerAdapter media = media(open(this, 2));
        LayoutInflater inflater = LayoutInflater.from(activity);
        assertEquals(2, media.getCount());
        assertNotNull(media.getView(inflater, 0).findViewById(R.id.media_picture));
        WebView video = media.getView(inflater, 1).findViewById(R.id.media_webview);
        // The video is embedded by loadData with HTML that names its id, so the check reads the
        // last data loaded into that WebView.
        assertTrue(shadowOf(video).getLastLoadData().data.contains("cascade360"));
        assertEquals(2, media(open(this, 1)).getCount());
        // Story 8 has no media, so the whole slider is hidden.
        assertFalse(shown(view(open(this, 8), R.id.slider_banner)));
    }

    /** A video from neither video site is left out; YouTube's embed link gives its id too. */
    @Test
    public void sliderLeavesOutVideosItCannotEmbed() throws Exception {
        launch();
        // JSONObject.put returns the same object, so the story and its media are edited in place;
        // everyAnswerIs then serves the whole edited story to every request.
        JSONObject story = open(this, 2).storyInfo, media = story.getJSONObject("media");
        everyAnswerIs(200, story.put("media", media.put("video_url", "https://videos.example/cascade.mp4")).toString());
        // The video from an unknown site is dropped, leaving only the picture.
        assertEquals(1, media(open(this, 2)).getCount());
        // The server already runs, so this second call only changes the body it answers with.
        everyAnswerIs(200, story.put("media", media.put("video_url", "https://www.youtube.com/embed/cascade360")).toString());
        WebView video = media(open(this, 2)).getView(LayoutInflater.from(activity), 1).findViewById(R.id.media_webview);
        assertTrue(shadowOf(video).getLastLoadData().data.contains("youtube.com/embed/cascade360"));
    }

    @Test
    public void onlyTheAuthorGetsTheEditButton() throws Exception {
        launch();
        // Signs in a seed user in memory only; unlike signIn it does not call save().
        signInAs(this, "anna");
        // Story 2's author is David, so Anna gets no edit button there, while story 1 is hers.
        assertFalse(shown(view(open(this, 2), R.id.btn_right)));
        StoryDetailFragment own = open(this, 1);
        assertTrue(shown(view(own, R.id.btn_right)));
        click(own, R.id.btn_right);
        assertEquals(1, screen(EditStoryFragment.class).storyInfo.optInt("story_id"));
    }

    @Test
    public void likeReloadsTheStoryAndSignedOutGoesToLogin() throws Exception {
        launch();
        // Signed out, both the like button and the comment icon lead to the login screen.
        click(open(this, 8), R.id.btn_like);
        screen(LoginFragment.class);
        activity.popFragment();
        click(loaded(this, screen(StoryDetailFragment.class)), R.id.img_comment);
        screen(LoginFragment.class);

        // A new user each run, so this user has no earlier like on story 8 and the count goes from
        // 1 after the like back to 0 after the unlike.
        signIn("Liker");
        StoryDetailFragment detail = open(this, 8);
        click(detail, R.id.btn_like);
        waitUntil("liked", () -> text(detail, R.id.txt_likes).equals("1"));
        assertEquals(R.drawable.img_like_active, icon(detail, R.id.img_like));
        click(detail, R.id.btn_like);
        waitUntil("unliked", () -> text(detail, R.id.txt_likes).equals("0"));
    }

    /**
     * T is taken from the caller's target type; a view of another type fails with a
     * ClassCastException at the call.
     */
    private static <T extends View> T view(StoryDetailFragment detail, int id) {
        return detail.getView().findViewById(id);
    }

    private static BannerAdapter media(StoryDetailFragment detail) {
        return (BannerAdapter) ((ViewPager) view(detail, R.id.slider_pager)).getAdapter();
    }

    private static int icon(StoryDetailFragment detail, int id) {
        // getCreatedFromResId gives the drawable resource the ImageView was set from, to compare
        // with an R.drawable id.
        return shadowOf(((ImageView) view(detail, id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(StoryDetailFragment detail, int id) {
        return ((TextView) view(detail, id)).getText().toString();
    }

    /** The feed adapter's row of the story with this title. */
    static View feedRow(ScreenTestBase test, String title) {
        ListView list = test.screen(MainFragment.class).getView().findViewById(R.id.stories_list_view);
        // Waits until the adapter holds more than one story before searching.
        test.waitUntil("feed", () -> list.getAdapter().getCount() > 1);
        for (int i = 0; ; i++) {
            // Each row is built fresh with no recycled view, so stories outside the visible part
            // of the list are found too.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.txt_story_title)).getText().toString())) return row;
        }
    }

    static StoryDetailFragment loaded(ScreenTestBase test, StoryDetailFragment detail) {
        // A non-empty title means the story request has answered and the screen has bound it.
        test.waitUntil("story details", () -> detail.getView() != null && !text(detail, R.id.txt_story_title).isEmpty());
        return detail;
    }

    static StoryDetailFragment open(ScreenTestBase test, int storyId) throws Exception {
        StoryDetailFragment detail = new StoryDetailFragment();
        // Only story_id is set; the fragment must fetch the rest from the server.
        detail.storyInfo = new JSONObject().put("story_id", storyId);
        test.activity.pushFragment(detail, true, false);
        return loaded(test, detail);
    }

    /** Signs seed user "anna", "david" or "lilit" in as signIn does. */
    static void signInAs(ScreenTestBase test, String name) {
        final JSONObject[] answer = new JSONObject[1];
        RequestParams params = new RequestParams();
        params.put("email", name + "@example.com");
        params.put("password", name + "-pass");
        WebServiceManager.login(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                answer[0] = response;
            }
        });
        test.waitUntil("sign-in", () -> answer[0] != null);
        AppManager.getInstanse().token = answer[0].optString("token");
        AppManager.getInstanse().userInfo = answer[0].optJSONObject("user");
    }
}
