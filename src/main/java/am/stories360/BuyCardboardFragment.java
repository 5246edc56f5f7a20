/*
 * Shows a portrait-locked shop page in a WebView, with a back button in the navigation bar.
 * onCreateView inflates the layout, configures the WebView and loads a fixed remote page. A loader
 * view stays visible until the WebViewClient reports a finished page, and followed links keep
 * loading inside the same WebView.
 */
package am.stories360;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class BuyCardboardFragment extends Fragment {

    MainActivity mainActivity;
    /**
     * Progress overlay, visible from inflation until the first page finishes; nothing in this
     * class shows it again.
     */
    View viewLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_buy_cardboard, container, false);
        mainActivity = (MainActivity)getActivity();
        mainActivity.showStatusBar();
        viewLoader = view.findViewById(R.id.viewLoader);
        setupNavBar(view);

        WebView webView = (WebView)view.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webView.setBackgroundColor(Color.WHITE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Local file access is on, but pages loaded from file URLs may not read other files or
        // other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url)
            {
                Log.i("360", "Processing webview url ... "+url);
                // Loading the URL here and returning true keeps every navigation inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("360", "Finished loading URL: " +url);
                // Runs for every finished page, so later navigations only hide the already hidden
                // loader again.
                viewLoader.setVisibility(View.INVISIBLE);
            }
        });
        webView.loadUrl("http://www.knoxlabs.com/embed/?ref=YOUR_REFERRAL_ID");
        return view;
    }

    private void setupNavBar(View view) {
        ImageView btnBack = (ImageView) view.findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves this screen through MainActivity.popFragment.
                mainActivity.popFragment();
            }
        });

        TextView lblTitle = (TextView)view.findViewById(R.id.lbl_navbar_title);
        lblTitle.setVisibility(View.VISIBLE);
        lblTitle.setText("BUY CARDBOARD");
    }
}
