/*
 * Shows a story's comments in a swipeable list, lets the user post a new comment, and lets
 * permitted users delete a comment by swiping. storyInfo has to be set before the view is created.
 * onCreateView reads the comments array and the author id from it, and compares that id with
 * AppManager's current user to set isOwner. commentsArray is the list's only data: posting appends
 * the server's reply to it, and deleting replaces it with a copy that lacks the row. Each change
 * is followed by notifyDataSetChanged. Tapping a commenter's name pushes a UserStoriesFragment for
 * that commenter.
 */
package am.stories360;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.WebServiceManager;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment extends Fragment {

    MainActivity mainActivity;
    ListView commentsList;

    ImageView btnRight;

    View viewLoader;
    EditText txtComment;

    /**
     * Story JSON supplied by the caller; it must hold user_data.user_id, story_id and comments.
     */
    JSONObject storyInfo;
    /**
     * True when the current user wrote the story; an owner may swipe to delete any comment.
     */
    boolean isOwner = false;

    JSONArray commentsArray = new JSONArray();
    /**
     * Created together with the fragment; it reads commentsArray on every call, so it follows
     * whichever array that field holds.
     */
    CommentsAdapter commentsAdapter = new CommentsAdapter();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_comments, container, false);
        mainActivity = (MainActivity)getActivity();
        mainActivity.showStatusBar();
        viewLoader = view.findViewById(R.id.viewLoader);

        setupNavBar(view);
        txtComment = (EditText)view.findViewById(R.id.txt_comment);
        TextView btnSend = (TextView)view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input sends nothing, while any non-empty text, even spaces only, is
                // posted.
                if (txtComment.getText().length() > 0) {
                    try {
                        // The loader is shown before the request is made and is hidden in its
                        // success and failure callbacks.
                        viewLoader.setVisibility(View.VISIBLE);
                        RequestParams params = new RequestParams();
                        params.put("story_id", storyInfo.getString("story_id"));
                        params.put("text", txtComment.getText().toString());

                        WebServiceManager.addComment(params, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                viewLoader.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                viewLoader.setVisibility(View.INVISIBLE);

                                // The server's reply object becomes the new last row, so it must
                                // carry the fields that fillValues reads.
                                commentsArray.put(response);
                                commentsAdapter.notifyDataSetChanged();

                                // The keyboard is closed and the field cleared only after a
                                // successful post, so after a failure the typed text stays for
                                // another try.
                                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                                txtComment.setText("");
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        commentsList = (ListView)view.findViewById(R.id.comments_list);

        try {
            JSONObject userInfo = storyInfo.getJSONObject("user_data");
            JSONObject currentUserInfo = AppManager.getInstanse().userInfo;
            // Ids are compared as strings, because getString also converts a numeric id, so 7 and
            // "7" match.
            if (currentUserInfo.getString("id")
                    .contentEquals(userInfo.getString("user_id"))
                    )
                isOwner = true;

            // The adapter is attached only after commentsArray points at the story's array; a
            // JSONException above skips both steps, and the list stays without an adapter.
            commentsArray = storyInfo.getJSONArray("comments");
            commentsList.setAdapter(commentsAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    private void setupNavBar(View view) {
        ImageView btnBack = (ImageView) view.findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.popFragment();
            }
        });

        TextView lblTitle = (TextView)view.findViewById(R.id.lbl_navbar_title);
        lblTitle.setVisibility(View.VISIBLE);
        lblTitle.setText("COMMENTS");
    }

    public class CommentsAdapter extends BaseSwipeAdapter {

        @Override
        public int getCount() {
            return commentsArray.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Id of the SwipeLayout inside comment_item that the swipe library drives.
            return R.id.swipe;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // Inflated without a parent; the library binds the row afterwards through fillValues.
            return LayoutInflater.from(mainActivity).inflate(R.layout.comment_item, null);
        }

        @Override
        public void fillValues(final int position, final View convertView) {
            try {
                final JSONObject info = commentsArray.getJSONObject(position);
                SwipeLayout swipeLayout = (SwipeLayout)convertView;
                // only the comment's author or the story owner may swipe to delete
                if (!info.getString("user_id").contentEquals(AppManager.getInstanse().userInfo.getString("id"))
                        && !isOwner
                        )
                    swipeLayout.setSwipeEnabled(false);
                else
                    swipeLayout.setSwipeEnabled(true);

                // Rows are recycled, so a row left open by an earlier swipe is closed before it is
                // rebound.
                swipeLayout.close();

                RoundedImageView imgUser = (RoundedImageView) convertView.findViewById(R.id.img_user);
                TextView txtComment = (TextView)convertView.findViewById(R.id.txt_comment);
                TextView txtDate = (TextView)convertView.findViewById(R.id.txt_date);
                TextView btnDelete = (TextView)convertView.findViewById(R.id.bottom_wrapper);
                // A new listener is set on every bind, so the captured info and position always
                // match the row being shown.
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewLoader.setVisibility(View.VISIBLE);
                        try {
                            // Deletion is keyed by the comment's server id, and the row is removed
                            // locally only when the reply's status is ok.
                            WebServiceManager.removeComment(info.getInt("id"), new JsonHttpResponseHandler(){
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    viewLoader.setVisibility(View.INVISIBLE);

                                    try {
                                        if (response.getString("status").contentEquals("ok")) {
                                            // removeJsonObjectAtIndex returns a new array; the
                                            // story keeps it too, as it keeps appended comments.
                                            commentsArray = AppManager.removeJsonObjectAtIndex(commentsArray, position) ;
                                            storyInfo.put("comments", commentsArray);
                                            commentsAdapter.notifyDataSetChanged();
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
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                Picasso.with(mainActivity).load(info.getString("user_pic")).into(imgUser);
                txtDate.setText(info.getString("created_at"));

                // The uppercased name starts the text so the span can cover exactly characters 0
                // to its length; a 4-character name spans 0 to 4, and the comment starts at index
                // 5 after the space.
                String userName = info.getString("full_name").toUpperCase();
                String commentText = info.getString("comment_text");

                // create a new SpannableString with the message content
                SpannableString ss = new SpannableString(userName + " " + commentText);

                // define the ClickableSpan that provides the desired clickable text
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // open the commenter's stories
                        UserStoriesFragment userFragment = new UserStoriesFragment();
                        // The whole comment object is passed on as the user info, so
                        // UserStoriesFragment reads the commenter's fields from it.
                        userFragment.userInfo = info;
                        mainActivity.pushFragment(userFragment, true, true);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // The name is drawn in the app's blue and without an underline, unlike a
                        // default link.
                        ds.setUnderlineText(false);
                        ds.setColor(getResources().getColor(R.color.blue_360));
                    }
                };

                // finally, set the clickable span as a span object on the
                // SpannableString we defined above
                ss.setSpan(clickableSpan, 0, userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                txtComment.setText(ss);
                // LinkMovementMethod lets taps reach the ClickableSpan, and the transparent
                // highlight hides the flash on a tapped link.
                txtComment.setMovementMethod(LinkMovementMethod.getInstance());
                txtComment.setHighlightColor(Color.TRANSPARENT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
