/*
 * Supplies the Google Maps info window for place markers. Each marker's snippet is expected to
 * hold a place as a JSON string, and getInfoWindow parses it into a freshly inflated
 * place_info_window view with title, logo, address, phone and website. Because getInfoWindow
 * returns a view, the map uses it as the whole window and does not consult getInfoContents.
 */
package am.stories360;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{

    /**
     * Activity used both for its layout inflater and as Picasso's context.
     */
    Activity mActivity;

    public PlaceInfoWindowAdapter(Activity activity){

        mActivity = activity;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        View mView = mActivity.getLayoutInflater().inflate(R.layout.place_info_window, null);

        TextView txtTitle = (TextView)mView.findViewById(R.id.txt_title);
        RoundedImageView imgLogo = (RoundedImageView)mView.findViewById(R.id.img_logo);
        TextView txtAddress = (TextView)mView.findViewById(R.id.txt_address);
        TextView txtPhone = (TextView)mView.findViewById(R.id.txt_phone);
        TextView txtWebsite = (TextView)mView.findViewById(R.id.txt_website);

        String placeInfoString = marker.getSnippet();

        try {
            JSONObject placeInfo = new JSONObject(placeInfoString);

            txtTitle.setText(placeInfo.getString("business_story_name"));

            Picasso.with(mActivity).load(placeInfo.getString("business_logo")).into(imgLogo);

            // getString reads a JSON null back as the text "null", so that value hides the row
            // with GONE instead of printing it; the phone and website rows below follow the same
            // rule.
            if (!placeInfo.getString("business_address").contentEquals("null")) {
                txtAddress.setText(placeInfo.getString("business_address"));
            } else {
                txtAddress.setVisibility(View.GONE);
            }

            if (!placeInfo.getString("business_phone").contentEquals("null")) {
                txtPhone.setText(placeInfo.getString("business_phone"));
            } else {
                txtPhone.setVisibility(View.GONE);
            }

            if (!placeInfo.getString("website").contentEquals("null")) {
                txtWebsite.setText(placeInfo.getString("website"));
            } else {
                txtWebsite.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // A malformed snippet or missing key is only logged; the view is still returned with
            // whatever fields were filled before the failure.
            e.printStackTrace();
        }

        return mView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
