/*
 * Shows a list of search hits for stories and places. The list starts from a result object that is
 * handed in before the view is built, and the user can search again from the text box.
 * onCreateView reads the storys_result array into searchArray, and both the adapter's row count
 * and the row-click handler index that array by position. The keyboard's search action calls
 * search, which posts the text through WebServiceManager and, on success, swaps searchArray and
 * tells the adapter to redraw. Tapping a row opens a story or a place detail screen, chosen by the
 * row's type field.
 */
package am.stories360;

import am.stories360.Managers.WebServiceManager;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    /**
     * Must be set before onCreateView runs, because that method reads its storys_result array into
     * searchArray to form the first list shown.
     */
    JSONObject searchResult;
    /**
     * Text put in the search box when the view is created; later searches read the box itself, not
     * this field.
     */
    String searchText;
    MainActivity mainActivity;
    View viewLoader;
    private EditText txtSearch;
    private ListView searchList;
    /**
     * Source for every row; it starts empty, so getCount returns 0 until a result is read.
     */
    JSONArray searchArray = new JSONArray();
    SearchAdapter searchAdapter = new SearchAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        mainActivity = (MainActivity) getActivity();
        mainActivity.showStatusBar();
        viewLoader = view.findViewById(R.id.viewLoader);
        setupNavBar(view);

        txtSearch = (EditText) view.findViewById(R.id.txt_search);
        txtSearch.setText(searchText);

        try {
            // If the key is missing, the JSONException is only printed and searchArray keeps its
            // earlier value, which is empty on first creation.
            searchArray = searchResult.getJSONArray("storys_result");

        } catch (JSONException e) {
            e.printStackTrace();
        }


        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only for the search key, so other editor actions still get their
                // default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    handled = true;
                }
                return handled;
            }
        });


        searchList = (ListView) view.findViewById(R.id.search_list);
        searchList.setAdapter(searchAdapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position indexes searchArray directly, the same array the adapter draws
                    // from, since getItem returns null. A type of user opens the story screen, and
                    // any other type opens the place screen. A missing type key throws, and then
                    // nothing opens.
                    JSONObject info = searchArray.getJSONObject(position);
                    if (info.getString("type").contentEquals("user")) {
                        StoryDetailFragment fragment = new StoryDetailFragment();
                        fragment.storyInfo = info;
                        mainActivity.pushFragment(fragment, true, true);
                    }
                    else {
                        PlaceDetailFragment fragment = new PlaceDetailFragment();
                        fragment.placeInfo = info;
                        mainActivity.pushFragment(fragment, true, true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * Shows the back arrow, which pops this fragment through MainActivity, and sets the bar title.
     */
    private void setupNavBar(View view) {
        ImageView btnBack = (ImageView) view.findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.popFragment();
            }
        });

        TextView lblTitle = (TextView) view.findViewById(R.id.lbl_navbar_title);
        lblTitle.setVisibility(View.VISIBLE);
        lblTitle.setText("SEARCH RESULT");
    }

    /*
    * Search Story/Business by the entered text
    * */

    private void search() {
        // Hides the keyboard using this fragment's root view window token before showing the
        // loader, so it relies on the view still existing.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        viewLoader.setVisibility(View.VISIBLE);

        // The loader is hidden again in onSuccess and in both onFailure overloads, so it clears
        // whether the failure arrives with a JSON body or a plain text one.
        WebServiceManager.search(txtSearch.getText().toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                viewLoader.setVisibility(View.INVISIBLE);
                if (response != null) {

                    try {
                        // The array is replaced before notifying the adapter, so the list redraws
                        // with the new length. A null response or a missing key leaves the old
                        // results in place. Kept as searchResult too, so back from a row shows it.
                        searchArray = response.getJSONArray("storys_result");
                        searchResult = response;
                        searchAdapter.notifyDataSetChanged();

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

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                viewLoader.setVisibility(View.INVISIBLE);
            }
        });
    }


    /**
     * Builds each row from searchArray; the view fields below hold only the widgets of the row
     * built most recently.
     */
    private class SearchAdapter extends BaseAdapter {
        RoundedImageView imgLogo;
        TextView txtBusinessName;
        TextView txtAddress;
        TextView txtPhone;
        TextView txtWebsite;

        @Override
        public int getCount() {
            // Read live, so replacing searchArray and then calling notifyDataSetChanged changes
            // the row count.
            return searchArray.length();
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
            LayoutInflater mInflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, so a field hidden in one row never stays
            // hidden in another.
            View v = mInflater.inflate(R.layout.search_item, null);

            try {
                JSONObject info = searchArray.getJSONObject(position);
                imgLogo = (RoundedImageView)v.findViewById(R.id.img_logo);
                txtBusinessName = (TextView)v.findViewById(R.id.txt_business_name);
                txtAddress = (TextView)v.findViewById(R.id.txt_address);
                txtPhone = (TextView)v.findViewById(R.id.txt_phone);
                txtWebsite = (TextView)v.findViewById(R.id.txt_website);

                // story_title is checked second, so it wins when both keys are present; with
                // neither key, the name keeps whatever the layout sets.
                if (info.has("point_name_en")) {
                    txtBusinessName.setText(info.getString("point_name_en"));
                }
                if (info.has("story_title")) {
                    txtBusinessName.setText(info.getString("story_title"));
                }

                // Rows of type user load main_photo and every other type loads logo. A missing key
                // throws here and skips all the remaining fields of this row.
                if (info.getString("type").contentEquals("user")) {
                    Picasso.with(mainActivity).load(info.getString("main_photo")).into(imgLogo);

                }
                else {
                    Picasso.with(mainActivity).load(info.getString("logo")).into(imgLogo);
                }

                // Compares with the text null, which is what getString returns for a JSON null,
                // and hides the field in that case; the phone and website checks below follow the
                // same rule.
                if (!info.getString("address").contentEquals("null")) {
                    txtAddress.setText(info.getString("address"));
                }
                else {
                    txtAddress.setVisibility(View.GONE);
                }
                if (!info.getString("phone").contentEquals("null")) {
                    txtPhone.setText(info.getString("phone"));
                }
                else {
                    txtPhone.setVisibility(View.GONE);
                }
                if (!info.getString("website").contentEquals("null")) {
                    txtWebsite.setText(info.getString("website"));
                }
                else {
                    txtWebsite.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returned even after a JSONException, so a bad entry still appears as a partly filled
            // row.
            return v;
        }
    }
}
