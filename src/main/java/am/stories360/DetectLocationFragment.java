package am.stories360;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.WebServiceManager;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * First step of adding a story: finds the tour nearest to the user and opens its panorama in
 * this screen's place, so back from the panorama leads to where the user came from.
 */
public class DetectLocationFragment extends Fragment {
    public boolean fromMenu;

    MainActivity mainActivity;
    View viewLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_detect_location, container, false);
        mainActivity = (MainActivity) getActivity();
        mainActivity.showStatusBar();
        viewLoader = view.findViewById(R.id.viewLoader);

        setupNavBar(view);
        loadNearestTour();
        return view;
    }

    private void setupNavBar(View view) {
        if (fromMenu) {
            ImageView btnMenu = (ImageView) view.findViewById(R.id.btn_menu);
            btnMenu.setVisibility(View.VISIBLE);
            btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.showMenu();
                }
            });
        } else {
            ImageView btnBack = (ImageView) view.findViewById(R.id.btn_back);
            btnBack.setVisibility(View.VISIBLE);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.popFragment();
                }
            });
        }
    }

    private void loadNearestTour() {
        double latitude = mainActivity.gpsManager.getLatitude();
        double longitude = mainActivity.gpsManager.getLongitude();
        if (latitude == 0.0 && longitude == 0.0) {
            latitude = 40.177432;//yerevan
            longitude = 44.514463;
        }

        viewLoader.setVisibility(View.VISIBLE);
        WebServiceManager.nearestTour(latitude, longitude, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                viewLoader.setVisibility(View.INVISIBLE);
                // The user may have left while waiting; popping then would take another screen.
                if (!isAdded()) {
                    return;
                }

                PanoramaFragment fragment = new PanoramaFragment();
                fragment.storyInfo = response;
                // From the menu this screen is the only one, and the panorama takes its place;
                // otherwise it leaves the back stack so back returns to the screen under it.
                if (!fromMenu) {
                    mainActivity.popFragment();
                }
                mainActivity.pushFragment(fragment, !fromMenu, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                viewLoader.setVisibility(View.INVISIBLE);
                AppManager.showAlert(mainActivity, "Add story", "No tour was found near you.");
            }
        });
    }
}
