/*
 * Checks the categories screen: its default category, the drop-down opened by tapping the title,
 * and how the loader behaves for an unknown category and for a failing server.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import am.stories360.Managers.AppManager;

public class CategoriesFragmentTest extends ScreenTestBase {

    private CategoriesFragment categories;

    private String title() {
        return categories.lblTitle.getText().toString();
    }

    /** The names the grid shows, in order. */
    private List<String> grid() {
        List<String> names = new ArrayList<>();
        RecyclerView grid = categories.placesRecyclerView;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = grid.findViewHolderForAdapterPosition(i);
            // A row not yet bound has no view holder and is recorded as null, so the list
            // comparisons fail until every row is laid out, and waitUntil keeps retrying.
            names.add(row == null ? null : ((TextView) row.itemView.findViewById(R.id.txt_story_title)).getText().toString());
        }
        return names;
    }

    @Test
    public void menuShowsTheNewestPlacesFirstAndTheDropDownSwitchesTheCategory() throws Exception {
        launch();
        // Waits until AppManager holds its categories, the same list the check later appends to.
        waitUntil("categories", () -> AppManager.getInstanse().allCategories != null);
        activity.showMenu();
        click(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame), R.id.btn_categories);
        categories = screen(CategoriesFragment.class);
        assertEquals("RESTAURANTS", title());
        waitUntil("restaurants", () -> grid().equals(Arrays.asList("Lavash House", "Old Yerevan Tavern")));
        assertFalse(shown(categories.viewLoader));

        ListView list = categories.categoriesList;
        // Each tap on the title toggles the drop-down: shown, hidden, then shown again for the
        // checks below.
        categories.lblTitle.performClick();
        assertTrue(shown(list));
        categories.lblTitle.performClick();
        assertFalse(shown(list));
        categories.lblTitle.performClick();
        assertEquals(11, list.getCount());
        assertEquals("Churches", ((TextView) list.getAdapter().getView(8, null, list).findViewById(R.id.txt_category_name)).getText().toString());
        // Picking a row hides the list and shows the name in upper case, so Churches becomes
        // CHURCHES.
        list.performItemClick(null, 8, 0);
        assertFalse(shown(list));
        assertEquals("CHURCHES", title());
        waitUntil("churches", () -> grid().equals(Arrays.asList("Saint Sarkis Cathedral", "Saint Gregory Cathedral")));

        AppManager.getInstanse().allCategories.put(new JSONObject().put("name", "Zoos"));
        // Position 11 is one past the 11 rows counted above, so it selects the appended Zoos; the
        // loader must show and then hide even though no place has that category.
        list.performItemClick(null, 11, 0);
        assertEquals("ZOOS", title());
        assertTrue(shown(categories.viewLoader));
        waitUntil("no such category", () -> !shown(categories.viewLoader));

        // From here every request answers 502, and the loader must still hide once the error
        // arrives.
        everyAnswerIs(502, "Bad Gateway");
        list.performItemClick(null, 8, 0);
        assertTrue(shown(categories.viewLoader));
        waitUntil("an error page", () -> !shown(categories.viewLoader));
    }
}
