package am.stories360;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.WebServiceManager;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the signed-in user's full name; the answered user is kept in AppManager and the menu
 * opens to show it.
 */
public class EditProfileFragment extends Fragment {

    MainActivity mainActivity;
    View viewLoader;
    EditText txtFullName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        mainActivity = (MainActivity) getActivity();
        mainActivity.showStatusBar();
        viewLoader = view.findViewById(R.id.viewLoader);

        ImageView btnMenu = (ImageView) view.findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showMenu();
            }
        });

        txtFullName = (EditText) view.findViewById(R.id.txt_full_name);
        try {
            txtFullName.setText(AppManager.getInstanse().userInfo.getString("full_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView btnSave = (TextView) view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        return view;
    }

    private void saveProfile() {
        String fullName = txtFullName.getText().toString().trim();
        if (fullName.length() == 0) {
            AppManager.showAlert(mainActivity, "Error", "Please enter your full name.");
            return;
        }

        viewLoader.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("full_name", fullName);
        WebServiceManager.editProfile(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                viewLoader.setVisibility(View.INVISIBLE);
                try {
                    AppManager.getInstanse().userInfo = response.getJSONObject("user");
                    AppManager.getInstanse().save();
                    mainActivity.showMenu();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                viewLoader.setVisibility(View.INVISIBLE);
                AppManager.showAlert(mainActivity, "Error",
                        errorResponse != null ? errorResponse.optString("message") : "No connection.");
            }
        });
    }
}
