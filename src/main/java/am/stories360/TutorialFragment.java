/*
 * Shows a full-screen, four-page image slider on a portrait screen, with a close button that pops
 * the fragment. onCreateView sizes the SliderBanner to the display's pixel width and height and
 * attaches a TutorialAdapter. It sets four indicator dots to match the adapter's four pages.
 */
package am.stories360;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import in.srain.cube.views.banner.BannerAdapter;
import in.srain.cube.views.banner.SliderBanner;

public class TutorialFragment extends Fragment {

    SliderBanner sliderBanner;
    MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        mainActivity = (MainActivity) getActivity();
        mainActivity.showStatusBar();

        // The metrics are filled from the default display, so the banner takes the whole screen
        // size in pixels, status bar area included.
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        sliderBanner = (SliderBanner)view.findViewById(R.id.slider_banner);

        // LinearLayout params are used, which assumes the banner's parent in the layout is a
        // LinearLayout.
        LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
        sliderBanner.setLayoutParams(lyp);
        sliderBanner.setAdapter(new TutorialAdapter());
        // The dot count must stay equal to TutorialAdapter.getCount(), or the indicator and pages
        // disagree.
        sliderBanner.setDotNum(4);
        ImageView btnClose = (ImageView)view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.popFragment();
            }
        });
        return view;
    }

    /**
     * Inner, non-static class so each page ImageView can be built with the fragment's mainActivity
     * as its context.
     */
    public class TutorialAdapter extends BannerAdapter
    {
        @Override
        public View getView(LayoutInflater layoutInflater, int position) {
            ImageView image = new ImageView(mainActivity);
            // Positions 0 to 3 map to slider1 to slider4; any other position returns an ImageView
            // with no image.
            switch (position) {
                case 0:
                    image.setImageResource(R.drawable.slider1);
                    break;
                case 1:
                    image.setImageResource(R.drawable.slider2);
                    break;
                case 2:
                    image.setImageResource(R.drawable.slider3);
                    break;
                case 3:
                    image.setImageResource(R.drawable.slider4);
                    break;

                default:
                    break;
            }
            return image;
        }

        @Override
        public int getCount() {
            // Fixed page count; adding a slide needs a new case above and a matching setDotNum
            // value.
            return 4;
        }
    }
}
