/*
 * Shows the home screen: a pull-to-refresh list of stories from the web service, where each row
 * offers actions to open the profile, detail, panorama, comments, like and share screens. When
 * storyArray is empty or AppManager's reloadStories flag is set, onCreateView first fetches all
 * categories into AppManager and then calls loadStories whether that fetch succeeds or fails.
 * loadStories replaces storyArray and notifies the adapter, which reads storyArray by position to
 * bind each row. Row clicks push other fragments through MainActivity.pushFragment. VK sharing
 * stores its payload in the shareInfo field so that onActivityResult can open the share dialog
 * after a login round trip.
 */
package am.stories360;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.WebServiceManager;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a MainActivity, because onCreateView casts getActivity() to it and
 * that cast throws ClassCastException for any other activity.
 */
public class MainFragment extends Fragment {
    private ImageView btnMenu;
    /**
     * Set in onCreateView and used afterwards by every click listener for navigation, as the
     * Picasso context, and as the activity for the share SDKs.
     */
    private MainActivity mainActivity;

    private ListView storiesListView;
    private PtrFrameLayout ptrFrameLayout;

    /**
     * The adapter has no data of its own and reads the storyArray field on every call. New data
     * therefore appears by assigning storyArray and then calling notifyDataSetChanged.
     */
    private StoryListViewAdapter mAdapter;
    /**
     * Holds one JSONObject per story. It starts empty, which is what triggers the first fetch.
     * loadStories replaces it as a whole, and it round-trips through the saved instance state as a
     * JSON string.
     */
    JSONArray storyArray = new JSONArray();

    /**
     * Loading overlay. Each request path sets it to VISIBLE before calling the service, and the
     * response callbacks set it back to INVISIBLE.
     */
    View viewLoader;
    /**
     * Full display width in pixels, used to scale each story image's row height.
     */
    int screenWidth;
    /**
     * Written only by the VK share button. onActivityResult reads it after a VK login, so it must
     * be set before VKSdk.login is called.
     */
    JSONObject shareInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        View view = inflater.inflate(R.layout.fragment_main, container, false);
        mainActivity = (MainActivity)getActivity();
        mainActivity.showStatusBar();

        viewLoader = view.findViewById(R.id.viewLoader);
        // widthPixels is the width of the default display in pixels, so image heights are computed
        // against the full screen width.
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        btnMenu = (ImageView)view.findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showMenu();
            }
        });

        ImageView btnRight = (ImageView)view.findViewById(R.id.btn_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right-hand toolbar button opens DetectLocationFragment on top of this
                // screen.
                DetectLocationFragment fragment = new DetectLocationFragment();
                mainActivity.pushFragment(fragment, true, true);
            }
        });
        mAdapter = new StoryListViewAdapter();
        storiesListView = (ListView) view.findViewById(R.id.stories_list_view);
        storiesListView.setAdapter(mAdapter);

        ptrFrameLayout = (PtrFrameLayout) view.findViewById(R.id.load_more_list_view_ptr_frame);
        // Keeps the refresh header visible for at least 1000 ms, even when the response arrives
        // sooner.
        ptrFrameLayout.setLoadingMinTime(1000);

        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when storiesListView is scrolled to its top. The list view is
                // checked instead of the content view passed in, so scrolled-down lists keep
                // normal scrolling.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, storiesListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull reloads the whole list. The refreshComplete calls in loadStories'
                // callbacks end the header animation.
                loadStories();
            }
        });

        LoadMoreListViewContainer loadMoreListViewContainer = (LoadMoreListViewContainer) view.findViewById(R.id.load_more_list_view_container);

        loadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
            }
        });

        // storyArray is still filled when this same fragment instance rebuilds its view, for
        // example on return from the back stack, so no fetch happens then unless another screen
        // set reloadStories. The flag is cleared before the request so that a later view creation
        // does not fetch again.
        if (storyArray.length() == 0 || AppManager.getInstanse().reloadStories) {
            AppManager.getInstanse().reloadStories = false;
            // Categories are stored in AppManager.allCategories for other screens. Stories load
            // after this call in every outcome, so a failed category fetch does not leave the list
            // empty.
            WebServiceManager.allCategories(new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    AppManager.getInstanse().allCategories = response;

                    loadStories();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    loadStories();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    loadStories();
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.e("360", "onActivityResult");
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // shareInfo is the payload that the VK button stored before it started the login.
                // This callback opens the same share dialog that the button shows directly when a
                // session already exists.
                try {
                    VKShareDialog vkShareDialog = new VKShareDialog();
                    VKShareDialog dialog = vkShareDialog.setAttachmentLink(shareInfo.getString("name"), shareInfo.getString("link"))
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
                            });
                    dialog.show(getFragmentManager(), "VK_SHARE_DIALOG");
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A Bundle cannot hold a JSONArray directly, so the list is saved as its JSON text and
        // parsed back in onViewStateRestored.
        outState.putString("storyArray", storyArray.toString());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The bundle is null when there is no saved state. onViewStateRestored runs after
        // onCreateView, so the restored array arrives after onCreateView has already decided
        // whether to fetch. If parsing fails, the current storyArray is kept.
        if (savedInstanceState != null) {
            try {
                String jsonString = savedInstanceState.getString("storyArray");
                storyArray = new JSONArray(jsonString);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the overlay and passes 0 and 200 to WebServiceManager.stories. Only a JSON array
     * response changes the list. Every other outcome just hides the overlay and keeps the current
     * stories.
     */
    private void loadStories() {
        viewLoader.setVisibility(View.VISIBLE);
        WebServiceManager.stories(0, 200, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                viewLoader.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                viewLoader.setVisibility(View.INVISIBLE);
                // Replaces the whole list rather than appending, so a refresh drops stories that
                // the server no longer returns.
                storyArray = response;
                mAdapter.notifyDataSetChanged();
                ptrFrameLayout.refreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Logs the status only, leaving storyArray unchanged so the previous list stays on
                // screen.
                Log.i("360Stories", "onFailure " + statusCode);

                viewLoader.setVisibility(View.INVISIBLE);
                ptrFrameLayout.refreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                viewLoader.setVisibility(View.INVISIBLE);
                ptrFrameLayout.refreshComplete();
            }
        });
    }

    /**
     * Binds one row per entry of storyArray. Click listeners capture the story's JSONObject
     * directly, so they do not depend on getItem or getItemId.
     */
    public class StoryListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return storyArray.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A non-null view is a recycled row that already carries its ViewHolder as a tag.
            // Every listener is reassigned on each bind, so a recycled row never keeps the
            // previous story's handlers.
            View rowView = view;

            ViewHolder holder = new ViewHolder();
            if (rowView == null) {
                LayoutInflater inflator = getActivity().getLayoutInflater();

                // Inflated without a parent, so the row's root layout parameters from XML are not
                // applied by the inflater.
                rowView = inflator.inflate(R.layout.story_item, null);

                holder.imgUser = (RoundedImageView) rowView.findViewById(R.id.img_user);
                holder.txtUserName = (TextView) rowView.findViewById(R.id.txt_user_name);
                holder.txtStoryTitle = (TextView) rowView.findViewById(R.id.txt_story_title);
                holder.txtCreatedAt = (TextView) rowView.findViewById(R.id.txt_time);
                holder.imgStory = (ImageView) rowView.findViewById(R.id.img_story);
                holder.btn360 = (ImageView) rowView.findViewById(R.id.btn_360);
                holder.imgComment = (ImageView) rowView.findViewById(R.id.img_comment);
                holder.txtComments = (TextView) rowView.findViewById(R.id.txt_comments);
                holder.imgLike = (ImageView) rowView.findViewById(R.id.img_like);
                holder.txtLikes = (TextView) rowView.findViewById(R.id.txt_likes);
                holder.btnLike = (RelativeLayout) rowView.findViewById(R.id.btn_like);

                holder.imgShare = (ImageView) rowView.findViewById(R.id.share_icon);
                holder.lytShareButtons = (LinearLayout) rowView.findViewById(R.id.share_buttons);
                holder.btnShareGPlus = (ImageView) rowView.findViewById(R.id.share_gplus);
                holder.btnShareFacebook = (ImageView) rowView.findViewById(R.id.share_facebook);
                holder.btnSharePinterest = (ImageView) rowView.findViewById(R.id.share_pinterest);
                holder.btnShareTwitter = (ImageView) rowView.findViewById(R.id.share_twitter);
                holder.btnShareVk = (ImageView) rowView.findViewById(R.id.share_vk);

                holder.btnUser = (RelativeLayout) rowView.findViewById(R.id.btn_user);
                holder.storyDetail = (LinearLayout) rowView.findViewById(R.id.story_detail);


                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            try {
                // The row's position indexes storyArray directly. Any missing key throws
                // JSONException, which is caught at the end of the method, so every binding step
                // after the failing one is skipped for that row.
                final JSONObject storyInfo = storyArray.getJSONObject(i);
                holder.storyDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        StoryDetailFragment fragment = new StoryDetailFragment();
                        fragment.storyInfo = storyInfo;
                        mainActivity.pushFragment(fragment, true, true);
                    }
                });

                // user_data is a nested object that supplies the author's full_name and avatar
                // image URL. The same object is handed to UserStoriesFragment.
                final JSONObject userInfo = storyInfo.getJSONObject("user_data");
                holder.txtUserName.setText(userInfo.getString("full_name"));
                Picasso.with(mainActivity).load(userInfo.getString("image")).into(holder.imgUser);

                holder.btnUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserStoriesFragment fragment = new UserStoriesFragment();
                        fragment.userInfo = userInfo;
                        mainActivity.pushFragment(fragment, true, true);
                    }
                });

                holder.txtStoryTitle.setText(storyInfo.getString("story_title"));
                holder.txtCreatedAt.setText(storyInfo.getString("created_at"));

                String storyImageUrl = storyInfo.getString("main_photo");

                double width = storyInfo.getDouble("main_photo_width");
                double height = storyInfo.getDouble("main_photo_height");

                // Scale the image height to the screen width, keeping the aspect ratio
                double image_height = screenWidth*height/width;
                Log.e("360", "image_height: " + image_height);
                // Sets the height before Picasso loads the image, so the row is laid out at its
                // final size. For example, screenWidth 1080 with a 2048×1500 photo gives
                // 1080*1500/2048 = 791.015625, which the cast truncates to 791 px.
                holder.imgStory.getLayoutParams().height = (int)image_height;
                Picasso.with(mainActivity).load(storyImageUrl).into(holder.imgStory);

                holder.btn360.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PanoramaFragment fragment = new PanoramaFragment();
                        fragment.storyInfo = storyInfo;
                        mainActivity.pushFragment(fragment, true, true);
                    }
                });

                // The count comes from the length of the embedded comments array, not from a count
                // field. The icon turns active when there is at least one comment.
                int commentsCount = storyInfo.getJSONArray("comments").length();
                holder.txtComments.setText(String.valueOf(commentsCount));
                if (commentsCount > 0) {
                    holder.imgComment.setImageResource(R.drawable.img_comment_active);
                } else {
                    holder.imgComment.setImageResource(R.drawable.img_comment_inactive);
                }

                holder.imgComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A non-empty AppManager token means a logged-in user. Without one, the
                        // comment and like actions open LoginFragment instead.
                        if (AppManager.getInstanse().token.length() > 0) {
                            CommentsFragment fragment = new CommentsFragment();
                            fragment.storyInfo = storyInfo;
                            mainActivity.pushFragment(fragment, true, true);
                        } else {
                            mainActivity.pushFragment(new LoginFragment(), true, true);
                        }
                    }
                });

                holder.txtLikes.setText(storyInfo.getString("like_count"));

                // The liked flag is read only when the user is logged in. Logged-out users always
                // see the inactive icon, even if the story JSON has liked > 0.
                if (AppManager.getInstanse().token.length() > 0) {
                    int liked = storyInfo.getInt("liked");
                    if (liked > 0) {
                        holder.imgLike.setImageResource(R.drawable.img_like_active);
                    } else {
                        holder.imgLike.setImageResource(R.drawable.img_like_inactive);
                    }
                } else {
                    holder.imgLike.setImageResource(R.drawable.img_like_inactive);
                }

                // One handler is shared by like and unlike. When the response status is exactly
                // "ok", it reloads the whole list, so the counts and liked state shown come from
                // the server and not from a local update.
                final JsonHttpResponseHandler jsonHandler = new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Hides the overlay that the like click showed, before the status is
                        // checked. An "ok" status then shows it again through loadStories.
                        viewLoader.setVisibility(View.INVISIBLE);
                        try {
                            String status = response.getString("status");
                            if (status.contentEquals("ok")) {
                                loadStories();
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
                };

                holder.btnLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AppManager.getInstanse().token.length() > 0) {
                            try {
                                String storyId = storyInfo.getString("story_id");
                                viewLoader.setVisibility(View.VISIBLE);
                                // The choice between like and unlike uses the liked value cached
                                // in this row's JSON, which changes only after the reload that
                                // follows a successful call.
                                int liked = storyInfo.getInt("liked");
                                if (liked > 0) {
                                    WebServiceManager.unlikeStory(storyId, jsonHandler);
                                } else {
                                    WebServiceManager.likeStory(storyId, jsonHandler);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mainActivity.pushFragment(new LoginFragment(), true, true);
                        }
                    }
                });

                // holder is assigned twice in this method, so it is not effectively final. The
                // anonymous listener needs this final copy to capture it.
                final ViewHolder finalHolder = holder;
                holder.imgShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles between VISIBLE and GONE. Any other state, such as INVISIBLE,
                        // becomes VISIBLE.
                        int state = finalHolder.lytShareButtons.getVisibility();
                        if (state == View.VISIBLE) {
                            finalHolder.lytShareButtons.setVisibility(View.GONE);
                        } else {
                            finalHolder.lytShareButtons.setVisibility(View.VISIBLE);
                        }
                    }
                });

                holder.btnShareGPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This local shadows the shareInfo field. Only the VK path writes the
                        // field, because only VK needs the payload after an activity result.
                        final JSONObject shareInfo = shareInfo(storyInfo);
                        try {
                            Intent shareIntent = new PlusShare.Builder(mainActivity)
                                    .setType("text/plain")
                                    .setText(shareInfo.getString("name"))
                                    .setContentUrl(Uri.parse(shareInfo.getString("link")))
                                    .getIntent();

                            // The intent is started from the fragment, so its result comes back
                            // through onActivityResult. Because it is not a VK result, it is
                            // passed on to super there.
                            startActivityForResult(shareIntent, 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                holder.btnShareFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final JSONObject shareInfo = shareInfo(storyInfo);
                        try {
                            // When the Facebook share dialog cannot show link content, the click
                            // does nothing.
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
                });

                holder.btnSharePinterest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Read scope lets the code list the user's boards, and write scope lets it
                        // create boards and pins.
                        List<String> scopes = new ArrayList<>();
                        scopes.add("read_public");
                        scopes.add("write_public");

                        // Pin to the user's "360 Stories" board, creating the board if it is missing
                        PDKClient.getInstance().login(mainActivity, scopes, new PDKCallback() {
                            @Override
                            public void onSuccess(PDKResponse response) {
                                super.onSuccess(response);
                                PDKClient.getInstance().getMyBoards("name,id", new PDKCallback() {
                                    @Override
                                    public void onSuccess(PDKResponse response) {
                                        super.onSuccess(response);
                                        String boardId = null;
                                        JSONArray boardsArray = (JSONArray)response.getData();
                                        // Linear search for the first board whose name exactly
                                        // matches "360 Stories". An entry that fails to parse is
                                        // skipped and the search continues.
                                        for (int i = 0; i < boardsArray.length(); i++) {
                                            try {
                                                JSONObject board = boardsArray.getJSONObject(i);
                                                if (board.getString("name").contentEquals("360 Stories")) {
                                                    boardId = board.getString("id");
                                                    break;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // A null boardId means no board had that name, so the code
                                        // creates the board and pins to the new id from the
                                        // creation response instead.
                                        if (boardId != null) {
                                            final JSONObject shareInfo = shareInfo(storyInfo);
                                            try {
                                                PDKClient.getInstance().createPin(shareInfo.getString("name"),
                                                        boardId,
                                                        shareInfo.getString("picture"),
                                                        shareInfo.getString("link"),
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
                                        } else {
                                            // Passes "360 Stories" as both the board name and the
                                            // description, so later shares find this board by name
                                            // and do not create another one.
                                            PDKClient.getInstance().createBoard("360 Stories", "360 Stories", new PDKCallback() {
                                                @Override
                                                public void onFailure(PDKException exception) {
                                                    super.onFailure(exception);
                                                }

                                                @Override
                                                public void onSuccess(PDKResponse response) {
                                                    super.onSuccess(response);
                                                    final JSONObject shareInfo = shareInfo(storyInfo);
                                                    // The creation response data is the new board's
                                                    // object, and its id is the target for the pin.
                                                    JSONObject data = (JSONObject)response.getData();
                                                    try {
                                                        PDKClient.getInstance().createPin(shareInfo.getString("name"),
                                                                data.getString("id"),
                                                                shareInfo.getString("picture"),
                                                                shareInfo.getString("link"),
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

                holder.btnShareTwitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final JSONObject shareInfo = shareInfo(storyInfo);
                        try {
                            final TweetComposer.Builder builder = new TweetComposer.Builder(mainActivity)
                                    .text(shareInfo.getString("name"))
                                    .url(new URL(shareInfo.getString("link")));
                            builder.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                });

                holder.btnShareVk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Assigned to the field, not to a local, because when no session exists
                        // the dialog is opened later from onActivityResult using this value.
                        shareInfo = shareInfo(storyInfo);
                        // wakeUpSession returns true when a stored VK session can be reused. In
                        // that case the dialog opens immediately without a login.
                        if (VKSdk.wakeUpSession(mainActivity)) {
                            try {
                                final VKShareDialog vkShareDialog = new VKShareDialog();
                                VKShareDialog dialog = vkShareDialog.setAttachmentLink(shareInfo.getString("name"), shareInfo.getString("link"))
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
                                        });
                                dialog.show(getFragmentManager(), "VK_SHARE_DIALOG");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // The share dialog is shown from onActivityResult once login succeeds
                            String[] sMyScope = new String[]{"wall"};
                            // Requests the wall scope, which posting to the user's wall needs.
                            VKSdk.login(mainActivity, sMyScope);
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowView;
        }

        /**
         * Builds the common share payload with name, desc, link and picture keys. Example: title
         * "Yerevan" gives name "360 Stories | Yerevan", and a missing story_description gives desc
         * " ". If story_share_url or main_photo is missing, the exception leaves link or picture
         * unset, and each caller's own getString then throws into its catch, so nothing is shared.
         */
        private JSONObject shareInfo(JSONObject info) {
            final JSONObject shareInfo = new JSONObject();
            try {
                if (info.has("story_title")) {
                    shareInfo.put("name", "360 Stories | " + info.getString("story_title"));
                } else {
                    shareInfo.put("name", "360 Stories");
                }
                if (info.has("story_description")) {
                    shareInfo.put("desc", info.getString("story_description"));
                } else {
                    shareInfo.put("desc", " ");
                }
                shareInfo.put("link", info.getString("story_share_url"));
                shareInfo.put("picture", info.getString("main_photo"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return shareInfo;
        }

        /**
         * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        private class ViewHolder {
            ImageView btn360;
            RoundedImageView imgUser;
            TextView txtUserName;
            TextView txtStoryTitle;
            TextView txtCreatedAt;
            ImageView imgStory;
            ImageView imgLike;
            TextView txtLikes;
            ImageView imgComment;
            TextView txtComments;
            RelativeLayout btnUser;
            RelativeLayout btnLike;

            ImageView imgShare;
            LinearLayout lytShareButtons;
            ImageView btnShareGPlus;
            ImageView btnShareFacebook;
            ImageView btnSharePinterest;
            ImageView btnShareTwitter;
            ImageView btnShareVk;

            LinearLayout storyDetail;
        }
    }
}
