/*
 * Lists a user's stories, grouped under playback headings, in a two-column sectioned grid.
 * onCreateView seeds playbackArray with a user header row built from userInfo and starts an
 * asynchronous request. onViewCreated attaches a SuperSLIM LayoutManager and a UserStoryAdapter to
 * the grid. When the response arrives, each playback, and then the optional default playback,
 * appends a heading row followed by its story rows, and the adapter is told to redraw. The adapter
 * reads playbackArray directly, using each row's type to pick a layout and its section start to
 * group rows.
 */
package am.stories360;

import am.stories360.Managers.WebServiceManager;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStoriesFragment extends Fragment {
    /**
     * Must be set by the caller before the fragment's view is created; it is read in onCreateView,
     * loadUserStories and when binding the header row.
     */
    public JSONObject userInfo;
    MainActivity mainActivity;
    View viewLoader;

    /**
     * Row types stored in LineItem.type and returned by getItemViewType, so the adapter inflates a
     * different layout for each.
     */
    private static final int VIEW_TYPE_CONTENT = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_PLAYBACK_HEADER = 2;

    private static final int LINEAR = 0;
    private StoryViewHolder mViews;
    /**
     * Flat list of every grid row in display order: the user header first, then one heading row
     * plus its story rows per playback.
     */
    ArrayList<LineItem> playbackArray;
    UserStoryAdapter mAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_user_stories, container, false);
        mainActivity = (MainActivity) getActivity();
        viewLoader = view.findViewById(R.id.viewLoader);
        setupNavBar(view);

        playbackArray = new ArrayList<>();
        viewLoader.setVisibility(View.VISIBLE);
        // The user header is always row 0 and forms its own section starting at 0.
        playbackArray.add(new LineItem(userInfo, VIEW_TYPE_HEADER, playbackArray.size()));

        // The request is asynchronous, so the list holds only the header row until onSuccess
        // appends more.
        loadUserStories();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view is wrapped in a StoryViewHolder only to reach the stories_grid
        // RecyclerView and attach the layout manager and adapter.
        mViews = new StoryViewHolder(view);

        mViews.initViews(new LayoutManager(mainActivity));

        mAdapter = new UserStoryAdapter();
        mViews.setAdapter(mAdapter);
    }

    private void setupNavBar(View view)
    {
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
        lblTitle.setText("USER STORIES");
    }

    private void loadUserStories() {
        // The id is taken from "user_id" when present, otherwise from "id". If neither key exists,
        // getInt throws, the request is never sent and the loader stays visible.
        int userID = 0;
        try {
            if (userInfo.has("user_id"))
                userID = userInfo.getInt("user_id");
            else
                userID = userInfo.getInt("id");

            WebServiceManager.userStories(userID, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // The loader is hidden before parsing, so it disappears even if the response
                    // is null or malformed.
                    viewLoader.setVisibility(View.INVISIBLE);
                    if (response != null)
                    {
                        try {
                            JSONArray userPlaybacks = response.getJSONArray("playbacks");
                            if (userPlaybacks.length() > 0)  {
                                for (int i = 0; i < userPlaybacks.length(); i++) {
                                    // The section start is the index the heading row is about to
                                    // take, shared by the heading and all its stories. Example:
                                    // after the header at 0, a playback with three stories gives a
                                    // heading at 1 and stories at 2, 3 and 4, all with section
                                    // start 1; the next heading lands at 5.
                                    int sectionFirstIndex = playbackArray.size();
                                    JSONObject info = userPlaybacks.getJSONObject(i);
                                    JSONObject playback = info.getJSONObject("playback");
                                    if (playback != null)
                                        playbackArray.add(new LineItem(playback, VIEW_TYPE_PLAYBACK_HEADER, sectionFirstIndex));
                                    JSONArray playbackStories = info.getJSONArray("playback_steps_stories");
                                    if (playbackStories.length() > 0) {
                                        for (int j = 0; j < playbackStories.length(); j++) {
                                            JSONObject storyInfo = playbackStories.getJSONObject(j);
                                            playbackArray.add(new LineItem(storyInfo, VIEW_TYPE_CONTENT, sectionFirstIndex));
                                        }
                                    }
                                }
                            }

                            // optJSONObject returns null when the key is missing or not an object,
                            // so the default playback section is optional and is always appended
                            // after all listed playbacks.
                            JSONObject userDefaulPlayback = response.optJSONObject("default_playback");
                            if (userDefaulPlayback != null)
                            {
                                int sectionFirstIndex = playbackArray.size();
                                JSONObject playback = userDefaulPlayback.getJSONObject("playback");
                                if (playback != null)
                                    playbackArray.add(new LineItem(playback, VIEW_TYPE_PLAYBACK_HEADER, sectionFirstIndex));
                                JSONArray playbackStories = userDefaulPlayback.getJSONArray("playback_steps_stories");
                                if (playbackStories.length() > 0) {
                                    for (int j = 0; j < playbackStories.length(); j++) {
                                        JSONObject storyInfo = playbackStories.getJSONObject(j);
                                        playbackArray.add(new LineItem(storyInfo, VIEW_TYPE_CONTENT, sectionFirstIndex));
                                    }
                                }
                            }
                            // Only reached when parsing finishes; on a JSONException, the rows
                            // already appended stay in playbackArray, but the adapter is not
                            // notified here.
                            mAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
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

    /**
     * One grid row: its JSON data, its view type, and the index of the heading row that starts its
     * section, as SuperSLIM expects.
     */
    private static class LineItem {
        public int type;
        public JSONObject info;
        public int sectionFirstPosition;

        public LineItem(JSONObject info, int type, int sectionFirstPosition) {
            this.type = type;
            this.info = info;
            this.sectionFirstPosition = sectionFirstPosition;
        }
    }
    /**
     * Used both to wrap the fragment root for grid setup and as the holder returned by the adapter
     * for every row; rows use only itemView.
     */
    private static class StoryViewHolder extends RecyclerView.ViewHolder {

        private final RecyclerView mRecyclerView;

        public StoryViewHolder(View view) {
            super(view);
            mRecyclerView = (RecyclerView) view.findViewById(R.id.stories_grid);
        }

        public void initViews(LayoutManager lm) {
            mRecyclerView.setLayoutManager(lm);
        }

        public void setAdapter(RecyclerView.Adapter<?> adapter) {
            mRecyclerView.setAdapter(adapter);
        }

    }
    /**
     * Inner, non-static class so it reads the fragment's playbackArray, userInfo and mainActivity
     * directly.
     */
    public class UserStoryAdapter extends RecyclerView.Adapter<StoryViewHolder> {

        @Override
        public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Header and playback-heading rows get their own layouts; every other type, including
            // content, uses the small story cell.
            if (viewType == VIEW_TYPE_HEADER) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_info, parent, false);
            } else if (viewType == VIEW_TYPE_PLAYBACK_HEADER) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.playback_header, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.story_item_small, parent, false);
            }

            return new StoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(StoryViewHolder holder, int position) {
            final LineItem item = playbackArray.get(position);
            View itemView = holder.itemView;
            // Existing params are converted to GridSLM params so the SuperSLIM layout manager can
            // read section data from each row.
            GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());

            // Every section is laid out as a grid of two columns of the dimension-defined width.
            lp.setSlm(GridSLM.ID);
            lp.setNumColumns(2);
            lp.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.grid_column_width));
            if (item.type == VIEW_TYPE_HEADER) {
                RoundedImageView imgUser = (RoundedImageView) itemView.findViewById(R.id.img_user);
                TextView txtUserName = (TextView) itemView.findViewById(R.id.txt_user_name);
                try {
                    txtUserName.setText(userInfo.getString("full_name"));
                    // When both keys are present, the "user_pic" load is started last on the same
                    // ImageView, and Picasso lets the later request replace the earlier one.
                    if (userInfo.has("image"))
                        Picasso.with(mainActivity).load(userInfo.getString("image")).into(imgUser);

                    if (userInfo.has("user_pic"))
                        Picasso.with(mainActivity).load(userInfo.getString("user_pic")).into(imgUser);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // MATCH_PARENT makes the user header span the full grid width instead of one
                // column; playback headings below do the same.
                lp.width = LayoutParams.MATCH_PARENT;
            }

            if (item.type == VIEW_TYPE_PLAYBACK_HEADER) {
                TextView txtPlaybackTitle = (TextView) itemView.findViewById(R.id.txt_playback_title);
                try {
                    String playbackTitle = item.info.getString("name");
                    txtPlaybackTitle.setText(playbackTitle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                lp.width = LayoutParams.MATCH_PARENT;
            }

            if (item.type == VIEW_TYPE_CONTENT) {
                TextView txtStoryTitle = (TextView) itemView.findViewById(R.id.txt_story_title);
                TextView txtCreatedAt = (TextView) itemView.findViewById(R.id.txt_time);
                ImageView imgStory = (ImageView) itemView.findViewById(R.id.img_story);

                JSONObject storyInfo = item.info;
                try {
                    txtStoryTitle.setText(storyInfo.getString("story_title"));
                    txtCreatedAt.setText(storyInfo.getString("created_at"));
                    String storyImageUrl = storyInfo.getString("main_photo");
                    // org.json's getString returns the text "null" for a JSON null value, so a
                    // story without a photo shows the default image.
                    if ("null".equals(storyImageUrl))
                        imgStory.setImageResource(R.drawable.default_story);
                    else
                        Picasso.with(mainActivity).load(storyImageUrl).into(imgStory);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The listener captures this row's item, so tapping opens StoryDetailFragment with
                // that story's JSON.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        StoryDetailFragment fragment = new StoryDetailFragment();
                        fragment.storyInfo = item.info;
                        mainActivity.pushFragment(fragment, true, true);
                    }
                });
            }
            // Ties the row to its section heading; for a heading row, this equals its own
            // position.
            lp.setFirstPosition(item.sectionFirstPosition);
            itemView.setLayoutParams(lp);
        }

        @Override
        public int getItemCount() {
            // Grows from 1 (the header) as the response adds rows.
            return playbackArray.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the stored row type, which RecyclerView passes to onCreateViewHolder as
            // viewType.
            return playbackArray.get(position).type;
        }
    }
}
