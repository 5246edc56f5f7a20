/*
 * Shows one story's detail screen. It starts from the summary JSON in placeInfo, fetches the full
 * details by id, then fills a business header, a square media slider, the description, the comment
 * count and a set of share and favorite buttons. onCreateView binds the views and calls
 * loadPlaceDetails. Its success callback replaces placeInfo with the server response and calls
 * showPlaceDetails, which builds mediaArray for MediaAdapter and attaches the click handlers.
 * placeInfo is shared by every handler, and favorite taps write into it. The VK path stores
 * shareInfo before login so that onActivityResult can open the share dialog when login returns.
 */
package am.stories360;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.WebServiceManager;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pinterest.android.pdk.PDKCallback;
import com.pinterest.android.pdk.PDKClient;
import com.pinterest.android.pdk.PDKException;
import com.pinterest.android.pdk.PDKResponse;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKShareDialog;

import in.srain.cube.views.banner.BannerAdapter;
import in.srain.cube.views.banner.SliderBanner;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDetailFragment extends Fragment {
    /**
     * Cached from getActivity in onCreateView. It is used for navigation, status bar control,
     * Picasso loads and the share builders.
     */
    MainActivity mainActivity;
    /**
     * Loading overlay. It is made visible before each web request and hidden again in that
     * request's success and failure callbacks.
     */
    View viewLoader;
    /**
     * Must be assigned by the caller before the view is created, because loadPlaceDetails reads it
     * at once. It holds the summary at first and the full details response once that arrives.
     */
    public JSONObject placeInfo;
    /**
     * Taken from business_story_id when that key exists, otherwise from story_id. It is reused by
     * the add and remove favorite requests.
     */
    int placeId;
    /**
     * Built in showPlaceDetails. Each entry is an object with url and type; pictures come first in
     * server order, then at most one video.
     */
    JSONArray mediaArray;
    /**
     * Screen width in pixels. It is used as both sides of the slider and of each requested image,
     * so slider pages are square.
     */
    int screenWidth;
    /**
     * Screen density. Dividing the pixel width by it gives the embed width in density-independent
     * units.
     */
    float density;

    /**
     * Supplies slider pages from mediaArray. The page count equals the array length, which matches
     * the dot count set in showPlaceDetails.
     */
    public class MediaAdapter extends BannerAdapter {

        @Override
        public int getCount() {
            return mediaArray.length();
        }

        @Override
        public View getView(LayoutInflater layoutInflater, int position) {
            try {
                JSONObject mediaInfo = mediaArray.getJSONObject(position);
                String url = mediaInfo.getString("url");
                String type = mediaInfo.getString("type");
                if (type == "image") {
                    // The crop asks for width by width, e.g. 1080 by 1080, and Picasso resizes to
                    // the same square, so the image fills the square slider.
                    url = AppManager.getInstanse().getCropUrl(url, screenWidth, screenWidth);
                    View viewImageItem = layoutInflater.inflate(R.layout.media_picture_item, null);
                    ImageView imgView = (ImageView) viewImageItem.findViewById(R.id.media_picture);
                    imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Picasso.with(mainActivity).load(url).resize(screenWidth, screenWidth).into(imgView);
                    return viewImageItem;
                } else if (type == "youtube") {
                    View viewVideoItem = layoutInflater.inflate(R.layout.media_video_item, null);
                    WebView webView = (WebView) viewVideoItem.findViewById(R.id.media_webview);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebChromeClient(new WebChromeClient());
                    // video id is the value of the "v" query parameter, else the last path
                    // segment (embed and short forms)
                    Uri uri = Uri.parse(url);
                    String vid = uri.getQueryParameter("v") != null ? uri.getQueryParameter("v") : uri.getLastPathSegment();
                    // For example, a watch URL with v=abc123 gives abc123, and a short URL ending
                    // in /abc123 has no v parameter so its last segment abc123 is used. The width
                    // passed is screenWidth divided by density, e.g. 1080 px at density 3.0 gives
                    // 360.
                    String html = AppManager.embedYoutube(vid, (int)(screenWidth/density));
                    // The embed markup is loaded as inline content rather than fetched from a URL.
                    webView.loadData(html, "text/html", "UTF-8");
                    return viewVideoItem;
                } else if (type == "vimeo") {
                    View viewVideoItem = layoutInflater.inflate(R.layout.media_video_item, null);
                    WebView webView = (WebView) viewVideoItem.findViewById(R.id.media_webview);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebChromeClient(new WebChromeClient());
                    // video id is the last path segment
                    String[] parts = url.split("/");
                    // For example, splitting a URL ending in /12345 gives 12345 as the last part.
                    // String.split drops trailing empty strings, so a URL ending in /12345/ also
                    // yields 12345.
                    String vid = parts[parts.length - 1];
                    String html = AppManager.embedVimeo(vid, (int)(screenWidth/density));
                    webView.loadData(html, "text/html", "UTF-8");
                    return viewVideoItem;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached when the JSON read fails or no branch returned a page.
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_place_detail, container, false);
        mainActivity = (MainActivity)getActivity();
        mainActivity.showStatusBar();
        viewLoader = view.findViewById(R.id.viewLoader);
        setupNavBar(view);

        // Width and density are measured here, before sliderBanner gets its layout params, since
        // those params and MediaAdapter both use screenWidth.
        DisplayMetrics dm = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        density = dm.density;

        imgLogo = (RoundedImageView) view.findViewById(R.id.img_logo);
        txtBusinessName = (TextView) view.findViewById(R.id.txt_business_name);
        txtAddress = (TextView) view.findViewById(R.id.txt_address);
        txtPhone = (TextView) view.findViewById(R.id.txt_phone);
        txtWebsite = (TextView) view.findViewById(R.id.txt_website);
        txtStoryTitle = (TextView) view.findViewById(R.id.txt_story_title);

        sliderBanner = (SliderBanner) view.findViewById(R.id.slider_banner);
        // Square params, e.g. 1080 by 1080 pixels on a 1080-pixel-wide screen, so each media page
        // gets equal height and width.
        LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(screenWidth, screenWidth);
        sliderBanner.setLayoutParams(lyp);
        btn360 = (ImageView) view.findViewById(R.id.btn_360);
        btnFav = (ImageView) view.findViewById(R.id.btn_fav);
        imgComment = (ImageView) view.findViewById(R.id.img_comment);
        txtComments = (TextView) view.findViewById(R.id.txt_comments);

        imgShare = (ImageView) view.findViewById(R.id.share_icon);
        lytShareButtons = (LinearLayout) view.findViewById(R.id.share_buttons);
        btnShareGPlus = (ImageView) view.findViewById(R.id.share_gplus);
        btnShareFacebook = (ImageView) view.findViewById(R.id.share_facebook);
        btnSharePinterest = (ImageView) view.findViewById(R.id.share_pinterest);
        btnShareTwitter = (ImageView) view.findViewById(R.id.share_twitter);
        btnShareVk = (ImageView) view.findViewById(R.id.share_vk);


        txtDescription = (TextView) view.findViewById(R.id.txt_description);

        // The overlay stays up until a callback of the details request hides it.
        viewLoader.setVisibility(View.VISIBLE);
        // All views are bound above before this call, because its success callback writes into
        // them through showPlaceDetails.
        loadPlaceDetails();
        return view;
    }

    /**
     * Bound in onCreateView; filled with content and listeners in showPlaceDetails.
     */
    ImageView btnShareGPlus, btnShareFacebook, btnSharePinterest, btnShareTwitter, btnShareVk;
    LinearLayout lytShareButtons;
    RoundedImageView imgLogo;
    TextView txtBusinessName, txtAddress, txtPhone, txtWebsite, txtStoryTitle, txtDescription, txtComments;
    SliderBanner sliderBanner;
    ImageView btn360, imgShare, btnFav, imgComment;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("360", "onActivityResult");
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                try {
                    // shareInfo was stored by the VK button just before it started login, so it
                    // holds the payload for the story being shared.
                    VKShareDialog dialog = new VKShareDialog();
                    dialog.setAttachmentLink(shareInfo.getString("name"), shareInfo.getString("link"))
                            .setText(shareInfo.getString("desc")).setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                        public void onVkShareComplete(int postId) {}
                        public void onVkShareCancel() {}
                        public void onVkShareError(VKError error) {}
                    }).show(getFragmentManager(), "VK_SHARE_DIALOG");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(VKError error) {

            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back pops this fragment, the title is fixed text, and the right button opens the direction
     * screen.
     */
    private void setupNavBar(View view) {
        ImageView btnBack = (ImageView) view.findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.popFragment();
            }
        });

        TextView lblTitle = (TextView) view.findViewById(R.id.lbl_navbar_title);
        lblTitle.setVisibility(View.VISIBLE);
        lblTitle.setText("BUSINESS STORY");

        ImageView btnRight = (ImageView) view.findViewById(R.id.btn_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setImageResource(R.drawable.btn_direction);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapDirectionFragment directionFragment = new MapDirectionFragment();
                // placeInfo is read at tap time. Before the details arrive the direction screen
                // gets the summary object; afterwards it gets the full response.
                directionFragment.placeInfo = placeInfo;
                mainActivity.pushFragment(directionFragment, true, true);
            }
        });
    }

    /**
     * Picks the id and requests full details. For example, {"business_story_id":12,"story_id":7}
     * gives 12. If neither key exists, getInt throws, the exception is logged, no request is made
     * and the loader stays visible.
     */
    private void loadPlaceDetails() {
        try {
            if (placeInfo.has("business_story_id")) {
                placeId = placeInfo.getInt("business_story_id");
            } else {
                placeId = placeInfo.getInt("story_id");
            }
            WebServiceManager.placeDetails(placeId, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    viewLoader.setVisibility(View.INVISIBLE);
                    // placeInfo is replaced before showPlaceDetails runs, because that method
                    // reads keys of the full response such as business_data, media and comments.
                    placeInfo = response;
                    showPlaceDetails();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // On failure only the loader is hidden. The views keep their layout defaults
                    // and no click handlers from showPlaceDetails are attached.
                    viewLoader.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // This overload covers error bodies that are not JSON; it also only hides the
                    // loader.
                    super.onFailure(statusCode, headers, responseString, throwable);
                    viewLoader.setVisibility(View.INVISIBLE);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Last share payload built by the VK button. onActivityResult reads it after a VK login
     * completes.
     */
    JSONObject shareInfo;

    /**
     * Fills the screen from the full placeInfo and attaches all click handlers. A single try wraps
     * every step. If a required key is missing, the exception is logged and every later step is
     * skipped, so later buttons keep no listener.
     */
    private void showPlaceDetails() {
        try {
            // business_data supplies the name, logo, address, phone and website.
            final JSONObject businessInfo = placeInfo.getJSONObject("business_data");
            txtBusinessName.setText(businessInfo.getString("point_name_en"));
            Picasso.with(mainActivity).load(businessInfo.getString("logo")).into(imgLogo);
            // org.json's getString turns a JSON null into the text null. A field with no value is
            // therefore hidden instead of showing that word.
            if (businessInfo.getString("address").contentEquals("null") == false) {
                txtAddress.setText(businessInfo.getString("address"));
            } else {
                txtAddress.setVisibility(View.GONE);
            }
            if (businessInfo.getString("phone").contentEquals("null") == false) {
                txtPhone.setText(businessInfo.getString("phone"));
            } else {
                txtPhone.setVisibility(View.GONE);
            }
            if (businessInfo.getString("website").contentEquals("null") == false) {
                txtWebsite.setText(businessInfo.getString("website"));
                txtWebsite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String url = businessInfo.getString("website");
                            if (url.startsWith("http://") == false && url.startsWith("https://") == false) {
                                url = "http://" + url;
                            }
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                txtWebsite.setVisibility(View.GONE);
            }
            txtStoryTitle.setText(placeInfo.getString("business_story_title"));

            // The icon is only set when the key is present; otherwise the layout's default
            // drawable stays.
            if (placeInfo.has("is_favorite")) {
                if (placeInfo.getBoolean("is_favorite") == true) {
                    btnFav.setImageResource(R.drawable.btn_fav_sel);
                } else {
                    btnFav.setImageResource(R.drawable.btn_fav);
                }
            }

            // A non-empty token counts as logged in; without one, the login screen is pushed. With
            // a token but no is_favorite key, a tap does nothing. Otherwise the current flag picks
            // a remove or add request.
            btnFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // AppManager's shared token decides whether favorites can be changed.
                    if (AppManager.getInstanse().token.length() > 0) {
                        if (placeInfo.has("is_favorite")) {
                            try {
                                if (placeInfo.getBoolean("is_favorite") == true) {
                                    viewLoader.setVisibility(View.VISIBLE);
                                    WebServiceManager.removeFavorite(placeId, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            super.onSuccess(statusCode, headers, response);
                                            viewLoader.setVisibility(View.INVISIBLE);
                                            try {
                                                if (response.getString("status").contentEquals("ok")) {
                                                    // The flag and icon change only when the response
                                                    // status is ok. The next tap then sends the opposite
                                                    // request, keeping local state in step with the
                                                    // server.
                                                    placeInfo.put("is_favorite", false);
                                                    btnFav.setImageResource(R.drawable.btn_fav);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                            super.onFailure(statusCode, headers, throwable, errorResponse);
                                            viewLoader.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                } else {
                                    viewLoader.setVisibility(View.VISIBLE);
                                    WebServiceManager.addFavorite(placeId, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            super.onSuccess(statusCode, headers, response);
                                            viewLoader.setVisibility(View.INVISIBLE);
                                            try {
                                                if (response.getString("status").contentEquals("ok")) {
                                                    // Same rule as removal: only an ok status flips the
                                                    // stored flag to true and selects the filled icon.
                                                    placeInfo.put("is_favorite", true);
                                                    btnFav.setImageResource(R.drawable.btn_fav_sel);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                            super.onFailure(statusCode, headers, throwable, errorResponse);
                                            viewLoader.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        LoginFragment fragment = new LoginFragment();
                        mainActivity.pushFragment(fragment, true, true);
                    }
                }
            });

            // Pictures become image entries first, then one video entry is appended if allowed, so
            // the video is the last slider page. For example, two pictures plus a youtube URL give
            // three entries and three dots.
            JSONObject mediaInfo = placeInfo.getJSONObject("media");
            JSONArray tempPhotos = mediaInfo.getJSONArray("pictures");
            mediaArray = new JSONArray();
            for (int i = 0; i < tempPhotos.length(); i++) {
                JSONObject object = new JSONObject();
                object.put("url", tempPhotos.getString(i));
                object.put("type", "image");
                mediaArray.put(object);
            }

            String videoUrl = mediaInfo.getString("video_url");
            // A video is added only when the URL is non-empty, not "null" and from one of the two
            // video sites. If it contains both "youtube" and "vimeo", the later put makes it "vimeo".
            if (videoUrl.length() > 0 && !videoUrl.contentEquals("null")) {
                JSONObject vObject = new JSONObject();
                if (videoUrl.contains("youtube")) {
                    vObject.put("type", "youtube");
                }
                if (videoUrl.contains("vimeo")) {
                    vObject.put("type", "vimeo");
                }
                vObject.put("url", videoUrl);
                // A URL that is neither youtube nor vimeo leaves vObject without a type and is
                // dropped.
                if (vObject.has("type"))
                    mediaArray.put(vObject);
            }

            // The adapter is created only after mediaArray is built, because getCount and getView
            // read it.
            MediaAdapter adapter = new MediaAdapter();
            sliderBanner.setAdapter(adapter);
            // One dot per media entry; zero entries give zero dots.
            sliderBanner.setDotNum(mediaArray.length());

            btn360.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PanoramaFragment fragment = new PanoramaFragment();
                    // The panorama screen receives the full details object.
                    fragment.storyInfo = placeInfo;
                    mainActivity.pushFragment(fragment, true, true);
                }
            });

            // The description is stored as HTML and rendered through Html.fromHtml.
            txtDescription.setText(Html.fromHtml(placeInfo.getString("business_story_description")));

            // The count is the length of the comments array in the details. For example, 0 shows 0
            // with the inactive icon, and 3 shows 3 with the active icon.
            JSONArray commentsArray = placeInfo.getJSONArray("comments");
            int commentsCount = commentsArray.length();
            txtComments.setText(String.valueOf(commentsCount));
            if (commentsCount > 0) {
                imgComment.setImageResource(R.drawable.img_comment_active);
            } else {
                imgComment.setImageResource(R.drawable.img_comment_inactive);
            }
            imgComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Comments need a token just like favorites; without one, the login screen is
                    // pushed instead.
                    if (AppManager.getInstanse().token.length() > 0) {
                        CommentsFragment fragment = new CommentsFragment();
                        fragment.storyInfo = placeInfo;
                        mainActivity.pushFragment(fragment, true, true);
                    } else {
                        LoginFragment fragment = new LoginFragment();
                        mainActivity.pushFragment(fragment, true, true);
                    }
                }
            });

            imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap toggles the share row between visible and gone.
                    if (lytShareButtons.getVisibility() == View.VISIBLE) {
                        lytShareButtons.setVisibility(View.GONE);
                    } else {
                        lytShareButtons.setVisibility(View.VISIBLE);
                    }
                }
            });

            btnShareGPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The payload is rebuilt on each tap from the current placeInfo.
                    JSONObject info = shareInfo(placeInfo);
                    try {
                        Intent shareIntent = new PlusShare.Builder(mainActivity)
                                .setType("text/plain")
                                .setText(info.getString("name"))
                                .setContentUrl(Uri.parse(info.getString("link")))
                                .getIntent();
                        // The result comes back through onActivityResult, which first offers it to
                        // VKSdk and passes it to super only when VK does not take it.
                        startActivityForResult(shareIntent, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            btnShareFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject info = shareInfo(placeInfo);
                    try {
                        // When the dialog cannot show link content, the tap does nothing.
                        if (ShareDialog.canShow(ShareLinkContent.class)) {
                            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                                    .setContentUrl(Uri.parse(info.getString("link")))
                                    .setContentTitle(info.getString("name"))
                                    .setContentDescription(info.getString("desc"))
                                    .build();
                            ShareDialog.show(mainActivity, shareLinkContent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            btnSharePinterest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logs in to Pinterest with public read and write scopes, then lists the
                    // user's boards with name and id. The first board named 360 Stories receives a
                    // pin; if none exists, the board is created first and the pin goes into the
                    // new board's id. Each pin uses the payload's name, picture and link.
                    List<String> scopes = new ArrayList<String>();
                    scopes.add(PDKClient.PDKCLIENT_PERMISSION_READ_PUBLIC);
                    scopes.add(PDKClient.PDKCLIENT_PERMISSION_WRITE_PUBLIC);
                    PDKClient.getInstance().login(mainActivity, scopes, new PDKCallback() {
                        @Override
                        public void onSuccess(PDKResponse response) {
                            super.onSuccess(response);
                            PDKClient.getInstance().getMyBoards("name,id", new PDKCallback() {
                                @Override
                                public void onSuccess(PDKResponse response) {
                                    super.onSuccess(response);
                                    // pin to the existing "360 Stories" board, or create it first
                                    String boardId = null;
                                    JSONArray boardsArray = (JSONArray) response.getData();
                                    for (int i = 0; i < boardsArray.length(); i++) {
                                        try {
                                            JSONObject board = boardsArray.getJSONObject(i);
                                            // The name must match exactly; the first match wins,
                                            // and an entry that cannot be read is skipped.
                                            if (board.getString("name").contentEquals("360 Stories")) {
                                                boardId = board.getString("id");
                                                break;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // boardId stays null when no board matched, which selects the
                                    // create-then-pin branch below.
                                    if (boardId != null) {
                                        JSONObject info = shareInfo(placeInfo);
                                        try {
                                            PDKClient.getInstance().createPin(info.getString("name"), boardId, info.getString("picture"), info.getString("link"), new PDKCallback() {
                                                @Override
                                                public void onSuccess(PDKResponse response) {
                                                    super.onSuccess(response);
                                                }
                                                @Override
                                                public void onFailure(PDKException exception) {
                                                    super.onFailure(exception);
                                                }
                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        PDKClient.getInstance().createBoard("360 Stories", "360 Stories", new PDKCallback() {
                                            @Override
                                            public void onFailure(PDKException exception) {
                                                super.onFailure(exception);
                                            }
                                            @Override
                                            public void onSuccess(PDKResponse response) {
                                                super.onSuccess(response);
                                                JSONObject info = shareInfo(placeInfo);
                                                // The id of the newly created board comes from the
                                                // response data and is used for the pin.
                                                JSONObject data = (JSONObject) response.getData();
                                                try {
                                                    PDKClient.getInstance().createPin(info.getString("name"), data.getString("id"), info.getString("picture"), info.getString("link"), new PDKCallback() {
                                                        @Override
                                                        public void onSuccess(PDKResponse response) {
                                                            super.onSuccess(response);
                                                        }
                                                        @Override
                                                        public void onFailure(PDKException exception) {
                                                            super.onFailure(exception);
                                                        }
                                                    });
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(PDKException exception) {
                                    super.onFailure(exception);
                                }
                            });
                        }

                        @Override
                        public void onFailure(PDKException exception) {
                            super.onFailure(exception);
                        }
                    });
                }
            });

            btnShareTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject info = shareInfo(placeInfo);
                    try {
                        TweetComposer.Builder builder = new TweetComposer.Builder(mainActivity)
                                .text(info.getString("name"))
                                .url(new URL(info.getString("link")));
                        builder.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            });


            btnShareVk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stored in the field before the session check, so the payload is still
                    // available in onActivityResult if a login is needed.
                    shareInfo = shareInfo(placeInfo);
                    // With a session restored, the share dialog opens directly; without one, login
                    // starts and sharing resumes only after it returns.
                    if (VKSdk.wakeUpSession(mainActivity)) {
                        try {
                            VKShareDialog dialog = new VKShareDialog();
                            dialog.setAttachmentLink(shareInfo.getString("name"), shareInfo.getString("link"))
                                    .setText(shareInfo.getString("desc")).setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                                public void onVkShareComplete(int postId) {
                                    Log.e("360", "onVkShareComplete");
                                }

                                public void onVkShareCancel() {
                                    Log.e("360", "onVkShareCancel");
                                }

                                public void onVkShareError(VKError error) {
                                    Log.e("360", "onVkShareError" + error);
                                }
                            }).show(getFragmentManager(), "VK_SHARE_DIALOG");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // sharing continues in onActivityResult after login
                        String[] sMyScope = new String[]{VKScope.WALL};
                        VKSdk.login(mainActivity, sMyScope);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the share payload with name, desc, link and picture. For example, the title Old
     * Bakery gives the name 360 Stories | Old Bakery; with no title the name is just 360 Stories.
     * A missing description becomes a single space.
     */
    private JSONObject shareInfo(JSONObject info) {
        JSONObject object = new JSONObject();
        try {
            if (info.has("business_story_title")) {
                object.put("name", "360 Stories" + " | " + info.getString("business_story_title"));
            } else {
                object.put("name", "360 Stories");
            }
            if (info.has("business_story_description")) {
                object.put("desc", info.getString("business_story_description"));
            } else {
                object.put("desc", " ");
            }
            // link and picture are required keys. If story_share_url is missing, the exception is
            // logged and the object is returned with only name and desc, so a caller's getString
            // for link then throws into that caller's own catch.
            object.put("link", info.getString("story_share_url"));
            object.put("picture", info.getString("main_photo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
