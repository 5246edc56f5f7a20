/*
 * Drives the story edit screen: a story is posted straight through WebServiceManager, found in the
 * feed by its unique title, opened through its detail screen, renamed and then deleted. The
 * helpers run in that order. addStory returns the server's story_id, feedRow and openEdit find the
 * story on screen, confirmDelete answers the confirmation dialog, and inFeed checks the feed's
 * data rather than its rows. The second test pushes an edit screen built by hand for a story the
 * signed-in user did not write. An empty title there gives one alert, saving and deleting both
 * give the owner alert, and the screen must stay current.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import am.stories360.Managers.WebServiceManager;

public class EditStoryFragmentTest extends ScreenTestBase {

    /**
     * Posts the story and waits until the success handler stores the response. The one-slot array
     * lets the anonymous handler hand its value back to this method. The id is read with optInt,
     * so a response without story_id gives 0.
     */
    private int addStory(String title) {
        final JSONObject[] story = new JSONObject[1];
        // Keys and values alternate. The description set here is the one the first test expects
        // later in the edit screen.
        RequestParams params = new RequestParams("point_number", "201", "ath", "10", "atv", "5",
                "story_title", title, "story_description", "Old words");
        WebServiceManager.addStory(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                story[0] = response;
            }
        });
        waitUntil("story added", () -> story[0] != null);
        return story[0].optInt("story_id");
    }

    /**
     * Returns null rather than failing while another screen is current or the feed has no view
     * yet, so it can serve as a waitUntil condition. Only rows the ListView has laid out are
     * searched.
     */
    private View feedRow(String title) {
        if (!(screen() instanceof MainFragment) || screen().getView() == null) return null;
        ListView list = (ListView) screen().getView().findViewById(R.id.stories_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.txt_story_title);
            if (title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Searches the fragment's storyArray, so a story counts as present even when its row is off
     * screen. It casts the current screen, so it must only be called while the feed is showing, as
     * the check at its call site ensures.
     */
    private boolean inFeed(int storyId) {
        JSONArray stories = ((MainFragment) screen()).storyArray;
        for (int i = 0; i < stories.length(); i++) {
            if (stories.optJSONObject(i).optInt("story_id") == storyId) return true;
        }
        return false;
    }

    /**
     * Waits for the titled row, taps its detail area, then waits until the detail screen's
     * btnRight is shown before clicking it to reach the edit screen.
     */
    private EditStoryFragment openEdit(String title) {
        waitUntil("feed shows " + title, () -> feedRow(title) != null);
        feedRow(title).findViewById(R.id.story_detail).performClick();
        StoryDetailFragment detail = screen(StoryDetailFragment.class);
        waitUntil("edit button", () -> shown(detail.btnRight));
        click(detail, R.id.btn_right);
        return screen(EditStoryFragment.class);
    }

    private void expectAlert(String message) {
        // Reads the latest dialog of any kind and its android.R.id.message view. The edit screen's
        // alerts are support-library AlertDialogs, so this test does not use ShadowAlertDialog.
        // The dialog is dismissed so that the next expectAlert waits for a new one.
        waitUntil("alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();
    }

    /**
     * Taps delete, then the confirmation dialog's positive button; settle then gives the delete's
     * outcome time to arrive.
     */
    private void confirmDelete(EditStoryFragment edit) {
        click(edit, R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(2);
    }

    @Test
    public void editedTitleShowsOnStoryAndFeedThenDeletedStoryLeavesFeed() {
        launch();
        signIn("Story Editor");
        // nanoTime makes the title unique, so feedRow can only match the story from this run even
        // if stories from earlier runs remain.
        String title = "Lake at dawn " + System.nanoTime();
        int storyId = addStory(title);
        activity.showMenu();
        // The stories row of the menu brings up the feed, where openEdit looks for the new story.
        click(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame), R.id.btn_stories);

        EditStoryFragment edit = openEdit(title);
        assertEquals(title, edit.txtTitle.getText().toString());
        assertEquals("Old words", edit.txtDescription.getText().toString());
        String newTitle = title + " edited";
        edit.txtTitle.setText(newTitle);
        click(edit, R.id.btn_save);
        StoryDetailFragment detail = screen(StoryDetailFragment.class);
        // Saving returns to the detail screen, whose title must change to the edited one.
        waitUntil("story screen shows the new title", () -> newTitle.contentEquals(detail.txtStoryTitle.getText()));
        click(detail, R.id.btn_back);

        // Reopening the story by its new title also shows that the feed picked up the rename.
        confirmDelete(openEdit(newTitle));
        // Checked by story_id through inFeed, so a row that is merely off screen cannot make the
        // check pass.
        waitUntil("back on the feed without the story", () -> screen() instanceof MainFragment && !inFeed(storyId));
    }

    @Test
    public void emptyTitleAndServerRefusalsShowAlertsAndStay() throws Exception {
        launch();
        signIn("Not The Author");
        // Built directly rather than opened from the feed, so storyInfo is filled in before the
        // screen is pushed and shown.
        EditStoryFragment edit = new EditStoryFragment();
        edit.storyInfo = new JSONObject().put("story_id", 1).put("story_title", "Anna's").put("story_description", "");
        activity.pushFragment(edit, true, false);
        screen(EditStoryFragment.class);

        edit.txtTitle.setText("  ");
        click(edit, R.id.btn_save);
        settle(20);
        expectAlert("Please enter a title.");

        edit.txtTitle.setText("Taken over");
        click(edit, R.id.btn_save);
        // The title is now valid, so this alert comes from the save request itself; delete below
        // must bring the same message.
        expectAlert("Only the story's owner may change it");
        confirmDelete(edit);
        expectAlert("Only the story's owner may change it");
        // After both refusals, the edit screen must still be the current screen.
        assertSame(edit, screen());
    }
}
