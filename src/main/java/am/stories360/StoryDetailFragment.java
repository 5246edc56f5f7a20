/*
 * Shows the details of one story and lets the user act on it. onCreateView finds the views and
 * requests the story by the story_id in the caller-set storyInfo. The response then replaces
 * storyInfo and drives showStoryDetails, which fills the header, media slider, description and
 * comment and like counters, and wires every button. MediaAdapter reads the mediaArray that
 * showStoryDetails builds from the pictures and video URL, and turns each entry into a picture or
 * an embedded video page. Like and unlike share one handler that reloads the details when the
 * server answers "ok". The share buttons get their payload from shareInfo, and the VK path keeps
 * it in a field so onActivityResult can open the dialog after a VK login returns.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

/**
 * Lifecycle order matters: storyInfo must hold a story_id before onCreateView runs, and
 * showStoryDetails must have run before MediaAdapter, the buttons and the VK result path have any
 * data to work with.
 */
public class StoryDetailFragment extends Fragment {
    
    /**
     * Cast from getActivity() in onCreateView; every navigation step (push, pop, status bar) goes
     * through it, so the host activity must be a MainActivity.
     */
    MainActivity mainActivity;
    
    /**
     * Progress overlay shown while a request is in flight and hidden by each success and failure
     * callback of the details, like and unlike requests.
     */
    View viewLoader;
    
    /**
     * Must be set by the caller before the view is created, because loadStoryDetails reads its
     * story_id. After a successful load it holds the whole server response, which is handed on to
     * the edit, panorama and comments screens.
     */
    public JSONObject storyInfo;
    
    /**
     * Found in setupNavBar but only given an image and click action in showStoryDetails, when the
     * logged-in user owns the story.
     */
    ImageView btnRight;
    
    RoundedImageView imgUser;
    TextView txtUserName;
    TextView txtCreatedAt;
    TextView txtStoryTitle;
    
    /**
     * Screen width in pixels; it sets the square slider size, the crop and resize size of pictures
     * and the YouTube embed width.
     */
    int screenWidth;
    /**
     * Pixels per dp, used only to turn screenWidth into dp for the Vimeo embed.
     */
    float density;
    
    SliderBanner sliderBanner;
    
    ImageView btn360;
    
    ImageView imgComment;
    TextView txtComments;
    
    ImageView imgLike;
    TextView txtLikes;
    RelativeLayout btnLike;
    
    ImageView imgShare;
    LinearLayout lytShareButtons;
    ImageView btnShareGPlus;
    ImageView btnShareFacebook;
    ImageView btnSharePinterest;
    ImageView btnShareTwitter;
    ImageView btnShareVk;
    
    RelativeLayout btnUser;
    
    TextView txtDescription;
    
    /**
     * Built by showStoryDetails as objects with "url" and "type" keys; MediaAdapter reads it by
     * position, so it must exist before the adapter is attached.
     */
    JSONArray mediaArray;
    
    /**
     * Set only by the VK share button, so that onActivityResult can build the VK dialog once login
     * finishes; it is null until that button has been pressed.
     */
    JSONObject shareInfo;
    
    /**
     * Locks the screen to portrait, binds every view and shows the loader, then starts the details
     * request last, because that request's callbacks write into the views found here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        View v = inflater.inflate(R.layout.fragment_story_detail, container, false);
        
        // The cast throws if the fragment is hosted by any other activity type.
        mainActivity = ((MainActivity)getActivity());
        
        mainActivity.showStatusBar();
        
        viewLoader = v.findViewById(R.id.viewLoader);
        
        setupNavBar(v);
        
        // Reads the current display metrics once; later rotation cannot change them because the
        // orientation is locked above.
        DisplayMetrics metrics = new DisplayMetrics();
        this.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        density = metrics.density;
        
        imgUser = (RoundedImageView)v.findViewById(R.id.img_user);
        txtUserName = (TextView)v.findViewById(R.id.txt_user_name);
        txtStoryTitle = (TextView)v.findViewById(R.id.txt_story_title);
        txtCreatedAt = (TextView)v.findViewById(R.id.txt_time);
        
        sliderBanner = (SliderBanner)v.findViewById(R.id.slider_banner);
        // The slider is made a square of screenWidth by screenWidth, the same size MediaAdapter
        // crops and resizes pictures to, so an image fills one slide.
        LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(screenWidth, screenWidth);
        sliderBanner.setLayoutParams(lyp);
        
        btn360 = (ImageView)v.findViewById(R.id.btn_360);
        
        imgComment = (ImageView)v.findViewById(R.id.img_comment);
        txtComments = (TextView)v.findViewById(R.id.txt_comments);
        
        imgLike = (ImageView)v.findViewById(R.id.img_like);
        txtLikes = (TextView)v.findViewById(R.id.txt_likes);
        btnLike = (RelativeLayout)v.findViewById(R.id.btn_like);
        
        imgShare = (ImageView)v.findViewById(R.id.share_icon);
        lytShareButtons = (LinearLayout)v.findViewById(R.id.share_buttons);
        btnShareGPlus = (ImageView)v.findViewById(R.id.share_gplus);
        btnShareFacebook = (ImageView)v.findViewById(R.id.share_facebook);
        btnSharePinterest = (ImageView)v.findViewById(R.id.share_pinterest);
        btnShareTwitter = (ImageView)v.findViewById(R.id.share_twitter);
        btnShareVk = (ImageView)v.findViewById(R.id.share_vk);
        
        btnUser = (RelativeLayout)v.findViewById(R.id.btn_user);
        
        txtDescription = (TextView)v.findViewById(R.id.txt_description);
        
        // Stays visible until loadStoryDetails gets a success or failure callback.
        viewLoader.setVisibility(View.VISIBLE);
        
        loadStoryDetails();
        
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * VKSdk.onActivityResult is asked first and returns true when the result belongs to a VK
     * login. Only other results reach super, which includes the Google+ share started with request
     * code 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        Log.e("360", "onActivityResult");
        
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
                
            @Override
            public void onResult(VKAccessToken res) {
                
                try {
                
                    // Share Dialog call
                    VKShareDialog vkShareDialog = new VKShareDialog();
                    // Uses the shareInfo field rather than the shareInfo method, so it depends on
                    // the VK button having stored the payload before it called VKSdk.login.
                    vkShareDialog
                        .setAttachmentLink(StoryDetailFragment.this.shareInfo.getString("name"), StoryDetailFragment.this.shareInfo.getString("link"))
                        .setText(StoryDetailFragment.this.shareInfo.getString("desc"))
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
                        .show(StoryDetailFragment.this.getFragmentManager(), "VK_SHARE_DIALOG");
                
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }

            // A failed or refused VK login ends the flow with no dialog and no message.
            @Override
            public void onError(VKError error) {
                // User didn't pass Authorization
            }
            
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        
    }
    
    /**
     * Sets up the back button, which pops this fragment, and the fixed "STORY" title. It only
     * looks up the right button; showStoryDetails decides later whether that button becomes the
     * edit action.
     */
    private void setupNavBar(View v) {
        
        // LEFT
        final ImageView btnBack = (ImageView)v.findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
                
            @Override
            public void onClick(View v) {
                
                // Go Back
                mainActivity.popFragment();
            }
            
        });
        
        // TITLE
        final TextView lblTitle = (TextView)v.findViewById(R.id.lbl_navbar_title);
        lblTitle.setVisibility(View.VISIBLE);
        lblTitle.setText("STORY");
        
        // RIGHT
        btnRight = (ImageView)v.findViewById(R.id.btn_right);
                
    }
    
    /**
     * Called from onCreateView and again after a like or unlike succeeds. If storyInfo has no
     * integer story_id, the JSONException is printed and no request is sent, so the loader set by
     * onCreateView stays visible.
     */
    private void loadStoryDetails() {
        
        try {
        
            int story_id = this.storyInfo.getInt("story_id");
            
            WebServiceManager.storyDetails(story_id, new JsonHttpResponseHandler() {
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    
                    StoryDetailFragment.this.viewLoader.setVisibility(View.INVISIBLE);
                    
                    // The response replaces storyInfo as a whole, so later reads of liked,
                    // like_count, comments and the share URL all see the server's current values.
                    StoryDetailFragment.this.storyInfo = response;
                    
                    // Show Details
                    StoryDetailFragment.this.showStoryDetails();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    // On failure only the loader is hidden; the views keep whatever they showed
                    // before.
                    StoryDetailFragment.this.viewLoader.setVisibility(View.INVISIBLE);

                }
                
            });
        
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Fills the screen from storyInfo in the order written. Any missing key throws a JSONException
     * that is caught at the end, so every view and listener after the failing key is left unset.
     */
    private void showStoryDetails() {
        
        try {
        
            // Final because the user-button listener captures it and passes it on to the user
            // stories screen.
            final JSONObject userInfo = this.storyInfo.getJSONObject("user_data");
            
            // user
            if (AppManager.getInstanse().userInfo != null && AppManager.getInstanse().userInfo.getString("id").contentEquals(userInfo.getString("user_id"))) {
                
                // edit story button
                btnRight.setVisibility(View.VISIBLE);
                // Reached only when AppManager holds a logged-in user whose "id" string equals the
                // story's "user_id". Otherwise btnRight keeps its layout state and gets no
                // listener.
                btnRight.setImageResource(R.drawable.btn_edit);
                btnRight.setOnClickListener(new View.OnClickListener() {
                
                    @Override
                    public void onClick(View v) {
                    
                        // The edit screen gets the full server copy of the story, not the smaller
                        // object the caller passed in.
                        EditStoryFragment st = new EditStoryFragment();
                        st.storyInfo = StoryDetailFragment.this.storyInfo;
                        StoryDetailFragment.this.mainActivity.pushFragment(st, true, true);
                    
                    }
                
                });
                
            }
            
            // user name
            this.txtUserName.setText(userInfo.getString("full_name"));
            
            // user image
            Picasso.with(this.mainActivity)
                .load(userInfo.getString("image"))
                .into(this.imgUser);
            
            // Tapping the author opens that author's stories, passing the user_data object from
            // the story response.
            this.btnUser.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    UserStoriesFragment us = new UserStoriesFragment();
                    us.userInfo = userInfo;
                    StoryDetailFragment.this.mainActivity.pushFragment(us, true, true);
                }
                
            });
            
            // title
            this.txtStoryTitle.setText(this.storyInfo.getString("story_title"));
            
            // created at
            this.txtCreatedAt.setText(this.storyInfo.getString("created_at"));
            
            JSONObject mediaInfo = this.storyInfo.getJSONObject("media");
            
            JSONArray pArr = mediaInfo.getJSONArray("pictures");
            
            // A new array is made on every call, so a reload after a like replaces the entries
            // rather than appending duplicates.
            this.mediaArray = new JSONArray();
            
            // Each picture URL becomes {"url", "type":"image"}. For example, two pictures give
            // entries 0 and 1, and any accepted video goes after them at index 2.
            for (int i=0; i<pArr.length(); i++) {
                JSONObject jobj = new JSONObject();
                jobj.put("url", pArr.getString(i));
                jobj.put("type", "image");
                this.mediaArray.put(jobj);
            }
            
            // A video entry is added only for a non-empty URL that contains "youtube" or "vimeo";
            // if it contains both, "vimeo" wins because it is put last.
            String videoUrl = mediaInfo.getString("video_url");
            if (videoUrl != "null" && videoUrl.length() > 0) {
                JSONObject jobj = new JSONObject();
                if (videoUrl.contains("youtube")) {
                    jobj.put("type", "youtube");
                }
                if (videoUrl.contains("vimeo")) {
                    jobj.put("type", "vimeo");
                }
                jobj.put("url", videoUrl);
                if (jobj.has("type"))
                    this.mediaArray.put(jobj);
            }
            
            // With entries present, the slider gets a fresh adapter and one dot per entry, so two
            // pictures and one video give three dots. With none, the slider is removed from the
            // layout entirely.
            if (this.mediaArray.length() > 0) {
                // banner
                MediaAdapter mediaAdapter = new MediaAdapter();
                this.sliderBanner.setAdapter(mediaAdapter);
                this.sliderBanner.setDotNum(this.mediaArray.length());
            }
            else {
                this.sliderBanner.setVisibility(View.GONE);
            }
            
            // 360
            this.btn360.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // The panorama screen receives the same full storyInfo and reads its own data
                    // from it.
                    PanoramaFragment pf = new PanoramaFragment();
                    pf.storyInfo = StoryDetailFragment.this.storyInfo;
                    StoryDetailFragment.this.mainActivity.pushFragment(pf, true, true);
                    
                }
                
            });
            
            // description
            this.txtDescription.setText(Html.fromHtml(this.storyInfo.getString("story_description")));
            
            // comments
            final JSONArray commentsArray = this.storyInfo.getJSONArray("comments");
            // The count shown is the length of the embedded comments array, not a separate server
            // counter; the icon turns active from one comment upwards.
            int commCount = commentsArray.length();
            this.txtComments.setText(String.valueOf(commCount));
            if (commCount > 0) {
                this.imgComment.setImageResource(R.drawable.img_comment_active);
            }
            else {
                this.imgComment.setImageResource(R.drawable.img_comment_inactive);
            }
            this.imgComment.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // A non-empty AppManager token counts as logged in; without one the login
                    // screen is pushed instead of the comments list.
                    if (AppManager.getInstanse().token.length() > 0) {
                        
                        CommentsFragment cf = new CommentsFragment();
                        cf.storyInfo = StoryDetailFragment.this.storyInfo;
                        StoryDetailFragment.this.mainActivity.pushFragment(cf, true, true);
                        
                    } else {
                        
                        StoryDetailFragment.this.mainActivity.pushFragment(new LoginFragment(), true, true);
                        
                    }
                    
                }
                
            });
            
            // likes
            this.txtLikes.setText(this.storyInfo.getString("like_count"));
            
            // The liked state only shows for a logged-in user with "liked" above zero; a
            // logged-out user always sees the inactive icon.
            if (AppManager.getInstanse().token.length() > 0) {
                if (this.storyInfo.getInt("liked") > 0) {
                    this.imgLike.setImageResource(R.drawable.img_like_active);
                }
                else {
                    this.imgLike.setImageResource(R.drawable.img_like_inactive);
                }
            }
            else {
                this.imgLike.setImageResource(R.drawable.img_like_inactive);
            }
            
            // One handler serves both like and unlike. On an "ok" status it reloads the story,
            // which refreshes like_count, liked and the rest of the screen; any other status only
            // hides the loader and leaves the old values.
            final JsonHttpResponseHandler jsonHandler = new JsonHttpResponseHandler() {
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    StoryDetailFragment.this.viewLoader.setVisibility(View.INVISIBLE);
                    
                    try {
                    
                        String status = response.getString("status");
                        if (status.contentEquals("ok")) {
                            
                            StoryDetailFragment.this.loadStoryDetails();
                            
                        }
                    
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    StoryDetailFragment.this.viewLoader.setVisibility(View.INVISIBLE);

                }

            };
            
            // Toggles the like from the current storyInfo: "liked" above zero sends an unlike,
            // anything else sends a like. Because storyInfo is only refreshed by the reload, a
            // second tap before it returns sends the same request again.
            this.btnLike.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    if (AppManager.getInstanse().token.length() > 0) {
                        try {
                            // story_id is read as a string here, while loadStoryDetails reads the
                            // same key as an int.
                            String story_id = StoryDetailFragment.this.storyInfo.getString("story_id");
                            // Shown before the request and hidden by jsonHandler on either
                            // outcome.
                            StoryDetailFragment.this.viewLoader.setVisibility(View.VISIBLE);
                            if (StoryDetailFragment.this.storyInfo.getInt("liked") > 0) {
                                WebServiceManager.unlikeStory(story_id, jsonHandler);
                            }
                            else {
                                WebServiceManager.likeStory(story_id, jsonHandler);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                    } else {
                        
                        StoryDetailFragment.this.mainActivity.pushFragment(new LoginFragment(), true, true);
                        
                    }
                    
                }
                
            });
            
            // share buttons
            this.imgShare.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // The share icon toggles the row of share buttons between VISIBLE and GONE.
                    if (StoryDetailFragment.this.lytShareButtons.getVisibility() == View.VISIBLE) {
                        StoryDetailFragment.this.lytShareButtons.setVisibility(View.GONE);
                    }
                    else {
                        StoryDetailFragment.this.lytShareButtons.setVisibility(View.VISIBLE);
                    }
                    
                }
                
            });

            // share google plus
            this.btnShareGPlus.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // Each share button builds its payload from the current storyInfo when tapped,
                    // so shares after a reload use the refreshed title and link.
                    JSONObject info = StoryDetailFragment.this.shareInfo(StoryDetailFragment.this.storyInfo);
                    
                    try {
                    
                        Intent shareIntent = new PlusShare.Builder(StoryDetailFragment.this.mainActivity)
                        .setType("text/plain")
                        .setText(info.getString("name"))
                        .setContentUrl(Uri.parse(info.getString("link")))
                        .getIntent();
                    
                        // Started with request code 0, so the result reaches this fragment's
                        // onActivityResult, where VKSdk is asked first.
                        StoryDetailFragment.this.startActivityForResult(shareIntent, 0);
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                }
                
            });
            
            // share facebook
            this.btnShareFacebook.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    JSONObject info = StoryDetailFragment.this.shareInfo(StoryDetailFragment.this.storyInfo);
                    
                    try {
                    
                        // The Facebook dialog opens only when the SDK reports it can show link
                        // content; otherwise the tap does nothing.
                        if (ShareDialog.canShow(ShareLinkContent.class)) {
                            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(info.getString("link")))
                            .setContentTitle(info.getString("name"))
                            .setContentDescription(info.getString("desc"))
                            .build();
                        
                            ShareDialog.show(StoryDetailFragment.this.mainActivity, linkContent);
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                }
                
            });
            
            // share pinterest
            this.btnSharePinterest.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // The Pinterest flow runs as nested callbacks: log in with these scopes, list
                    // the user's boards, then pin to the board named "360 Stories", creating that
                    // board first if it is missing.
                    List<String> scopes = new ArrayList<String>();
                    scopes.add("read_public");
                    scopes.add("write_public");

                    PDKClient.getInstance().login(StoryDetailFragment.this.mainActivity, scopes, new PDKCallback() {

                        @Override
                        public void onSuccess(PDKResponse response) {
                            super.onSuccess(response);
                            
                            PDKClient.getInstance().getMyBoards("name,id", new PDKCallback() {
                                
                                @Override
                                public void onSuccess(PDKResponse response) {
                                    super.onSuccess(response);
                                    
                                    String boardID = null;

                                    JSONArray dataArray = (JSONArray)response.getData();

                                    // Stops at the first board whose name matches exactly; an
                                    // entry that fails to parse is skipped and the search goes on.
                                    for (int k = 0; k < dataArray.length(); k++) {

                                        try {

                                            JSONObject boardObj = dataArray.getJSONObject(k);

                                            String boardTitle = boardObj.getString("name");
                                            if (boardTitle.contentEquals("360 Stories")) {
                                                boardID = boardObj.getString("id");
                                                break;
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                    
                                    // boardID stays null when no board matched, which leads to
                                    // creating the board below.
                                    if (boardID != null) {
                                        
                                        JSONObject info = StoryDetailFragment.this.shareInfo(StoryDetailFragment.this.storyInfo);
                                        
                                        try {
                                            
                                            // The pin takes the share name as its note, the chosen
                                            // board id, the main_photo URL as its image and the
                                            // share link.
                                            PDKClient.getInstance().createPin(
                                                    info.getString("name"), 
                                                    boardID, 
                                                    info.getString("picture"), 
                                                    info.getString("link"), 
                                                    new PDKCallback() {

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
                                    else {
                                        
                                        // Creates a board whose name and description are both "360
                                        // Stories", so the next share finds it by name in the loop
                                        // above.
                                        PDKClient.getInstance().createBoard("360 Stories", "360 Stories", new PDKCallback() {

                                            @Override
                                            public void onFailure(PDKException exception) {
                                                super.onFailure(exception);

                                            }

                                            @Override
                                            public void onSuccess(PDKResponse response) {
                                                super.onSuccess(response);
                                                
                                                JSONObject info = StoryDetailFragment.this.shareInfo(StoryDetailFragment.this.storyInfo);
                                                
                                                // The new board's id is read from the createBoard
                                                // response data, and the pin is then made exactly as
                                                // in the branch above.
                                                JSONObject boardObj = (JSONObject)response.getData();

                                                try {
                                                    PDKClient.getInstance().createPin(
                                                        info.getString("name"), 
                                                        boardObj.getString("id"), 
                                                        info.getString("picture"), 
                                                        info.getString("link"), 
                                                        new PDKCallback() {
                                                        
                                                            @Override
                                                            public void onSuccess(PDKResponse response) {
                                                                super.onSuccess(response);

                                                            }

                                                            @Override
                                                            public void onFailure(PDKException exception) {
                                                                super.onFailure(exception);

                                                            }

                                                        }                            
                                                    );
                                                    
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
            
            // share twitter
            this.btnShareTwitter.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {

                    // The tweet text is the share name and its URL is the share link; a link that
                    // does not parse as a URL throws MalformedURLException, and no composer opens.
                    JSONObject info = StoryDetailFragment.this.shareInfo(StoryDetailFragment.this.storyInfo);
                    
                    try {
                    
                        TweetComposer.Builder builder = new TweetComposer.Builder(StoryDetailFragment.this.mainActivity)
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
            
            // share vk
            this.btnShareVk.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // Stored in the field before either branch runs, so the login path can use it
                    // later in onActivityResult.
                    StoryDetailFragment.this.shareInfo = StoryDetailFragment.this.shareInfo(StoryDetailFragment.this.storyInfo);
                    
                    // A true result means a usable VK session already exists and the dialog opens
                    // at once. Otherwise login is started and the same dialog is built in
                    // onActivityResult once the token arrives.
                    if (VKSdk.wakeUpSession(StoryDetailFragment.this.mainActivity)) {
                        try {
                        
                            // Share Dialog call
                            VKShareDialog vkShareDialog = new VKShareDialog();
                            vkShareDialog
                                .setAttachmentLink(StoryDetailFragment.this.shareInfo.getString("name"), StoryDetailFragment.this.shareInfo.getString("link"))
                                .setText(StoryDetailFragment.this.shareInfo.getString("desc"))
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
                                .show(StoryDetailFragment.this.getFragmentManager(), "VK_SHARE_DIALOG");
                        
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // Asks only for the "wall" permission, which is what posting the share
                        // link needs.
                        String[] sMyScope = new String[] {"wall"};
                        VKSdk.login(StoryDetailFragment.this.mainActivity, sMyScope);
                    }
                    
                }
                
            });
            
        
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Inner class, so it reads mediaArray, screenWidth, density and mainActivity straight from the
     * fragment; it is only attached after showStoryDetails has filled mediaArray.
     */
    public class MediaAdapter extends BannerAdapter {

        @Override
        public int getCount() {
            // One slide per mediaArray entry, the same number given to setDotNum.
            return mediaArray.length();
        }

        @Override
        public View getView(LayoutInflater inflater, int position) {
            
            // Stays null when the entry's type matches none of the branches or its JSON cannot be
            // read.
            View view = null;
            
            try {
            
                JSONObject mediaObj = mediaArray.getJSONObject(position);
            
                String media_url = mediaObj.getString("url");
                String media_type = mediaObj.getString("type");
                
                // The type values compared here are the string literals written into mediaArray by
                // showStoryDetails, which adds no entry without "type".
                if (media_type == "image") {
                    
                    // The picture URL is passed through AppManager.getCropUrl with a square
                    // target, and Picasso resizes to the same square with a center crop.
                    media_url = AppManager.getInstanse().getCropUrl(media_url, screenWidth, screenWidth);
                    
                    view = inflater.inflate(R.layout.media_picture_item, null);
                    ImageView pic = (ImageView)view.findViewById(R.id.media_picture);
                    pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Picasso.with(mainActivity).load(media_url)
                    .resize(screenWidth, screenWidth)
                    .into(pic);
                    
                }
                else if (media_type == "youtube") {
                    
                    // YouTube entries load an HTML embed page into a WebView with JavaScript on;
                    // the page comes from AppManager.embedYoutube sized to the pixel width.
                    view = inflater.inflate(R.layout.media_video_item, null);
                    WebView wv = (WebView)view.findViewById(R.id.media_webview);
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.getSettings().setPluginState(WebSettings.PluginState.ON);
                    wv.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
                    wv.setWebViewClient(new WebViewClient());
                    wv.setWebChromeClient(new WebChromeClient());
                    wv.getSettings().setLoadWithOverviewMode(true); 
                    wv.getSettings().setUseWideViewPort(true);
                    
                    // The video id is the "v" query parameter; for example "watch?v=abc123" gives
                    // "abc123". Without it, the last path segment (embed and short forms).
                    Uri uri = Uri.parse(media_url);
                    String videoId = uri.getQueryParameter("v") != null ? uri.getQueryParameter("v") : uri.getLastPathSegment();
                    
                    String embedHtml = AppManager.embedYoutube(videoId, screenWidth);
                    // The embed markup is loaded as inline HTML data, not from a URL.
                    wv.loadData(embedHtml, "text/html", "UTF-8");
                    
                }
                else if (media_type == "vimeo") {
                    
                    view = inflater.inflate(R.layout.media_video_item, null);
                    WebView wv = (WebView)view.findViewById(R.id.media_webview);
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.setWebChromeClient(new WebChromeClient());
                    
                    // The Vimeo id is the last "/" segment, so ".../channels/x/12345" gives
                    // "12345". Java's split drops trailing empty strings, so ".../12345/" also
                    // gives "12345".
                    String[] parts = media_url.split("/");
                    String videoId = parts[parts.length - 1];
                    
                    // The Vimeo embed is sized in dp, unlike the pixel width given to YouTube; for
                    // example 1080 px at density 3.0 gives 360.
                    int screenWidthDp = (int)(screenWidth / density);
                    
                    String embedHtml = AppManager.embedVimeo(videoId, screenWidthDp);
                    wv.loadData(embedHtml, "text/html", "UTF-8");
                    
                }
            
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return view;
        }

    }
    
    /**
     * Builds the share payload with keys name, desc, link and picture. A title "Lake" gives the
     * name "360 Stories | Lake", a missing title gives "360 Stories", and a missing description
     * gives a single space. A missing story_share_url throws before link and picture are put, so
     * each caller's own getString then throws a JSONException that the caller catches.
     */
    private JSONObject shareInfo(JSONObject storyInfo) {
        
        JSONObject jobj = new JSONObject();
        
        try {
        
            if (storyInfo.has("story_title"))
                jobj.put("name", "360 Stories | " + storyInfo.getString("story_title"));
            else
                jobj.put("name", "360 Stories");
            
            if (storyInfo.has("story_description"))
                jobj.put("desc", storyInfo.getString("story_description"));
            else
                jobj.put("desc", " ");
            
            jobj.put("link", storyInfo.getString("story_share_url"));
            
            jobj.put("picture", storyInfo.getString("main_photo"));
        
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return jobj;
    }

}
