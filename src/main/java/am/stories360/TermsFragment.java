/*
 * Shows the app's bundled terms page on a portrait screen. When the view is created, it locks
 * portrait orientation and asks the hosting MainActivity to show the status bar. It also wires the
 * back button to pop this fragment and loads a local HTML asset into the layout's WebView.
 */
package am.stories360;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

public class TermsFragment extends Fragment {

    MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The cast assumes the fragment is hosted by MainActivity; any other host throws
        // ClassCastException here.
        mainActivity = (MainActivity) getActivity();
        mainActivity.showStatusBar();
        View view = inflater.inflate(R.layout.fragment_terms, container, false);

        ImageView btnBack = (ImageView) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.popFragment();
            }
        });

        WebView wv = (WebView) view.findViewById(R.id.webView);
        // A transparent WebView lets the layout's own background show behind the page wherever the
        // HTML paints none.
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.loadUrl("file:///android_asset/terms.html");

        return view;
    }
}
