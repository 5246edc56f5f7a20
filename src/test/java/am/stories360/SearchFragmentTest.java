/*
 * Drives the search screen the way a user reaches it: launch the app, open the menu, pick places,
 * type into that screen's search box and send the keyboard's search action, which should bring up
 * a SearchFragment of results. The helpers build on one another: list waits for the SearchFragment
 * and its first rows and refreshes the search field, row finds a laid-out row by its business
 * name, and open taps that row through the ListView. The second test turns every API answer into a
 * server error page to check that a failed search keeps the last good rows.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

public class SearchFragmentTest extends ScreenTestBase {

    /**
     * Reset by each call to list(), so after a back press it names the SearchFragment now on
     * screen.
     */
    private SearchFragment search;

    /** Searches from the places screen, as the user does. */
    private void search(String text) {
        launch();
        activity.showMenu();
        click(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame), R.id.btn_places);
        EditText box = screen(PlacesFragment.class).getView().findViewById(R.id.txt_search);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        list();
    }

    private ListView list() {
        search = screen(SearchFragment.class);
        ListView list = search.getView().findViewById(R.id.search_list);
        // Rows appear only after the request has answered and its result has been posted to the
        // main looper, so this waits rather than reading at once.
        waitUntil("rows", () -> list.getChildCount() > 0);
        return list;
    }

    private View row(String name) {
        ListView list = list();
        // Only the ListView's laid-out children are scanned, so a row scrolled out of view ends in
        // the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.txt_business_name).equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private void open(String name) {
        View row = row(name);
        // Passes the adapter position the ListView reports for that row view, so the item click
        // listener gets the same item a tap would give it.
        list().performItemClick(row, list().getPositionForView(row), 0);
    }

    @Test
    public void rowsHideEmptyFieldsAndOpenTheStoryOrThePlace() throws Exception {
        search("cascade");
        assertEquals("cascade", text(search.getView(), R.id.txt_search));
        View story = row("Climbing the Cascade at sunrise");
        // The story row has no address or website, so both views must be hidden rather than shown
        // empty.
        assertFalse(shown(story.findViewById(R.id.txt_address)) || shown(story.findViewById(R.id.txt_website)));
        View cafe = row("Cascade Cafe");
        assertEquals("10 Tamanyan Street", text(cafe, R.id.txt_address));
        assertFalse(shown(cafe.findViewById(R.id.txt_phone)));

        open("Climbing the Cascade at sunrise");
        // A story row opens StoryDetailFragment and a place row opens PlaceDetailFragment, each
        // carrying the row's story_id.
        assertEquals(2, screen(StoryDetailFragment.class).storyInfo.getInt("story_id"));
        activity.popFragment();
        open("Cascade Cafe");
        assertEquals(106, screen(PlaceDetailFragment.class).placeInfo.getInt("story_id"));
    }

    @Test
    public void searchingAgainReplacesTheRowsAndTheyStayAfterBack() throws Exception {
        search("cascade");
        EditText box = search.getView().findViewById(R.id.txt_search);
        box.setText("old yerevan");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // IME_ACTION_DONE must not start a search, so the loader stays hidden until the search
        // action below.
        assertFalse(shown(search.viewLoader));
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(shown(search.viewLoader));
        // Waits for both the adapter count and the laid-out children to drop to 1, so no "cascade"
        // rows remain.
        waitUntil("new rows", () -> list().getCount() == 1 && list().getChildCount() == 1);
        View tavern = row("Old Yerevan Tavern");
        assertEquals("+374 10 561 354", text(tavern, R.id.txt_phone));
        assertEquals("old-yerevan-tavern.example", text(tavern, R.id.txt_website));

        open("Old Yerevan Tavern");
        screen(PlaceDetailFragment.class);
        activity.popFragment();
        // After back, the results screen must still hold the last query and its single row.
        assertEquals(1, list().getCount());
        assertEquals("old yerevan", text(search.getView(), R.id.txt_search));

        // From here every API request gets status 500 and an HTML body, not JSON.
        everyAnswerIs(500, "<html><body>Internal Server Error</body></html>");
        ((EditText) search.getView().findViewById(R.id.txt_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(shown(search.viewLoader));
        // The loader hides once the failure arrives, and the rows of the last good search must
        // still be there.
        waitUntil("an error page", () -> !shown(search.viewLoader));
        assertEquals(1, list().getCount());
    }
}
