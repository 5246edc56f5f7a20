package am.stories360;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.WebServiceManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.plus.PlusShare;
import com.google.maps.android.kml.KmlLayer;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKShareDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Registers itself as the map-ready and marker-click listener, so onMapReady and onMarkerClick
 * below are called by the map fragment found in the layout.
 */
public class PanoramaFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Kept across onCreateView calls, so a view from an earlier pass can be detached from its old
     * parent before a new one is inflated.
     */
    private View view;
    ImageView btnShowHide, btnShowMap;
    /**
     * Tracks the last orientation reported by onConfigurationChanged and is reset to false on each
     * onCreateView.
     */
    Boolean isLandscape;
    WebView panoWebView;
    CardView storyInfoCard;
    RelativeLayout topBar;
    RelativeLayout mapLayout;

    TextView txtPanoTitle;
    /**
     * The story or place JSON that drives the screen. It must be set before the view is created,
     * and it is replaced wholesale when story or place details arrive.
     */
    public JSONObject storyInfo;

    /**
     * When true, onCreateView fetches story details again using the story_id already held in
     * storyInfo.
     */
    public boolean addedStory;
    JSONArray placesArray = new JSONArray();
    MainActivity mainActivity;
    View viewLoader;
    SupportMapFragment mapFragment;
    GoogleMap googleMap;
    /**
     * Holds the marker wrappers so they stay referenced while their icons load. It is cleared
     * together with the map whenever a new places list arrives.
     */
    ArrayList<PicassoMarker> markersArray = new ArrayList<>();

    /**
     * Current hotspot visibility in the page. It starts true and flips on each tap of the
     * show/hide button.
     */
    boolean showHotspotes;
    /**
     * Panorama point id used by the tour-info request and passed to the add-story screen. It is
     * set from storyInfo in loadPano, or from a point link sent by the page.
     */
    int pointNumber;
    /**
     * A field rather than a local because the VK branch needs the share text to survive a login
     * round trip, so that onActivityResult can still read it.
     */
    JSONObject shareInfo;

    /**
     * Marks an add-story request that was parked while the user logs in. ath_to_add and atv_to_add
     * hold its position until onCreateView runs again with a token.
     */
    boolean isAddingStory;
    float ath_to_add;
    float atv_to_add;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Full-sensor orientation lets the device rotate into landscape, which switches the page
        // into VR mode through onConfigurationChanged.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // A view kept from an earlier pass may still be attached. Removing it from its parent
        // keeps it from having two parents when the fragment is shown again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.fragment_panorama, container, false);
        } catch (InflateException e) {
        }
        // Everything below relies on the host being MainActivity, for its status bar control, its
        // fragment stack and its GPS manager.
        mainActivity = (MainActivity) getActivity();
        mainActivity.hideStatusBar();
        viewLoader = view.findViewById(R.id.viewLoader);

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map is prepared asynchronously, so onMapReady runs only after the rest of this
        // method has finished.
        mapFragment.getMapAsync(this);

        isLandscape = false;
        showHotspotes = true;

        ImageView btnBack = (ImageView) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.popFragment();
            }
        });

        btnShowHide = (ImageView) view.findViewById(R.id.btn_show_hide);
        btnShowHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hotspot flag, the page call and the button drawable change together, so all
                // three stay in step.
                showHotspotes = !showHotspotes;
                showHideHotspotes(showHotspotes);
                btnShowHide.setBackgroundResource(showHotspotes ? R.drawable.pano_delete : R.drawable.icon_show);
            }
        });

        mapLayout = (RelativeLayout) view.findViewById(R.id.map_layout);

        btnShowMap = (ImageView) view.findViewById(R.id.btn_location_open);
        btnShowMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapLayout.setVisibility(View.VISIBLE);
            }
        });

        ImageView btnHideMap = (ImageView) view.findViewById(R.id.btn_location_close);
        btnHideMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapLayout.setVisibility(View.GONE);
            }
        });

        ImageView btnShare = (ImageView) view.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The labels are matched by their text in the click handler below, so renaming an
                // entry here needs the same change there.
                final CharSequence[] items = {"Facebook", "Twitter", "Vkotnakte", "Google +", "Cancel"};

                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle("Share to");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        if (items[item].equals("Facebook")) {
                            // Each option rebuilds the share data from the current storyInfo, so
                            // the share reflects whichever story or place was loaded last.
                            JSONObject shareInfo = shareInfo(storyInfo);
                            try {
                                // When the Facebook dialog cannot show link content, nothing
                                // happens and the option is silently ignored.
                                if (ShareDialog.canShow(ShareLinkContent.class)) {
                                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                            .setContentUrl(Uri.parse(shareInfo.getString("link")))
                                            .setContentTitle(shareInfo.getString("name"))
                                            .setContentDescription(shareInfo.getString("desc"))
                                            .build();

                                    ShareDialog.show(mainActivity, linkContent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (items[item].equals("Twitter")) {
                            JSONObject shareInfo = shareInfo(storyInfo);
                            try {
                                // The tweet carries only the name and the link. A link that is not
                                // a valid URL makes new URL throw, and the second catch absorbs
                                // it.
                                TweetComposer.Builder builder = new TweetComposer.Builder(mainActivity)
                                        .text(shareInfo.getString("name"))
                                        .url(new URL(shareInfo.getString("link")));
                                builder.show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }
                        if (items[item].equals("Vkotnakte")) {
                            // Unlike the other branches, this assigns the field. When there is no
                            // VK session, the login below returns through onActivityResult, which
                            // reads this field to open the share dialog.
                            shareInfo = shareInfo(storyInfo);
                            // When a stored VK session can be resumed, the share dialog opens at
                            // once; otherwise login is started first.
                            if (VKSdk.wakeUpSession(mainActivity)) {
                                try {
                                    VKShareDialog vkShareDialog = new VKShareDialog();
                                    vkShareDialog
                                            .setAttachmentLink(shareInfo.getString("name"), shareInfo.getString("link"))
                                            .setText(shareInfo.getString("desc"))
                                            .setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                                                @Override
                                                public void onVkShareComplete(int postId) {
                                                    Log.e("360", "onVkShareComplete");
                                                }

                                                @Override
                                                public void onVkShareCancel() {
                                                    Log.e("360", "onVkShareCancel");
                                                }

                                                @Override
                                                public void onVkShareError(VKError error) {
                                                    Log.e("360", "onVkShareError" + error);
                                                }
                                            })
                                            .show(getFragmentManager(), "VK_SHARE_DIALOG");


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Wall scope is requested because the share dialog posts to the
                                // user's wall.
                                String[] sMyScope = new String[]{"wall"};
                                VKSdk.login(mainActivity, sMyScope);
                            }
                        }
                        if (items[item].equals("Google +")) {
                            JSONObject shareInfo = shareInfo(storyInfo);
                            try {
                                Intent shareIntent = new PlusShare.Builder(mainActivity)
                                        .setType("text/plain")
                                        .setText(shareInfo.getString("name"))
                                        .setContentUrl(Uri.parse(shareInfo.getString("link")))
                                        .getIntent();

                                // The share intent is started for a result with request code 0, so
                                // its result also passes through onActivityResult below.
                                startActivityForResult(shareIntent, 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (items[item].equals("Cancel")) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }
        });
        topBar = (RelativeLayout) view.findViewById(R.id.topBar);
        txtPanoTitle = (TextView) view.findViewById(R.id.panoTitle);
        storyInfoCard = (CardView) view.findViewById(R.id.card_view);

        panoWebView = (WebView) view.findViewById(R.id.panoWebView);
        WebSettings settings = panoWebView.getSettings();
        panoWebView.setBackgroundColor(Color.BLACK);

        // JavaScript is needed by the panorama page and by every javascript: call this class
        // makes. File access from the page is turned off in all three of its forms.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        panoWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Any touch on the panorama hides the story card. Returning false leaves the event to the
        // WebView, so dragging still pans the view.
        panoWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (storyInfoCard.getVisibility() == View.VISIBLE) {
                    storyInfoCard.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });
        panoWebView.setWebChromeClient(new WebChromeClient());
        panoWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("360", "Processing webview url click... " + url);

                // The panorama page talks to the app through stories360:// links
                if (url.contains("stories360")) {
                    Log.i("360", "contains stories360://");

                    String[] array = url.split("stories360://");
                    if (array.length == 2) {
                        String path = array[1];
                        array = path.split("/");
                        // "12/business" yields id 12 and calls loadBusinessStoryInfo(12). Any
                        // other second segment, such as "12/story", loads a plain story through
                        // loadStoryInfo.
                        if (array.length == 2) {
                            try {
                                int id = Integer.parseInt(array[0]);
                                if (array[1].contentEquals("business")) {
                                    loadBusinessStoryInfo(id);
                                } else {
                                    loadStoryInfo(id);
                                }
                                return true;
                            } catch (NumberFormatException e) {
                            }
                        }

                        if (path.contains("point/")) {
                            if (array.length == 2) {
                                try {
                                    pointNumber = Integer.parseInt(array[1]);
                                    loadTourInfo();
                                    return true;
                                } catch (NumberFormatException e) {
                                }
                            }
                            return true;
                        }
                    }

                    if (url.contains("stories360://clicked/")) {
                        String[] ath_atv = url.replace("stories360://", "").split("/");
                        if (ath_atv.length == 3) {
                            addStory(Float.parseFloat(ath_atv[1]), Float.parseFloat(ath_atv[2]));
                        }
                    }

                } else {
                    // Links that are not app links load inside the same WebView instead of a
                    // browser. True is returned either way, so the WebView never handles a URL by
                    // itself.
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("360", "Finished loading URL: " + url);
                // After each page load, the card is refreshed from storyInfo. If that JSON has no
                // story_title, showStoryInfo fails on its first getString and leaves the card
                // unchanged.
                showStoryInfo();
            }
        });

        // Returning from the login screen recreates this view. If a token now exists, the
        // add-story request parked by addStory resumes with its saved position, and the flag is
        // cleared so it runs only once.
        if (isAddingStory && AppManager.getInstanse().token.length() > 0) {
            addStory(ath_to_add, atv_to_add);
            isAddingStory = false;
        }

        // Passing 0 tells loadStoryInfo to take the id from storyInfo's story_id.
        if (addedStory) {
            loadStoryInfo(0);
        }

        // loadPano sets pointNumber, so it must run before loadTourInfo, which requests info for
        // that point.
        loadPano();
        loadTourInfo();
        return view;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
        Log.e("360", "onActivityResult");
        // VKSdk.onActivityResult claims the result only when it belongs to its own login, and
        // super is skipped in that case. A successful login opens the share dialog using the
        // shareInfo field filled before login began.
        if (!VKSdk.onActivityResult(requestCode, resultCode, intent, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                try {
                    VKShareDialog vkShareDialog = new VKShareDialog();
                    vkShareDialog
                            .setAttachmentLink(shareInfo.getString("name"), shareInfo.getString("link"))
                            .setText(shareInfo.getString("desc"))
                            .setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                                @Override
                                public void onVkShareComplete(int postId) {

                                }

                                @Override
                                public void onVkShareCancel() {

                                }

                                @Override
                                public void onVkShareError(VKError error) {

                                }
                            })
                            .show(getFragmentManager(), "VK_SHARE_DIALOG");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {

            }
        })) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Sets the title from point_name_en, or from business_data's point_name_en for places, and
     * then loads the embed page for point_number. For example, point_number 5 loads the URL ending
     * in /5. If point_number is missing, getInt throws and no page is loaded.
     */
    private void loadPano() {
        try {
            if (storyInfo.has("point_name_en")) {
                txtPanoTitle.setText(storyInfo.getString("point_name_en"));
            } else if (storyInfo.has("business_data")) {
                txtPanoTitle.setText(storyInfo.getJSONObject("business_data").getString("point_name_en"));
            }

            pointNumber = storyInfo.getInt("point_number");

            panoWebView.loadUrl("http://panorama-tours.example/mobilembed_v2/" + pointNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's state goes into the same bundle. It is restored in onViewStateRestored,
        // which runs after onCreateView has already started loading the panorama page.
        panoWebView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        panoWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the orientation is examined, so any other configuration change just reapplies the
        // visibility for the current orientation.
        isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        changeOrientation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the screen awake while this fragment is resumed. onPause clears the flag so it
        // does not stay on the shared activity window after leaving.
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Builds the name, desc and link object that every share option reads. For example,
     * point_name_en "Old Bridge" gives the name "360 Stories | Old Bridge", and a missing
     * story_description gives a desc of a single space. If tour_share_url is missing, the
     * exception stops before link is added, so the callers' getString("link") throws and their
     * catch ends the share.
     */
    private JSONObject shareInfo(JSONObject info) {
        JSONObject shareInfo = new JSONObject();
        try {
            if (info.has("point_name_en")) {
                shareInfo.put("name", "360 Stories | " + info.getString("point_name_en"));
            } else {
                shareInfo.put("name", "360 Stories");
            }

            if (info.has("story_description")) {
                shareInfo.put("desc", info.getString("story_description"));
            } else {
                shareInfo.put("desc", " ");
            }

            shareInfo.put("link", info.getString("tour_share_url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return shareInfo;
    }

    /**
     * Only the title is taken from the tour-info response. A failure, or a response without
     * point_name_en, leaves the title set by loadPano.
     */
    private void loadTourInfo() {
        WebServiceManager.tourInfo(pointNumber, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (response != null) {
                    try {
                        if (response.has("point_name_en")) {
                            txtPanoTitle.setText(response.getString("point_name_en"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * A storyId of 0 means the story_id in the current storyInfo is used. For example,
     * loadStoryInfo(0) with story_id 42 requests details for 42. An id that stays at or below zero
     * sends no request.
     */
    private void loadStoryInfo(int storyId) {
        if (storyId == 0 && storyInfo.has("story_id")) {
            try {
                storyId = storyInfo.getInt("story_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (storyId > 0) {
            WebServiceManager.storyDetails(storyId, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    // The response replaces storyInfo, so later shares, card clicks and page
                    // reloads all use the fetched story.
                    storyInfo = response;
                    showStoryInfo();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }

    /**
     * Follows the same id rule as loadStoryInfo, but requests place details and shows the result
     * in the business card style.
     */
    private void loadBusinessStoryInfo(int storyId) {
        if (storyId == 0 && storyInfo.has("story_id")) {
            try {
                storyId = storyInfo.getInt("story_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (storyId > 0) {
            WebServiceManager.placeDetails(storyId, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    storyInfo = response;
                    showBusinessStoryInfo();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }

    /**
     * Fills the card with the title, time and cropped photo of storyInfo, colours it blue, and
     * makes a tap open story details. It then calls rotateToStory in the page with the story_id.
     */
    private void showStoryInfo() {
        TextView txtStoryTitle = (TextView) storyInfoCard.findViewById(R.id.txt_story_title);
        TextView txtTime = (TextView) storyInfoCard.findViewById(R.id.txt_time);

        final ImageView imgStory = (ImageView) storyInfoCard.findViewById(R.id.img_story);

        try {
            txtStoryTitle.setText(storyInfo.getString("story_title"));
            txtTime.setText(storyInfo.getString("created_at"));

            // Clearing the bitmap first keeps the previous story's photo from showing while the
            // new one loads.
            imgStory.setImageBitmap(null);
            // The photo is requested cropped to 300 by 300. An empty URL falls back to the default
            // story image.
            String imageURL = AppManager.getCropUrl(storyInfo.getString("main_photo"), 300, 300);
            if (imageURL.length() > 0 && imageURL != "null") {
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        if (bitmap != null) {
                            imgStory.setImageBitmap(bitmap);
                        } else {
                            imgStory.setImageResource(R.drawable.default_story);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        imgStory.setImageResource(R.drawable.default_story);
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {

                    }
                };
                // Keep a strong reference so Picasso doesn't drop the target
                imgStory.setTag(target);
                Picasso.with(mainActivity).load(imageURL).into(target);
            } else {
                imgStory.setImageResource(R.drawable.default_story);
            }


            storyInfoCard.setVisibility(View.VISIBLE);
            storyInfoCard.setCardBackgroundColor(getResources().getColor(R.color.blue_360));
            storyInfoCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StoryDetailFragment fragment = new StoryDetailFragment();
                    // storyInfo is read when the card is tapped, not when the listener is set, so
                    // the tap opens whichever story is current at that moment.
                    fragment.storyInfo = storyInfo;
                    mainActivity.pushFragment(fragment, true, true);
                }
            });

            String js = "javascript:rotateToStory(" + storyInfo.getString("story_id") + ")";
            panoWebView.loadUrl(js);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The place variant of showStoryInfo. It uses business_story_title, loads main_photo uncropped
     * straight into the image, colours the card orange, and opens place details on tap.
     */
    private void showBusinessStoryInfo() {
        TextView txtStoryTitle = (TextView) storyInfoCard.findViewById(R.id.txt_story_title);
        TextView txtTime = (TextView) storyInfoCard.findViewById(R.id.txt_time);
        final ImageView imgStory = (ImageView) storyInfoCard.findViewById(R.id.img_story);

        try {
            txtStoryTitle.setText(storyInfo.getString("business_story_title"));
            txtTime.setText(storyInfo.getString("created_at"));
            Picasso.with(mainActivity).load(storyInfo.getString("main_photo")).into(imgStory);

            storyInfoCard.setVisibility(View.VISIBLE);
            storyInfoCard.setCardBackgroundColor(getResources().getColor(R.color.orange));
            storyInfoCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlaceDetailFragment fragment = new PlaceDetailFragment();
                    fragment.placeInfo = storyInfo;
                    mainActivity.pushFragment(fragment, true, true);
                }
            });

            String js = "javascript:rotateToStory(" + storyInfo.getString("story_id") + ")";
            panoWebView.loadUrl(js);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a login token, this opens the add-story screen with the tapped position, the current
     * point and a back reference to this fragment. Without a token, it parks the request and shows
     * login, and onCreateView resumes the request later.
     */
    private void addStory(float ath, float atv) {
        if (AppManager.getInstanse().token.length() > 0) {
            AddStoryFragment fragment = new AddStoryFragment();
            fragment.ath = ath;
            fragment.atv = atv;
            fragment.pointNumber = pointNumber;
            fragment.panoramaFragment = PanoramaFragment.this;

            mainActivity.pushFragment(fragment, true, true);
        } else {
            isAddingStory = true;
            ath_to_add = ath;
            atv_to_add = atv;

            mainActivity.pushFragment(new LoginFragment(), true, true);
        }
    }

    /**
     * Landscape hides the top bar, card, map and buttons, enters VR mode and hides the page's add
     * icon. Portrait brings back the top bar and buttons, but the card and map stay hidden until
     * they are reopened.
     */
    private void changeOrientation() {
        if (isLandscape) {
            topBar.setVisibility(View.GONE);
            storyInfoCard.setVisibility(View.INVISIBLE);
            mapLayout.setVisibility(View.INVISIBLE);
            btnShowHide.setVisibility(View.INVISIBLE);
            btnShowMap.setVisibility(View.INVISIBLE);

            enterVR();
            showAddButton(false);
        } else {
            topBar.setVisibility(View.VISIBLE);
            btnShowHide.setVisibility(View.VISIBLE);
            btnShowMap.setVisibility(View.VISIBLE);

            exitVR();
            showAddButton(true);
        }

    }

    /**
     * The page function takes a hide flag, so the argument is inverted. For example,
     * showAddButton(true) runs hideShowStoryAddIcon(false).
     */
    private void showAddButton(boolean show) {
        String js = "javascript:hideShowStoryAddIcon(" + (show ? "false" : "true") + ")";
        panoWebView.loadUrl(js);
    }

    /**
     * Here the flag is passed through unchanged: showHideHotspotes(true) runs
     * hideShowHotspots(true).
     */
    private void showHideHotspotes(boolean show) {
        String js = "javascript:hideShowHotspots(" + (show ? "true" : "false") + ")";
        panoWebView.loadUrl(js);
    }

    /**
     * VR mode is switched by passing the string 'true' or 'false' to the page function; exitVR
     * passes 'false'.
     */
    private void enterVR() {
        String js = "javascript:krpanoOpenVR('true');";
        panoWebView.loadUrl(js);
    }

    private void exitVR() {
        String js = "javascript:krpanoOpenVR('false');";
        panoWebView.loadUrl(js);
    }

    /**
     * Centres the map, wires map and marker clicks, and requests nearby places for the map centre.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        // The my-location dot is shown, but the built-in button that recentres on it is turned
        // off.
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        Location location = mainActivity.gpsManager.getLocation();
        LatLng latLng;
        // A fixed fallback position is used when there is no location fix or when the fix reads
        // exactly 0, 0.
        if (location != null) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (latLng.latitude == 0 && latLng.longitude == 0) {
                latLng = new LatLng(40.177432, 44.514463);
            }
        } else {
            latLng = new LatLng(40.177432, 44.514463);
        }

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));
        googleMap.setOnMarkerClickListener(this);

        // Tapping the map asks for the nearest tour to the tapped point. Any non-null response is
        // pushed as storyInfo of a new PanoramaFragment, and the loader stays up while the request
        // runs.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                viewLoader.setVisibility(View.VISIBLE);
                WebServiceManager.nearestTour(latLng.latitude, latLng.longitude, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        viewLoader.setVisibility(View.INVISIBLE);

                        if (response != null) {
                            PanoramaFragment fragment = new PanoramaFragment();
                            fragment.storyInfo = response;
                            mainActivity.pushFragment(fragment, true, true);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        viewLoader.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });

        // Info windows are drawn by PlaceInfoWindowAdapter. Tapping one rebuilds the place JSON
        // from the marker's snippet and opens place details.
        googleMap.setInfoWindowAdapter(new PlaceInfoWindowAdapter(mainActivity));

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                String placeInfoString = marker.getSnippet();
                try {
                    JSONObject placeInfo = new JSONObject(placeInfoString);

                    PlaceDetailFragment fragment = new PlaceDetailFragment();
                    fragment.placeInfo = placeInfo;
                    mainActivity.pushFragment(fragment, true, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Nearby places are requested for the same centre the camera was moved to.
        WebServiceManager.closedByPlaces(latLng.latitude, latLng.longitude, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                placesArray = response;
                // Clearing removes the previous markers and overlays, so a repeated response does
                // not stack a second set.
                googleMap.clear();
                markersArray.clear();

                int markerCount;
                // At most 20 markers are drawn. For example, 35 places give 20 markers, 5 places
                // give 5, and an empty array gives none.
                if (placesArray.length() > 20) {
                    markerCount = 20;
                } else {
                    markerCount = placesArray.length();
                }

                for (int i = 0; i < markerCount; i++) {
                    try {
                        JSONObject placeInfo = placesArray.getJSONObject(i);

                        LatLng location = new LatLng(placeInfo.getDouble("latitude"), placeInfo.getDouble("longitude"));
                        // The whole place JSON is stored as the snippet, so the marker-click and
                        // info-window handlers can rebuild it later. The marker starts hidden, and
                        // its PicassoMarker wrapper receives the category icon.
                        Marker marker = googleMap.addMarker(new MarkerOptions()
                                .position(location)
                                .anchor(0.5f, 0.5f)
                                .snippet(placeInfo.toString()));
                        marker.setVisible(false);

                        String categoryName = placeInfo.getString("category_name");

                        PicassoMarker picassoMarker = new PicassoMarker(marker);
                        Picasso.with(mainActivity).load(AppManager.getInstanse().getCategoryIcon(categoryName)).into(picassoMarker);
                        markersArray.add(picassoMarker);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Posting to the main looper draws the KML layer after this handler returns.
                // Because that happens after clear, the layer is not wiped by it.
                Handler mainHandler = new Handler(mainActivity.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        drawKML();
                    }
                };
                mainHandler.post(myRunnable);

                viewLoader.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                viewLoader.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Adds the bundled R.raw.doc KML to the map. Parse or read failures are only printed, and the
     * markers stay as they are.
     */
    private void drawKML() {
        try {
            KmlLayer layer = new KmlLayer(googleMap, R.raw.doc, mainActivity);
            layer.addLayerToMap();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true stops the map's default handling of the click. Instead, the place's
     * business_logo is loaded first, and only then does the info window open with the camera
     * centred on the marker at zoom 14. If the logo fails to load, only the loader is hidden.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        String placeInfoString = marker.getSnippet();
        try {
            JSONObject placeInfo = new JSONObject(placeInfoString);
            viewLoader.setVisibility(View.VISIBLE);

            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    viewLoader.setVisibility(View.INVISIBLE);
                    marker.showInfoWindow();
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 14.0f));
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                    viewLoader.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }
            };
            // Keep a strong reference so Picasso doesn't drop the target
            viewLoader.setTag(target);
            Picasso.with(mainActivity).load(placeInfo.getString("business_logo")).into(target);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }
}
