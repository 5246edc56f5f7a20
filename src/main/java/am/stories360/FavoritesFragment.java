package am.stories360;

import am.stories360.Managers.WebServiceManager;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's favourite places in a two-column grid, loaded each time the view is built;
 * a tap opens the place.
 */
public class FavoritesFragment extends Fragment {
    private MainActivity mainActivity;
    View viewLoader;
    PlacesAdapter placesAdapter = new PlacesAdapter();

    JSONArray placesArray = new JSONArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        mainActivity = (MainActivity) getActivity();
        mainActivity.showStatusBar();
        viewLoader = view.findViewById(R.id.viewLoader);

        ImageView btnMenu = (ImageView) view.findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showMenu();
            }
        });

        RecyclerView placesRecyclerView = (RecyclerView) view.findViewById(R.id.places_recycler);
        placesRecyclerView.setLayoutManager(new GridLayoutManager(mainActivity, 2));
        placesRecyclerView.setAdapter(placesAdapter);

        loadFavorites();
        return view;
    }

    private void loadFavorites() {
        viewLoader.setVisibility(View.VISIBLE);
        WebServiceManager.userFavorites(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                placesArray = response;
                placesAdapter.notifyDataSetChanged();
                viewLoader.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                viewLoader.setVisibility(View.INVISIBLE);
            }
        });
    }

    public class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.business_story_item_big, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            try {
                JSONObject placeInfo = placesArray.getJSONObject(i);
                viewHolder.txtStoryTitle.setText(placeInfo.getString("business_story_name"));
                viewHolder.txtTime.setText(placeInfo.getString("created_at"));
                Picasso.with(mainActivity).load(placeInfo.getString("main_photo")).into(viewHolder.imgStory);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return placesArray.length();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView txtStoryTitle;
            public TextView txtTime;
            public ImageView imgStory;

            public ViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                txtStoryTitle = (TextView) itemView.findViewById(R.id.txt_story_title);
                txtTime = (TextView) itemView.findViewById(R.id.txt_time);
                imgStory = (ImageView) itemView.findViewById(R.id.img_story);
            }

            @Override
            public void onClick(View v) {
                try {
                    PlaceDetailFragment fragment = new PlaceDetailFragment();
                    fragment.placeInfo = placesArray.getJSONObject(getAdapterPosition());
                    mainActivity.pushFragment(fragment, true, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
