package am.stories360;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.WebServiceManager;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the title and description of the signed-in user's own story, or deletes it. Either change
 * makes the feed reload.
 */
public class EditStoryFragment extends Fragment {

    MainActivity mainActivity;
    View viewLoader;
    EditText txtTitle;
    EditText txtDescription;

    /**
     * The story as StoryDetailFragment loaded it; set before the view is created.
     */
    public JSONObject storyInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_edit_story, container, false);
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
        try {
            txtTitle.setText(storyInfo.getString("story_title"));
            txtDescription.setText(storyInfo.getString("story_description"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStory();
            }
        });

        view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mainActivity)
                        .setTitle("Delete story")
                        .setMessage("Delete this story?")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteStory();
                            }
                        })
                        .show();
            }
        });

        return view;
    }

    private void saveStory() {
        String title = txtTitle.getText().toString().trim();
        if (title.length() == 0) {
            AppManager.showAlert(mainActivity, "Error", "Please enter a title.");
            return;
        }

        try {
            RequestParams params = new RequestParams();
            params.put("story_id", storyInfo.getString("story_id"));
            params.put("story_title", title);
            params.put("story_description", txtDescription.getText().toString());
            viewLoader.setVisibility(View.VISIBLE);
            // Back to the story's screen, which reloads the story when it shows again.
            WebServiceManager.editStory(params, new ChangeHandler(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deleteStory() {
        try {
            viewLoader.setVisibility(View.VISIBLE);
            // Back past the deleted story's own screen as well.
            WebServiceManager.deleteStory(storyInfo.getInt("story_id"), new ChangeHandler(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On status "ok" marks the feed for reloading and goes back the given number of screens; a
     * refusal shows the server's message.
     */
    private class ChangeHandler extends JsonHttpResponseHandler {
        private final int screensBack;

        ChangeHandler(int screensBack) {
            this.screensBack = screensBack;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            viewLoader.setVisibility(View.INVISIBLE);
            try {
                if (response.getString("status").contentEquals("ok")) {
                    AppManager.getInstanse().reloadStories = true;
                    for (int i = 0; i < screensBack; i++) {
                        mainActivity.popFragment();
                    }
                }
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
    }
}
