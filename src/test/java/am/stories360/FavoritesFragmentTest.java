/*
 * Follows one place through the favourites list. The list starts empty for a newly signed-in user.
 * A place opened from the categories grid is marked favourite and appears as the list's only
 * entry, and unmarking it from there empties the list again. fromMenu opens a screen from the side
 * menu. favorites reopens the favourites screen each time and waits for its loader to hide.
 * markFavorite taps the heart and waits for the place's is_favorite flag to take the wanted value.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;

import am.stories360.Managers.AppManager;

public class FavoritesFragmentTest extends ScreenTestBase {

    /**
     * Opens the menu, settles so its view exists, clicks the given row and returns the screen of
     * the expected type.
     */
    private <T extends android.support.v4.app.Fragment> T fromMenu(int row, Class<T> type) {
        activity.showMenu();
        settle(2);
        click(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame), row);
        return screen(type);
    }

    /**
     * Opened anew on each call, so the grid reflects the favourites as they stand at that moment
     * rather than a list loaded earlier.
     */
    private RecyclerView favorites() {
        FavoritesFragment favorites = fromMenu(R.id.btn_favorites, FavoritesFragment.class);
        waitUntil("favourites loaded", () -> !shown(favorites.viewLoader));
        settle(2);
        return (RecyclerView) favorites.getView().findViewById(R.id.places_recycler);
    }

    private String title(RecyclerView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.txt_story_title)).getText().toString();
    }

    /**
     * Waits until placeInfo has is_favorite, so the tap acts on the loaded state, then waits for
     * the flag to equal favorite.
     */
    private PlaceDetailFragment markFavorite(boolean favorite) {
        PlaceDetailFragment place = screen(PlaceDetailFragment.class);
        waitUntil("place loaded", () -> place.placeInfo.has("is_favorite"));
        click(place, R.id.btn_fav);
        waitUntil("favourite " + favorite, () -> place.placeInfo.optBoolean("is_favorite") == favorite);
        return place;
    }

    @Test
    public void placeMarkedFavouriteShowsUntilUnmarked() {
        launch();
        signIn("Fav Keeper");
        // Waits for allCategories before the categories screen is opened later in the test.
        waitUntil("categories", () -> AppManager.getInstanse().allCategories != null);
        assertEquals(0, favorites().getAdapter().getItemCount());

        RecyclerView places = (RecyclerView) fromMenu(R.id.btn_categories, CategoriesFragment.class)
                .getView().findViewById(R.id.places_recycler);
        waitUntil("category places", () -> places.getChildCount() > 0);
        // The first place's title is kept so the favourites row can be matched against it.
        String name = title(places, 0);
        places.getChildAt(0).performClick();
        markFavorite(true);

        RecyclerView grid = favorites();
        // One laid-out child means the grid shows exactly the place just marked.
        assertEquals(1, grid.getChildCount());
        assertEquals(name, title(grid, 0));
        grid.getChildAt(0).performClick();
        // The unmarked place must carry the same title as in the category grid, showing that the
        // favourites row opened that same place.
        assertEquals(name, markFavorite(false).placeInfo.optString("business_story_title"));

        assertEquals(0, favorites().getAdapter().getItemCount());
    }
}
