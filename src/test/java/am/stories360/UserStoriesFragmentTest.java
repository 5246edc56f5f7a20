/*
 * Tests the user stories screen, a RecyclerView grid laid out in GridSLM sections. It starts with
 * a header row holding the user's name. Each playback name follows, with its stories, then an "All
 * stories" row and every story. show pushes the screen for a given userInfo and waits only for its
 * view. labels then waits until the loader is hidden and every adapter item is laid out, and reads
 * each row's title, user name or own text. The tests check row order and tile placement, the first
 * position of each row's section, and a failed load. They also check playbacks returned without a
 * default playback.
 */
package am.stories360;

import static am.stories360.StoryDetailFragmentTest.feedRow;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tonicartos.superslim.GridSLM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class UserStoriesFragmentTest extends ScreenTestBase {

    @Test
    public void feedAuthorShowsHeaderPlaybacksThenAllStories() {
        launch();
        // Opened as a user does, from the author button of a feed row, here Anna's.
        feedRow(this, "Statues of the Cafesjian garden").findViewById(R.id.btn_user).performClick();
        UserStoriesFragment anna = screen(UserStoriesFragment.class);
        String fountains = "Evening fountains on Republic Square", musicians = "Street musicians on Northern Avenue",
                mother = "Mother Armenia above the city", statues = "Statues of the Cafesjian garden";
        assertEquals(Arrays.asList("Anna Petrosyan", "Republic Square walks", fountains, musicians, "Views from above",
                mother, statues, "All stories", statues, mother, musicians, fountains), labels(this, anna));
        RecyclerView grid = grid(anna);
        // Rows 2 and 5 are the first stories of the two playbacks: each must sit on the same line
        // as the next row, touching its left edge. The header row above each pair must be twice a
        // tile's width.
        for (int tile : new int[] {2, 5}) {
            assertEquals(grid.getChildAt(tile).getTop(), grid.getChildAt(tile + 1).getTop());
            assertEquals(grid.getChildAt(tile).getRight(), grid.getChildAt(tile + 1).getLeft());
            // The ints widen to doubles, and a delta of 1 allows for a pixel lost in rounding when
            // the width is odd.
            assertEquals(grid.getChildAt(tile - 1).getWidth(), 2 * grid.getChildAt(tile).getWidth(), 1);
        }
        headerPicture(this, anna);
        // Row 5 is "Mother Armenia above the city", which must open story 7.
        grid.getChildAt(5).performClick();
        settle(2);
        assertEquals(7, screen(StoryDetailFragment.class).storyInfo.optInt("story_id"));
    }

    /** Each row names its section's first row (the grid starts a new row there); a failed load keeps the header. */
    @Test
    public void rowsKeepTheirSectionAndAFailedLoadKeepsTheHeader() throws Exception {
        launch();
        UserStoriesFragment david = show(new JSONObject().put("id", 2).put("full_name", "David Sargsyan"));
        assertEquals("Mornings in Yerevan", labels(this, david).get(1));
        List<Integer> sections = new ArrayList<>();
        for (int i = 0; i < grid(david).getChildCount(); i++) {
            sections.add(((GridSLM.LayoutParams) grid(david).getChildAt(i).getLayoutParams()).getFirstPosition());
        }
        // Row 0, the header, is its own section; rows 1 to 3 (the first playback's name and two
        // stories) share a section starting at 1, and rows 4 to 7 one starting at 4.
        assertEquals(Arrays.asList(0, 1, 1, 1, 4, 4, 4, 4), sections);

        UserStoriesFragment nobody = show(new JSONObject().put("user_id", 999).put("full_name", "Nobody"));
        // User 999's stories do not load, and only the header with the given name remains.
        assertEquals(Arrays.asList("Nobody"), labels(this, nobody));
    }

    @Test
    public void playbacksShowWithoutADefaultPlayback() throws Exception {
        launch();
        // One playback with no stories and no default playback in the answer.
        everyAnswerIs(200, "{\"playbacks\":[{\"playback\":{\"name\":\"Walks\"},\"playback_steps_stories\":[]}]}");
        UserStoriesFragment walker = show(new JSONObject().put("id", 5).put("full_name", "Walker"));
        // The playback name still shows after the header, and no "All stories" row follows.
        assertEquals(Arrays.asList("Walker", "Walks"), labels(this, walker));
    }

    private UserStoriesFragment show(JSONObject userInfo) {
        UserStoriesFragment stories = new UserStoriesFragment();
        stories.userInfo = userInfo;
        activity.pushFragment(stories, true, false);
        // Waits only for the view; labels waits for the data.
        waitUntil("user stories", () -> stories.getView() != null);
        return stories;
    }

    private static RecyclerView grid(UserStoriesFragment stories) {
        return stories.getView().findViewById(R.id.stories_grid);
    }

    /** The text of every row once the stories have loaded: the user's name, playback names and story titles. */
    static List<String> labels(ScreenTestBase test, UserStoriesFragment stories) {
        RecyclerView grid = grid(stories);
        // A hidden loader means the request has answered; equal counts mean every item is laid
        // out, so no row is missing from the scan below.
        test.waitUntil("user stories", () -> !test.shown(stories.viewLoader)
                && grid.getChildCount() == grid.getAdapter().getItemCount());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i), title = row.findViewById(R.id.txt_story_title);
            // The header row has txt_user_name instead of a title, and section rows with neither
            // view are TextViews themselves.
            if (title == null) title = row.findViewById(R.id.txt_user_name);
            labels.add(((TextView) (title == null ? row : title)).getText().toString());
        }
        return labels;
    }

    static void headerPicture(ScreenTestBase test, UserStoriesFragment stories) {
        // Picasso sets the user's picture after loading it, so the test waits for a drawable on
        // the header's image.
        test.waitUntil("header picture",
                () -> ((ImageView) grid(stories).getChildAt(0).findViewById(R.id.img_user)).getDrawable() != null);
    }
}
