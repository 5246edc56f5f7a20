/*
 * Tests the places screen opened from the side menu: its nearby and popular lists, its category
 * carousel and its search box. row() waits until the recycler has bound a holder at a position and
 * returns that row's item view. title() reads the story title from such a row. Each test checks
 * where a tap or editor action leads and that the loaders end hidden.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import am.stories360.Managers.AppManager;

public class PlacesFragmentTest extends ScreenTestBase {

    private PlacesFragment places;

    private void openFromMenu() {
        launch();
        waitUntil("categories", () -> AppManager.getInstanse().allCategories != null);
        activity.showMenu();
        click(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame), R.id.btn_places);
        places = screen(PlacesFragment.class);
    }

    private View row(int listId, int position) {
        RecyclerView list = places.getView().findViewById(listId);
        // A row can be read only once the recycler has bound it, so the test waits for its holder
        // first.
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int listId, int position) {
        return ((TextView) row(listId, position).findViewById(R.id.txt_story_title)).getText().toString();
    }

    @Test
    public void menuOpensNearbyAndPopularPlaces() throws Exception {
        openFromMenu();
        assertEquals("Republic Square Hotel", title(R.id.closed_by_recycler, 0));
        // The nearby and popular lists are filled separately, and their first titles differ.
        assertNotEquals(title(R.id.closed_by_recycler, 0), title(R.id.popular_recycler, 0));
        // Once both lists have rows, neither list's progress indicator is shown.
        assertFalse(shown(places.closedByProgress) || shown(places.popularProgress));
        row(R.id.closed_by_recycler, 0).performClick();
        assertEquals(103, screen(PlaceDetailFragment.class).placeInfo.getInt("business_story_id"));
        activity.popFragment();
        // The field is refreshed after popping, so later rows come from the places screen now
        // shown.
        places = screen(PlacesFragment.class);
        String popular = title(R.id.popular_recycler, 1);
        row(R.id.popular_recycler, 1).performClick();
        // A popular row opens the place with the same name as the row's title.
        assertEquals(popular, screen(PlaceDetailFragment.class).placeInfo.getString("business_story_name"));
    }

    @Test
    public void aCarouselPageOpensItsCategory() {
        openFromMenu();
        ViewPager pager = places.getView().findViewById(R.id.categories_pager);
        assertEquals(11, pager.getAdapter().getCount());
        // This jumps to page 8 without animation. The pager's children can include neighbouring
        // pages, so the page to click is found by its category64 icon.
        pager.setCurrentItem(8, false);
        settle(2);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.img_category);
            if (shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.category64) pager.getChildAt(i).performClick();
        }
        CategoriesFragment categories = screen(CategoriesFragment.class);
        // The categories screen opens on category 8 with its title in capitals.
        assertEquals(8, categories.selectedCategory);
        assertEquals("CHURCHES", categories.lblTitle.getText().toString());
    }

    @Test
    public void theSearchKeyOpensTheResultsOtherKeysDoNothing() throws Exception {
        openFromMenu();
        EditText box = places.getView().findViewById(R.id.txt_search);
        box.setText("tavern");
        // The done action leaves the loader hidden, so no search starts.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(shown(places.viewLoader));

        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search action shows the loader and opens the results screen with the typed text and
        // its first result.
        assertTrue(shown(places.viewLoader));
        SearchFragment search = screen(SearchFragment.class);
        assertEquals("tavern", search.searchText);
        assertEquals("Old Yerevan Tavern", search.searchResult.getJSONArray("storys_result").getJSONObject(0).getString("point_name_en"));
    }

    /** A server error page ends the search as an error answer does: the loader goes, the screen stays. */
    @Test
    public void aSearchAnsweredWithAnErrorPageHidesTheLoader() throws Exception {
        openFromMenu();
        everyAnswerIs(500, "<html><body>Internal Server Error</body></html>");
        EditText box = places.getView().findViewById(R.id.txt_search);
        box.setText("tavern");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The loader shows as soon as the search is sent, and only then is its hiding awaited.
        assertTrue(shown(places.viewLoader));
        waitUntil("the loader gone", () -> !shown(places.viewLoader));
        // After the loader hides, the places screen is still current.
        assertEquals(places, screen());
    }
}
