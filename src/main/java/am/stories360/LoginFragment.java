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
 * Sign in, sign up and forgotten password on one screen. A sign-in or sign-up keeps the token and
 * user in AppManager and goes back to the screen that asked for it.
 */
public class LoginFragment extends Fragment {

    MainActivity mainActivity;
    View viewLoader;
    EditText txtEmail, txtPassword, txtFullName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_login, container, false);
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

        txtEmail = (EditText) view.findViewById(R.id.txt_email);
        txtPassword = (EditText) view.findViewById(R.id.txt_password);
        txtFullName = (EditText) view.findViewById(R.id.txt_full_name);

        TextView btnSignIn = (TextView) view.findViewById(R.id.btn_sign_in);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkFields(true, false)) {
                    viewLoader.setVisibility(View.VISIBLE);
                    WebServiceManager.login(params(false), new SignInHandler());
                }
            }
        });

        TextView btnSignUp = (TextView) view.findViewById(R.id.btn_sign_up);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkFields(true, true)) {
                    viewLoader.setVisibility(View.VISIBLE);
                    WebServiceManager.signUp(params(true), new SignInHandler());
                }
            }
        });

        TextView btnForgot = (TextView) view.findViewById(R.id.btn_forgot);
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkFields(false, false)) {
                    viewLoader.setVisibility(View.VISIBLE);
                    RequestParams params = new RequestParams();
                    params.put("email", txtEmail.getText().toString().trim());
                    WebServiceManager.forgotPass(params, new AlertHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            viewLoader.setVisibility(View.INVISIBLE);
                            AppManager.showAlert(mainActivity, "Forgot password",
                                    "We have sent you an e-mail to reset your password.");
                        }
                    });
                }
            }
        });

        TextView btnTerms = (TextView) view.findViewById(R.id.btn_terms);
        btnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.pushFragment(new TermsFragment(), true, true);
            }
        });

        return view;
    }

    /**
     * Alerts about the first field that is wrong; true when the request may go.
     */
    private boolean checkFields(boolean needsPassword, boolean needsName) {
        String message = null;
        if (!AppManager.isValidEmail(txtEmail.getText().toString().trim())) {
            message = "Please enter a valid e-mail.";
        } else if (needsPassword && txtPassword.getText().length() == 0) {
            message = "Please enter your password.";
        } else if (needsName && txtFullName.getText().toString().trim().length() == 0) {
            message = "Please enter your full name.";
        }
        if (message != null) {
            AppManager.showAlert(mainActivity, "Error", message);
        }
        return message == null;
    }

    private RequestParams params(boolean withName) {
        RequestParams params = new RequestParams();
        params.put("email", txtEmail.getText().toString().trim());
        params.put("password", txtPassword.getText().toString());
        if (withName) {
            params.put("full_name", txtFullName.getText().toString().trim());
        }
        return params;
    }

    /**
     * Hides the loader and shows the server's message when a request is refused.
     */
    private class AlertHandler extends JsonHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            viewLoader.setVisibility(View.INVISIBLE);
            // No answer at all (no connection) comes here with a null errorResponse.
            AppManager.showAlert(mainActivity, "Error",
                    errorResponse != null ? errorResponse.optString("message") : "No connection.");
        }
    }

    /**
     * Keeps the token and user that sign-in and sign-up answer, marks the feed for a reload (its likes
     * are the user's), then goes back.
     */
    private class SignInHandler extends AlertHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            viewLoader.setVisibility(View.INVISIBLE);
            try {
                AppManager.getInstanse().token = response.getString("token");
                AppManager.getInstanse().userInfo = response.getJSONObject("user");
                AppManager.getInstanse().save();
                AppManager.getInstanse().reloadStories = true;
                mainActivity.popFragment();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
