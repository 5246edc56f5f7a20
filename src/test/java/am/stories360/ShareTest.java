/*
 * Tests the share buttons on the feed's first row. Before each test, INTERNET is granted, the ads
 * identifier service is made unbindable, the app is launched, and the test waits for the feed. It
 * then keeps the first laid-out row, that row's story JSON and the activity's shadow, and clears
 * the intents started so far. With the list cleared, share() reads only the intent that one button
 * click starts. One test checks each network's intent and, for Pinterest, the pins added to the
 * board. The other test feeds a VK login result back and waits for VK's share dialog.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.facebook.FacebookActivity;
import com.pinterest.android.pdk.PDKCallback;
import com.pinterest.android.pdk.PDKClient;
import com.pinterest.android.pdk.PDKResponse;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.dialogs.VKShareDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

public class ShareTest extends ScreenTestBase {

    /**
     * A laid-out child of the feed list, not an adapter-built copy, so clicks on its buttons reach
     * the listeners the feed set.
     */
    private View row;
    private JSONObject story;
    private ShadowActivity started;

    /** As on a phone: INTERNET is granted at install, and there is no Google ads service to bind. */
    @Before
    public void openFirstRow() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.INTERNET);
        // Binding to an action declared unbindable fails under Robolectric, as on a phone without
        // that service.
        app.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        launch();
        started = shadowOf(activity);
        ListView list = (ListView) screen(MainFragment.class).getView().findViewById(R.id.stories_list_view);
        waitUntil("the feed's rows", () -> list.getChildCount() > 0);
        row = list.getChildAt(0);
        story = screen(MainFragment.class).storyArray.optJSONObject(0);
        started.clearNextStartedActivities(); // the location permission request
    }

    private Intent share(int button) {
        row.findViewById(button).performClick();
        settle(2);
        // Takes and removes the oldest intent started since the last read; null if the click
        // started nothing.
        return started.getNextStartedActivity();
    }

    @Test
    public void eachButtonReachesItsNetwork() throws Exception {
        View buttons = row.findViewById(R.id.share_buttons);
        // The share icon toggles the share buttons; the second click at the end of the test must
        // hide them again.
        row.findViewById(R.id.share_icon).performClick();
        assertTrue(shown(buttons));
        // Expected Google+ text is "360 Stories | " plus the title, a space and the share URL:
        // title "X" with URL "u" gives "360 Stories | X u".
        String name = "360 Stories | " + story.getString("story_title");
        String link = story.getString("story_share_url");

        assertEquals(name + " " + link, share(R.id.share_gplus).getStringExtra(Intent.EXTRA_TEXT));
        // Facebook and VK share through their SDKs' own activities, so only the started component
        // is checked.
        assertEquals(FacebookActivity.class.getName(), share(R.id.share_facebook).getComponent().getClassName());
        Intent tweet = share(R.id.share_twitter);
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet"));
        // Twitter gets the story link as the url query parameter of its tweet intent address.
        assertEquals(link, tweet.getData().getQueryParameter("url"));
        assertEquals(VKServiceActivity.class.getName(), share(R.id.share_vk).getComponent().getClassName());

        // Shared twice so that the check below also covers a second share: the board must still
        // exist just once and both newest pins must carry the link.
        share(R.id.share_pinterest);
        share(R.id.share_pinterest);
        List<String> boards = new ArrayList<>();
        // The assertion right after this call reads boards at once, so the callback must already
        // have run when getMyBoards returns.
        PDKClient.getInstance().getMyBoards("name,id", new PDKCallback() {
            @Override
            public void onSuccess(PDKResponse response) {
                JSONArray all = (JSONArray) response.getData();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject board = all.optJSONObject(i);
                    if (board.optString("name").equals("360 Stories")) boards.add(board.optString("id"));
                }
            }
        });
        assertEquals(1, boards.size());
        JSONArray pins = PDKClient.getInstance().getPins(boards.get(0));
        // i = 1 reads the last pin and i = 2 the one before it, the pins added by the two shares.
        for (int i = 1; i <= 2; i++) assertEquals(link, pins.getJSONObject(pins.length() - i).getString("link"));

        row.findViewById(R.id.share_icon).performClick();
        assertFalse(shown(buttons));
    }

    @Test
    public void vkLoginResultOpensTheShareDialog() {
        row.findViewById(R.id.share_icon).performClick();
        row.findViewById(R.id.share_vk).performClick();
        // The VK button starts its login for a result; returning RESULT_OK with an empty intent is
        // read as a finished login.
        ShadowActivity.IntentForResult login = started.getNextStartedActivityForResult();
        started.receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        // The dialog is looked up by the tag "VK_SHARE_DIALOG" in the activity's support fragment
        // manager.
        waitUntil("VK's share dialog", () ->
                activity.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG") instanceof VKShareDialog);
    }
}
