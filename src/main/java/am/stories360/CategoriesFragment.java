/*
 * Lists the places of one category in a two-column grid, and lets the user switch category from a
 * drop-down list under the navigation-bar title. Categories come from AppManager's shared
 * allCategories array, indexed by selectedCategory. Choosing one, at start or from the list, calls
 * loadPlaces, which fetches that category's places through WebServiceManager, sorts them and
 * refreshes the grid. placesArray is the shared state that the grid adapter reads for its count,
 * its binding and its clicks. Tapping a place pushes a PlaceDetailFragment carrying that place's
 * JSON.
 */
package am.stories360;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.WebServiceManager;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends Fragment {
    private MainActivity mainActivity;
    ListView categoriesList;
    TextView lblTitle;
    View viewLoader;
    RecyclerView placesRecyclerView;
    PlacesAdapter placesAdapter;

    /**
     * Starts empty, so the grid shows no cells until the first response replaces it.
     */
    JSONArray placesArray = new JSONArray();

    /**
     * Index into AppManager's allCategories; it is public so a caller can pick the opening
     * category before onCreateView reads it.
     */
    public int selectedCategory = 0;
    public boolean fromMenu = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        mainActivity = (MainActivity)getActivity();
        mainActivity.showStatusBar();
        viewLoader = view.findViewById(R.id.viewLoader);
        setupNavBar(view);
        // Tapping the title shows or hides the category list.
        lblTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoriesList.getVisibility() == View.GONE) {
                    categoriesList.setVisibility(View.VISIBLE);
                } else {
                    categoriesList.setVisibility(View.GONE);
                }
            }
        });

        categoriesList = (ListView)view.findViewById(R.id.list_categories);
        categoriesList.setAdapter(new CategoryAdapter());
        categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The row position is used directly as the allCategories index, so the list
                    // rows must stay in that array's order.
                    selectedCategory = position;
                    JSONObject category = AppManager.getInstanse().allCategories.getJSONObject(selectedCategory);
                    lblTitle.setText(category.getString("name").toUpperCase());
                    categoriesList.setVisibility(View.GONE);

                    // The places request is keyed on the category name, not on its index.
                    loadPlaces(category.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        placesRecyclerView = (RecyclerView) view.findViewById(R.id.places_recycler);
        GridLayoutManager layoutManager = new GridLayoutManager(mainActivity, 2);
        placesRecyclerView.setLayoutManager(layoutManager);

        placesAdapter = new PlacesAdapter();
        placesRecyclerView.setAdapter(placesAdapter);

        // Loads the category at selectedCategory, which is 0 unless a caller set it; a
        // JSONException, for example from an empty allCategories, leaves the title blank and the
        // grid empty.
        try {
            JSONObject category = AppManager.getInstanse().allCategories.getJSONObject(selectedCategory);
            lblTitle.setText(category.getString("name").toUpperCase());
            loadPlaces(category.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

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
        btnLogo.setVisibility(View.INVISIBLE);

        lblTitle = (TextView)view.findViewById(R.id.lbl_navbar_title);
        lblTitle.setVisibility(View.VISIBLE);
        lblTitle.setText("");
        // The arrow drawable on the right, with 8 px of padding, marks the title as a drop-down.
        lblTitle.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.arrow_down,0);
        lblTitle.setCompoundDrawablePadding(8);
    }

    private void loadPlaces(String categoryName) {
        // The loader stays visible until one of the three callbacks below runs.
        viewLoader.setVisibility(View.VISIBLE);
        WebServiceManager.categoryPlaces(categoryName, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

                // The response replaces the old list as a whole, and sort then swaps placesArray
                // for a new, ordered array before the grid is told to redraw.
                placesArray = response;
                sort(placesArray);
                placesAdapter.notifyDataSetChanged();
                viewLoader.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                viewLoader.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                viewLoader.setVisibility(View.INVISIBLE);
            }
        });
    }

    // sorts places by business_story_id, highest first
    public void sort(JSONArray jsonArr) {
        // The objects are copied into a List so that Collections.sort can order them, and a
        // JSONArray is then rebuilt from it. The comparator compares b to a, so ids 3, 9 and 5
        // come out as 9, 5, 3.
        try {
            JSONArray sortedJsonArray = new JSONArray();

            List<JSONObject> jsonList = new ArrayList<JSONObject>();
            for (int i = 0; i < jsonArr.length(); i++) {
                jsonList.add(jsonArr.getJSONObject(i));
            }

            Collections.sort(jsonList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    Integer valA = null;
                    Integer valB = null;

                    try {
                        // The values are cast to Integer, so business_story_id has to arrive as a
                        // JSON integer.
                        valA = (Integer) a.get("business_story_id");
                        valB = (Integer) b.get("business_story_id");
                    } catch (JSONException e) {
                    }

                    return valB.compareTo(valA);
                }
            });

            for (int i = 0; i < placesArray.length(); i++) {
                sortedJsonArray.put(jsonList.get(i));
            }
            // The sorted array is stored in placesArray rather than returned.
            placesArray = sortedJsonArray;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid adapter with no data of its own: every call reads placesArray, so notifyDataSetChanged
     * has to follow any replacement of that field.
     */
    public class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.ViewHolder>{

        @Override
        public PlacesAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.business_story_item_big, viewGroup, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            try {

                // Each cell shows the name, the creation time and the main photo; Picasso fetches
                // the photo asynchronously into the cell's image view.
                JSONObject placeInfo = placesArray.getJSONObject(i);
                viewHolder.txtStoryTitle.setText(placeInfo.getString("business_story_name"));
                viewHolder.txtTime.setText(placeInfo.getString("created_at"));

                String storyImageUrl = placeInfo.getString("main_photo");
                Picasso.with(mainActivity).load(storyImageUrl).into(viewHolder.imgStory);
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

                txtStoryTitle = (TextView)itemView.findViewById(R.id.txt_story_title);
                txtTime = (TextView)itemView.findViewById(R.id.txt_time);
                imgStory = (ImageView)itemView.findViewById(R.id.img_story);
            }

            @Override
            public void onClick(View v) {
                try {
                    // getPosition gives this holder's current adapter position, so the tap opens
                    // the place that the cell shows now.
                    JSONObject place = placesArray.getJSONObject(getPosition());
                    PlaceDetailFragment fragment = new PlaceDetailFragment();
                    // The detail fragment receives the place's JSON object through its field
                    // before it is pushed.
                    fragment.placeInfo = place;
                    mainActivity.pushFragment(fragment, true, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drop-down rows match allCategories one to one, and each row shows the category's name and
     * its icon from ico_url.
     */
    public class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return AppManager.getInstanse().allCategories.length();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = getActivity().getLayoutInflater().inflate(R.layout.category_list_item, null);
            TextView txtName = (TextView)view.findViewById(R.id.txt_category_name);
            RoundedImageView imgCategory = (RoundedImageView)view.findViewById(R.id.img_category);

            try {
                JSONObject category = AppManager.getInstanse().allCategories.getJSONObject(position);
                txtName.setText(category.getString("name"));
                Picasso.with(mainActivity).load(category.getString("ico_url")).into(imgCategory);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }
    }
}
