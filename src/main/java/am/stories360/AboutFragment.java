/*
 * Shows a portrait-locked about screen whose body is an HTML page built in code and rendered in a
 * WebView, with an embedded video frame. onCreateView assembles the markup, sizes the video frame
 * from the display width, wires the navigation bar and loads the page. onPause then pauses that
 * same WebView through reflection, so playback stops when the fragment leaves the foreground. The
 * hosting activity must be a MainActivity, because it is cast and used for the status bar and the
 * menu.
 */
package am.stories360;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AboutFragment extends Fragment {
    private MainActivity mainActivity;
    /**
     * Display width in pixels, read once in onCreateView and used only to size the video frame.
     */
    int screenWidth;
    /**
     * Kept as a field so that onPause can reach the view built in onCreateView.
     */
    WebView webview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mainActivity = (MainActivity) getActivity();
        mainActivity.showStatusBar();
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        String videoID = "EoA5PP8NXFM";
        String content = "<html><head></head>";
        content+="<body style=\"background-color:#425b73; margin:10;" +
                "text-align:center;color:#ffffff;font-family:\"Verdana\";font-size:14px;\">";
        content+="<h2>We want you here.</h2>";
        content+="<p>360STORIES is a social touring platform for virtual storytelling. It is the virtual story of your visit in Armenia. Are you planing a trip to Armenia?" +
                " Discover Yerevan and Armenia's major attractions with 360STORIES. " +
                "Whether you're an architecture fanatic, cultural addict or a foodie, we've got it all!  We can help you discover the very best of Armenia! You can" +
                " also put together your very own route, so you get to see exactly what you want!<br /><br /></p>";
        // The frame is half the screen width minus 20 pixels, so a 1080 px wide display gives 520;
        // the height is fixed at 180.
        content+="<iframe class=\"youtube-player\" type=\"text/html\" width=\""+(screenWidth/2 - 20)+"\"height=\"180\" src=\"http://www.youtube.com/embed/"
                + videoID
                + "\" frameborder=\"0\"></iframe>";
        content+="</body></html>";

        View view = inflater.inflate(R.layout.fragment_about, container, false);
        setupNavBar(view);
        webview = (WebView) view.findViewById(R.id.webview);
        webview.setWebChromeClient(new WebChromeClient() {
        });
        // JavaScript is switched on so the player inside the iframe can run.
        webview.getSettings().setJavaScriptEnabled(true);
        // A null base URL and a null history URL load the string itself directly as UTF-8 HTML.
        webview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        return view;
    }

    private void setupNavBar(View view) {
        ImageView btnMenu = (ImageView) view.findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showMenu();
            }
        });

        ImageView btnLogo = (ImageView) view.findViewById(R.id.img_navbar);
        // INVISIBLE keeps the logo's space in the bar while the text title is shown in its place.
        btnLogo.setVisibility(View.INVISIBLE);

        TextView lblTitle = (TextView)view.findViewById(R.id.lbl_navbar_title);
        lblTitle.setVisibility(View.VISIBLE);
        lblTitle.setText("ABOUT");
    }

    @Override
    public void onPause() {
        super.onPause();

        // pause the web view (stops the embedded video) through reflection
        try {
            // The method is looked up by name with no parameters and then invoked on webview; any
            // of the four checked failures is only printed, and the lifecycle call carries on.
            Method pauseMethod = Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null);
            pauseMethod.invoke(this.webview, (Object[]) null);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
