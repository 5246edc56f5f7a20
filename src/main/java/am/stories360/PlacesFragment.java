/*
 * Builds the places home screen. It has a horizontal list of places near the user, a horizontal
 * list of popular places, a pager of fixed category images and a search box. onCreateView wires
 * the views and starts two independent WebServiceManager requests; as each answer arrives it swaps
 * the JSON array behind the matching adapter and notifies it. The inner adapters are non-static,
 * so they read those arrays and mainActivity directly. Taps and search results build a fragment,
 * pass it data through public fields and push it through MainActivity.pushFragment.
 */
package am.stories360;

import am.stories360.Managers.WebServiceManager;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.banner.BannerAdapter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesFragment extends Fragment {

    private MainActivity mainActivity;

    /**
     * Layout manager used only by the nearby list; the popular list is given its own.
     */
    private RecyclerView.LayoutManager mLayoutManager;

    private RecyclerView closedByRecyclerView;
    private ClosedByAdapter closedByAdapter;
    /**
     * Starts as an empty array, so the list counts 0 items until the request succeeds; on success
     * the field is replaced by the response array rather than filled in place.
     */
    private JSONArray closedByPlacesArray;

    private ViewPager categoriesPager;
    private CategoriesAdapter categoriesAdapter;

    private RecyclerView popularRecyclerView;
    private PopularAdapter popularAdapter;
    private JSONArray popularPlacesArray;

    private EditText txtSearch;

    ProgressBar closedByProgress, popularProgress;

    /**
     * Loader view shown while a search request is running; each overridden search callback hides
     * it again.
     */
    View viewLoader;

    /**
     * Eleven category drawables that CategoriesAdapter shows in order. A page's index in this
     * array becomes CategoriesFragment.selectedCategory, not the number in the drawable name.
     */
    public static int[] categoriesImages = {R.drawable.category3, R.drawable.category4, R.drawable.category7,
            R.drawable.category11, R.drawable.category12, R.drawable.category14,
            R.drawable.category58, R.drawable.category62, R.drawable.category64,
            R.drawable.category68, R.drawable.category70};

    int screenWidth;

    public PlacesFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Forces portrait orientation on the host activity each time this view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        View view = inflater.inflate(R.layout.fragment_places, container, false);

        mainActivity = (MainActivity) getActivity();
        mainActivity.showStatusBar();

        viewLoader = view.findViewById(R.id.viewLoader);

        setupNavBar(view);

        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        mLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);

        txtSearch = (EditText)view.findViewById(R.id.txt_search);
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action triggers a search; returning false for any
                // other action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    handled = true;
                }
                return handled;
            }
        });

        closedByRecyclerView = (RecyclerView)view.findViewById(R.id.closed_by_recycler);
        closedByProgress = (ProgressBar)view.findViewById(R.id.closed_by_progress);
        closedByRecyclerView.setLayoutManager(mLayoutManager);

        closedByPlacesArray = new JSONArray();
        closedByAdapter = new ClosedByAdapter();
        closedByRecyclerView.setAdapter(closedByAdapter);

        // Position comes from the activity's gpsManager; exactly 0.0 for both coordinates is
        // treated as having no fix.
        LatLng latLng = new LatLng(mainActivity.gpsManager.getLatitude(), mainActivity.gpsManager.getLongitude());

        // The fallback applies only when both values are exactly zero; a position with just one
        // zero coordinate is sent unchanged.
        if (latLng.latitude == 0.0 && latLng.longitude == 0.0)
            latLng = new LatLng(40.177432, 44.514463);//yerevan

        // The spinner is shown before the request and hidden in both the success and the failure
        // handler.
        closedByProgress.setVisibility(View.VISIBLE);
        WebServiceManager.closedByPlaces(latLng.latitude, latLng.longitude, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

                closedByProgress.setVisibility(View.INVISIBLE);

                // Replacing the reference and then calling notifyDataSetChanged makes getItemCount
                // and onBindViewHolder read the new array; item clicks index into this field too.
                closedByPlacesArray = response;

                closedByAdapter.notifyDataSetChanged();
            }

            // On failure the array keeps its previous value, which is empty on first load, so the
            // list shows no items.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                closedByProgress.setVisibility(View.INVISIBLE);
            }
        });


        popularRecyclerView = (RecyclerView)view.findViewById(R.id.popular_recycler);
        popularProgress = (ProgressBar)view.findViewById(R.id.popular_progress);
        // A second LinearLayoutManager is needed because mLayoutManager is already attached to the
        // nearby list, and a RecyclerView rejects a LayoutManager that belongs to another.
        popularRecyclerView.setLayoutManager(new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false));

        popularPlacesArray = new JSONArray();
        popularAdapter = new PopularAdapter();
        popularRecyclerView.setAdapter(popularAdapter);

        popularProgress.setVisibility(View.VISIBLE);
        // Popular places are requested without coordinates, in parallel with the nearby request;
        // either may finish first, since each touches only its own spinner, array and adapter.
        WebServiceManager.places(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

                popularProgress.setVisibility(View.INVISIBLE);

                popularPlacesArray = response;

                popularAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                popularProgress.setVisibility(View.INVISIBLE);
            }
        });

        // The page count comes from categoriesImages, so adding a drawable there adds a page.
        categoriesPager = (ViewPager)view.findViewById(R.id.categories_pager);

        categoriesAdapter = new CategoriesAdapter();
        categoriesPager.setAdapter(categoriesAdapter);

        return view;
    }

    /**
     * Configures the shared nav bar for this screen: the menu button opens the side menu through
     * mainActivity, and the image title is hidden in favour of the text label.
     */
    private void setupNavBar(View view){

        ImageView btnMenu = (ImageView) view.findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showMenu();
            }
        });

        ImageView imgNavTitle = (ImageView)view.findViewById(R.id.img_navbar);
        imgNavTitle.setVisibility(View.INVISIBLE);

        TextView lblTitle = (TextView)view.findViewById(R.id.lbl_navbar_title);
        lblTitle.setVisibility(View.VISIBLE);
        lblTitle.setText("PLACES");
    }

    private void search(){

        // Closes the soft keyboard using the window token of this fragment's root view, before the
        // request starts.
        InputMethodManager imm =(InputMethodManager)(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        viewLoader.setVisibility(View.VISIBLE);

        // The query is sent exactly as typed, with no trimming or empty check, so an empty box
        // still sends a request.
        WebServiceManager.search(txtSearch.getText().toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                viewLoader.setVisibility(View.INVISIBLE);

                // Only a non-null JSON object opens results. The search text is read from the box
                // again when the answer arrives, so it reflects any edit made while waiting.
                if (response != null) {
                    SearchFragment fragment = new SearchFragment();
                    fragment.searchResult = response;
                    fragment.searchText = txtSearch.getText().toString();
                    mainActivity.pushFragment(fragment, true, true);
                }
            }

            // Two failure overloads are overridden: the JSONObject one for error bodies that parse
            // as JSON, and the String one for bodies that do not, so the loader is hidden in both
            // cases.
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

    /**
     * Pages for the category pager. Each page shows categoriesImages[position], and a tap pushes
     * CategoriesFragment with that position as selectedCategory. For example, tapping the fourth
     * page (position 3) passes 3 while the page shows category11.
     */
    public class CategoriesAdapter extends BannerAdapter {

        @Override
        public View getView(LayoutInflater layoutInflater, final int position) {
            // Inflated with a null parent, so the root layout params declared in category_item are
            // not applied.
            View v = layoutInflater.inflate(R.layout.category_item,null);


            ImageView imgCategory = (ImageView) v.findViewById(R.id.img_category);
            imgCategory.setImageResource(categoriesImages[position]);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CategoriesFragment fragment = new CategoriesFragment();
                    fragment.selectedCategory = position;
                    mainActivity.pushFragment(fragment, true, true);
                }
            });

            return v;
        }

        @Override
        public int getCount() {
            return categoriesImages.length;
        }
    }

    /**
     * Adapter for the nearby list; it holds no data of its own and reads the fragment's
     * closedByPlacesArray on every count, bind and click.
     */
    public class ClosedByAdapter extends RecyclerView.Adapter<ClosedByAdapter.ViewHolder>{

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView txtStoryTitle;
            public TextView txtTime;
            public ImageView imgStory;

            public ViewHolder(View itemView) {
                super(itemView);

                // The holder is its own click listener, set once at creation; the clicked item is
                // found at click time from the holder's current position, not captured at bind
                // time.
                itemView.setOnClickListener(this);

                txtStoryTitle = (TextView)itemView.findViewById(R.id.txt_story_title);
                txtTime = (TextView)itemView.findViewById(R.id.txt_time);
                imgStory = (ImageView)itemView.findViewById(R.id.img_story);
            }

            @Override
            public void onClick(View v) {
                try {
                    // Indexes the current array, so after a reload the tap maps to the new data at
                    // that position; the whole place JSON is passed to PlaceDetailFragment.
                    JSONObject place = closedByPlacesArray.getJSONObject(getPosition());

                    PlaceDetailFragment fragment = new PlaceDetailFragment();
                    fragment.placeInfo = place;
                    mainActivity.pushFragment(fragment, true, true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.business_story_item, parent, false);

            ViewHolder vh = new ViewHolder(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            try {
                // Each item reads business_story_name, created_at and main_photo, and created_at
                // is shown as the raw string from the response. A missing key is only logged and
                // leaves the recycled holder showing whatever it held before.
                JSONObject placeInfo = closedByPlacesArray.getJSONObject(position);

                holder.txtStoryTitle.setText(placeInfo.getString("business_story_name"));

                holder.txtTime.setText(placeInfo.getString("created_at"));

                String storyImageUrl = placeInfo.getString("main_photo");
                Picasso.with(mainActivity).load(storyImageUrl).into(holder.imgStory);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Follows the current array, so the count is 0 until the first successful response.
            return closedByPlacesArray.length();
        }
    }

    /**
     * Same layout, keys and click behaviour as ClosedByAdapter, but backed by popularPlacesArray;
     * a change to the item keys in one adapter needs the same change in the other.
     */
    public class PopularAdapter extends RecyclerView.Adapter<PopularAdapter.ViewHolder>{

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
                    // Reads popularPlacesArray at click time, so the tap follows the data
                    // currently shown.
                    JSONObject place = popularPlacesArray.getJSONObject(getPosition());

                    PlaceDetailFragment fragment = new PlaceDetailFragment();
                    fragment.placeInfo = place;
                    mainActivity.pushFragment(fragment, true, true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.business_story_item, parent, false);

            ViewHolder vh = new ViewHolder(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            try {
                // Same keys as the nearby list; on JSONException the holder keeps the content from
                // its previous binding.
                JSONObject placeInfo = popularPlacesArray.getJSONObject(position);

                holder.txtStoryTitle.setText(placeInfo.getString("business_story_name"));

                holder.txtTime.setText(placeInfo.getString("created_at"));

                String storyImageUrl = placeInfo.getString("main_photo");
                Picasso.with(mainActivity).load(storyImageUrl).into(holder.imgStory);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Stays 0 until the popular request succeeds, since the array starts empty and failure
            // leaves it unchanged.
            return popularPlacesArray.length();
        }
    }
}
