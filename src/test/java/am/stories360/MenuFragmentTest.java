/*
 * Checks the side menu: which rows it shows signed out and signed in, that logging out clears the
 * session, and that each row opens its screen and closes the menu. open() registers a lifecycle
 * callback that records every fragment whose view is created in the content frame. It then taps
 * the row and waits until something has been recorded and the menu is closed, and returns the
 * first fragment recorded.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import am.stories360.Managers.AppManager;

public class MenuFragmentTest extends ScreenTestBase {

    private View menu() {
        activity.showMenu();
        waitUntil("the menu open", this::menuOpen);
        return activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
    }

    private <T extends Fragment> T open(int row, Class<T> type) {
        List<Fragment> opened = new ArrayList<>();
        // Passing false means fragments inside child fragment managers are not reported. Each call
        // has its own list, so callbacks registered by earlier calls never add to this one.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                // Only fragments in the content frame count, which keeps the menu frame's own
                // fragment out of the list.
                if (f.getId() == R.id.content_frame) opened.add(f);
            }
        }, false);
        menu().findViewById(row).performClick();
        waitUntil(type.getSimpleName() + " from the menu", () -> !opened.isEmpty() && !menuOpen());
        // The first fragment recorded after the tap must be the expected type, which also
        // justifies the unchecked cast below.
        assertTrue(type.isInstance(opened.get(0)));
        return (T) opened.get(0);
    }

    /**
     * Signed out, only the login row shows. Signed in, the login row hides, and the user info,
     * logout, favourites and profile rows all show.
     */
    private void assertRows(View menu, boolean signedIn) {
        assertEquals(!signedIn, shown(menu.findViewById(R.id.btn_login)));
        for (int id : new int[]{R.id.user_info, R.id.btn_logout, R.id.btn_favorites, R.id.btn_profile}) {
            assertEquals(signedIn, shown(menu.findViewById(id)));
        }
    }

    @Test
    public void signedOutAndSignedInRowsAndLogOut() {
        launch();
        assertRows(menu(), false);
        open(R.id.btn_login, LoginFragment.class);

        signIn("Menu Reader");
        View menu = menu();
        assertRows(menu, true);
        // The menu shows the name given to signIn.
        assertEquals("Menu Reader", ((TextView) menu.findViewById(R.id.txt_user_name)).getText().toString());

        open(R.id.btn_logout, MainFragment.class);
        // Logging out leaves an empty token and an empty back stack, and the menu returns to its
        // signed-out rows.
        assertEquals("", AppManager.getInstanse().token);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertRows(menu(), false);
    }

    @Test
    public void eachRowOpensItsScreenAndClosesTheMenu() {
        launch();
        signIn("Row Tester");
        // The stories row opens a new MainFragment instead of keeping the one shown at launch.
        assertNotSame(screen(MainFragment.class), open(R.id.btn_stories, MainFragment.class));
        open(R.id.btn_places, PlacesFragment.class);
        open(R.id.btn_categories, CategoriesFragment.class);
        open(R.id.btn_map, MapFragment.class);
        open(R.id.btn_favorites, FavoritesFragment.class);
        // The add-story screen opened from the menu has its fromMenu flag set.
        assertTrue(open(R.id.btn_addstory, DetectLocationFragment.class).fromMenu);
        open(R.id.user_info, EditProfileFragment.class);
        open(R.id.btn_about, AboutFragment.class);
        open(R.id.btn_cardboard, BuyCardboardFragment.class);
        open(R.id.btn_help, TutorialFragment.class);
        // The profile row hands the signed-in user's info to the user stories screen.
        assertEquals(AppManager.getInstanse().userInfo, open(R.id.btn_profile, UserStoriesFragment.class).userInfo);
    }
}
