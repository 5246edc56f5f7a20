package am.stories360;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.WebServiceManager;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Form for a new story at the spot (ath, atv) of tour pointNumber clicked in panoramaFragment,
 * which shows the story once this screen goes back.
 */
public class AddStoryFragment extends Fragment {
    public float ath;
    public float atv;
    public int pointNumber;
    public PanoramaFragment panoramaFragment;

    MainActivity mainActivity;
    View viewLoader;
    EditText txtTitle, txtDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_add_story, container, false);
        mainActivity = (MainActivity) getActivity();
        mainActivity.showStatusBar();
        viewLoader = view.findViewById(R.id.viewLoader);

        ImageView btnBack = (ImageView) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.popFragment();
            }
        });

        txtTitle = (EditText) view.findViewById(R.id.txt_title);
        txtDescription = (EditText) view.findViewById(R.id.txt_description);
        TextView btnSend = (TextView) view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStory();
            }
        });
        return view;
    }

    private void sendStory() {
        if (txtTitle.getText().toString().trim().length() == 0) {
            AppManager.showAlert(mainActivity, "Add story", "Please enter a title.");
            return;
        }

        RequestParams params = new RequestParams();
        params.put("story_title", txtTitle.getText().toString());
        params.put("story_description", txtDescription.getText().toString());
        params.put("point_number", pointNumber);
        params.put("ath", ath);
        params.put("atv", atv);

        viewLoader.setVisibility(View.VISIBLE);
        WebServiceManager.addStory(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                viewLoader.setVisibility(View.INVISIBLE);

                panoramaFragment.storyInfo = response;
                panoramaFragment.addedStory = true;
                AppManager.getInstanse().reloadStories = true;

                InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtTitle.getWindowToken(), 0);
                mainActivity.popFragment();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                viewLoader.setVisibility(View.INVISIBLE);
                AppManager.showAlert(mainActivity, "Add story", "The story could not be sent.");
            }
        });
    }
}
