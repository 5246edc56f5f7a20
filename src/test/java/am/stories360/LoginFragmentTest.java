/*
 * Tests the sign-in screen: a new account made from the menu, a like that lasts across sign-out
 * and sign-in, the alerts for each kind of wrong input, and the forgotten-password and terms
 * links. openFromMenu launches the activity and opens the screen from the menu. alertOn clicks and
 * returns the text of the alert that appears. likes and likeOfFirstStory read the feed's first row
 * afresh on each call. The sign-up test builds its e-mail from nanoTime so each run makes a new
 * account.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import am.stories360.Managers.AppManager;

public class LoginFragmentTest extends ScreenTestBase {

    private LoginFragment openFromMenu() {
        launch();
        screen(MainFragment.class);
        activity.showMenu();
        click(menu(), R.id.btn_login);
        return screen(LoginFragment.class);
    }

    private Fragment menu() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
    }

    private void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    /** Clicks and returns the message of the alert that the click brings up. */
    private String alertOn(Fragment f, int id) {
        // The dialog showing before the click is kept, so the wait ends only on a new dialog and
        // not on one left over from an earlier alert.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(f, id);
        waitUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissed before the message is read, so the next alertOn starts with no dialog open;
        // the shadow still holds the message.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    private View likeOfFirstStory() {
        ListView list = (ListView) screen(MainFragment.class).getView().findViewById(R.id.stories_list_view);
        waitUntil("stories", () -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private int likes() {
        return Integer.parseInt(text(likeOfFirstStory(), R.id.txt_likes));
    }

    /** The user's like from before a sign-out shows after signing in again, and one tap takes it back. */
    @Test
    public void signUpThenSignInFromTheFeedShowsTheUsersLikes() {
        LoginFragment login = openFromMenu();
        String email = "login." + System.nanoTime() + "@mail.example";
        type(login, R.id.txt_full_name, "Nora Grigoryan");
        type(login, R.id.txt_email, email);
        type(login, R.id.txt_password, "nora-pass");
        click(login, R.id.btn_sign_up);
        screen(MainFragment.class);
        assertEquals("Nora Grigoryan", AppManager.getInstanse().userInfo.optString("full_name"));
        // count is the like total before this user's like; after signing in again, one tap must
        // bring it back to count.
        int count = likes();
        likeOfFirstStory().findViewById(R.id.btn_like).performClick();
        waitUntil("the like counted", () -> likes() == count + 1);

        activity.showMenu();
        click(menu(), R.id.btn_logout);
        // Signed out, tapping like opens the sign-in screen instead of liking, which the next line
        // expects.
        likeOfFirstStory().findViewById(R.id.btn_like).performClick();
        login = screen(LoginFragment.class);
        type(login, R.id.txt_email, email);
        type(login, R.id.txt_password, "nora-pass");
        click(login, R.id.btn_sign_in);
        screen(MainFragment.class);
        // A non-empty token shows that the sign-in succeeded.
        assertFalse(AppManager.getInstanse().token.isEmpty());
        activity.showMenu();
        settle(2);
        assertEquals("Nora Grigoryan", ((TextView) menu().getView().findViewById(R.id.txt_user_name)).getText().toString());

        // The first story shows liked again after signing in, so the feed reflects the likes of
        // the signed-in user.
        waitUntil("her like shown", () -> FeedTest.likeIcon(likeOfFirstStory()) == R.drawable.img_like_active);
        likeOfFirstStory().findViewById(R.id.btn_like).performClick();
        waitUntil("one tap unlikes", () -> likes() == count
                && FeedTest.likeIcon(likeOfFirstStory()) == R.drawable.img_like_inactive);
    }

    @Test
    public void wrongInputIsRefused() {
        LoginFragment login = openFromMenu();
        type(login, R.id.txt_email, "anna@example.com");
        type(login, R.id.txt_password, "wrong");
        // A refused sign-in leaves the same screen current and the token empty.
        assertEquals("Wrong e-mail or password", alertOn(login, R.id.btn_sign_in));
        assertTrue(screen() == login);
        assertEquals("", AppManager.getInstanse().token);

        // Each alert below has one field wrong: an empty password on sign-in, a malformed e-mail
        // on forgot, and no full name on sign-up with a valid e-mail and password.
        type(login, R.id.txt_password, "");
        assertEquals("Please enter your password.", alertOn(login, R.id.btn_sign_in));
        type(login, R.id.txt_email, "anna@example");
        assertEquals("Please enter a valid e-mail.", alertOn(login, R.id.btn_forgot));
        type(login, R.id.txt_email, "someone.new@mail.example");
        type(login, R.id.txt_password, "secret");
        assertEquals("Please enter your full name.", alertOn(login, R.id.btn_sign_up));
        // None of the refused attempts may leave the loader showing.
        assertFalse(shown(login.getView().findViewById(R.id.viewLoader)));
    }

    @Test
    public void forgotPasswordAndTerms() {
        LoginFragment login = openFromMenu();
        type(login, R.id.txt_email, "lilit@example.com");
        // A well-formed e-mail on forgot brings the reset message instead of the invalid e-mail
        // alert.
        assertEquals("We have sent you an e-mail to reset your password.", alertOn(login, R.id.btn_forgot));
        click(login, R.id.btn_terms);
        screen(TermsFragment.class);
    }
}
