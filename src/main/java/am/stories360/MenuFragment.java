/*
 * Builds the app's side menu. onCreateView inflates the menu layout, looks up each row and
 * attaches a click handler that passes a new screen fragment to the host MainActivity, either
 * through pushFragment followed by toggle or through replaceFragment alone. Login state comes from
 * the shared AppManager singleton. reloadMenuItems switches between the logged-in and logged-out
 * row sets depending on whether the stored token is non-empty, and it runs on every onResume and
 * again right after logout. The logout handler is the only code here that changes that shared
 * state.
 */
package am.stories360;

import am.stories360.Managers.AppManager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONException;

public class MenuFragment extends Fragment {

    /**
     * Host activity, cast once in onCreateView; every click handler routes navigation through it,
     * so the cast fails if this fragment is attached to any other activity.
     */
    MainActivity mainActivity;

    /**
     * Rows looked up in onCreateView; reloadMenuItems reads these fields, so it depends on
     * onCreateView having assigned them first, which the onResume ordering provides.
     */
    RelativeLayout btnAddStory, btnStories, btnPlaces, btnLogout, btnAbout,
            btnLogin, btnCategory, btnMap, userInfo;
    LinearLayout btnProfie, btnFavorites;

    ImageView btnCardboard, imgUser;

    TextView txtUserName;

    ImageView btnHelp;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        mainActivity = (MainActivity) getActivity();

        btnCardboard = (ImageView)view.findViewById(R.id.btn_cardboard);
        btnCardboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuyCardboardFragment fragment = new BuyCardboardFragment();

                // The cardboard, help, login and profile rows push their fragment and then call
                // toggle; the other rows use replaceFragment and make no toggle call.
                mainActivity.pushFragment(fragment, true, false);
                mainActivity.toggle();
            }
        });

        btnHelp = (ImageView)view.findViewById(R.id.btn_help);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialFragment fragment = new TutorialFragment();

                mainActivity.pushFragment(fragment, true, false);
                mainActivity.toggle();
            }
        });

        btnLogin = (RelativeLayout)view.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginFragment loginFragment = new LoginFragment();

                mainActivity.pushFragment(loginFragment, true, false);
                mainActivity.toggle();
            }
        });

        btnLogout = (RelativeLayout)view.findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is blanked rather than nulled, because reloadMenuItems calls
                // token.length() and would throw on null; userInfo is cleared at the same time.
                AppManager.getInstanse().token = "";
                AppManager.getInstanse().userInfo = null;

                // Saving happens after both fields are cleared, so the logged-out pair is what
                // gets saved.
                AppManager.getInstanse().save();

                mainActivity.replaceFragment(new MainFragment());
                mainActivity.toggle();

                // Refreshes the rows at once so they match the cleared token without waiting for
                // the next onResume.
                reloadMenuItems();
            }
        });

        userInfo = (RelativeLayout)view.findViewById(R.id.user_info);
        userInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileFragment fragment = new EditProfileFragment();
                mainActivity.replaceFragment(fragment);
            }
        });

        imgUser = (ImageView)view.findViewById(R.id.img_user);
        txtUserName = (TextView)view.findViewById(R.id.txt_user_name);

        btnAddStory = (RelativeLayout)view.findViewById(R.id.btn_addstory);
        btnAddStory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetectLocationFragment fragment = new DetectLocationFragment();
                // The flag is set on the new instance before replaceFragment, so it is already in
                // place when that fragment is shown.
                fragment.fromMenu = true;
                mainActivity.replaceFragment(fragment);
            }
        });

        btnStories = (RelativeLayout)view.findViewById(R.id.btn_stories);

        btnStories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.replaceFragment(new MainFragment());
            }
        });

        btnPlaces = (RelativeLayout)view.findViewById(R.id.btn_places);

        btnPlaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.replaceFragment(new PlacesFragment());
            }
        });

        btnCategory = (RelativeLayout)view.findViewById(R.id.btn_categories);

        btnCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.replaceFragment(new CategoriesFragment());
            }
        });

        btnMap = (RelativeLayout)view.findViewById(R.id.btn_map);

        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.replaceFragment(new MapFragment());
            }
        });

        btnFavorites = (LinearLayout)view.findViewById(R.id.btn_favorites);

        btnFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.replaceFragment(new FavoritesFragment());
            }
        });

        btnProfie = (LinearLayout)view.findViewById(R.id.btn_profile);

        btnProfie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserStoriesFragment fragment = new UserStoriesFragment();
                // Passes the current user JSON from AppManager, which is null after logout; in
                // that state reloadMenuItems hides this row with GONE.
                fragment.userInfo = AppManager.getInstanse().userInfo;
                mainActivity.pushFragment(fragment, true, true);
                mainActivity.toggle();
            }
        });

        btnAbout = (RelativeLayout)view.findViewById(R.id.btn_about);
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.replaceFragment(new AboutFragment());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks login state on every resume, so a login finished on another screen shows here
        // once this fragment resumes.
        reloadMenuItems();
    }

    /**
     * Logged in means a token of one or more characters; an empty token selects the logged-out
     * branch.
     */
    public void reloadMenuItems()
    {
        if (AppManager.getInstanse().token.length() > 0) {
            userInfo.setVisibility(View.VISIBLE);
            txtUserName.setVisibility(View.VISIBLE);
            btnLogout.setVisibility(View.VISIBLE);
            btnFavorites.setVisibility(View.VISIBLE);
            btnProfie.setVisibility(View.VISIBLE);

            // INVISIBLE keeps the login row's space in the layout, while the GONE used in the
            // other branch collapses rows entirely.
            btnLogin.setVisibility(View.INVISIBLE);

            // Both reads use AppManager.userInfo. A missing full_name or image key raises
            // JSONException, which is only printed. The name is set before the image is read, so a
            // missing image still leaves the new name shown.
            try {
                txtUserName.setText(AppManager.getInstanse().userInfo.getString("full_name"));
                // Picasso loads the image URL asynchronously into imgUser, with the activity as
                // its context.
                Picasso.with(mainActivity).load(AppManager.getInstanse().userInfo.getString("image")).into(imgUser);
            } catch (JSONException e ) {
                e.printStackTrace();
            }
        }
        else{
            userInfo.setVisibility(View.INVISIBLE);
            // Name, favorites and profile collapse with GONE, while the user block and logout row
            // stay INVISIBLE and keep their space.
            txtUserName.setVisibility(View.GONE);
            btnLogout.setVisibility(View.INVISIBLE);
            btnFavorites.setVisibility(View.GONE);
            btnProfie.setVisibility(View.GONE);

            btnLogin.setVisibility(View.VISIBLE);
        }
    }
}
