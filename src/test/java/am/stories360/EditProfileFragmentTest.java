/*
 * Checks the profile edit screen from end to end. The menu's user row opens it with the signed-in
 * name filled in, and a blank name is refused with an alert. A saved name reaches both
 * AppManager's user info and the menu's name label. The last part calls forgetSingletons and
 * launches again, so the name the menu shows must outlast that reset.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import am.stories360.Managers.AppManager;

public class EditProfileFragmentTest extends ScreenTestBase {

    /**
     * Opens the side menu and settles before reading, so the menu fragment's view exists and its
     * name label is the one shown to the user.
     */
    private TextView menuName() {
        activity.showMenu();
        settle(2);
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        return (TextView) menu.getView().findViewById(R.id.txt_user_name);
    }

    @Test
    public void newNameShowsInMenuAndSurvivesRestart() throws Exception {
        launch();
        signIn("Aram Old");
        // The menu is opened first only so that its fragment has a view whose user row can be
        // clicked.
        menuName();
        click(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame), R.id.user_info);
        EditProfileFragment edit = screen(EditProfileFragment.class);
        EditText name = (EditText) edit.getView().findViewById(R.id.txt_full_name);
        assertEquals("Aram Old", name.getText().toString());

        // Two spaces must count as no name and bring the same alert as an empty field.
        name.setText("  ");
        click(edit, R.id.btn_save);
        assertEquals("Please enter your full name.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The alert is dismissed so that the next save runs with no dialog still open.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        name.setText("Aram New");
        click(edit, R.id.btn_save);
        // Saving finishes later than the click, so the test waits on the stored user info before
        // it reads the menu.
        waitUntil("the new name kept", () -> "Aram New".equals(AppManager.getInstanse().userInfo.optString("full_name")));
        assertEquals("Aram New", menuName().getText().toString());

        forgetSingletons();
        launch();
        screen(MainFragment.class);
        assertEquals("Aram New", menuName().getText().toString());
    }
}
