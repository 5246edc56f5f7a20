/*
 * Tests the place detail screen, reached either from a category list or by pushing it with only an
 * id in placeInfo. open() builds that one-key JSON, pushes the screen, and waits until it is
 * current and its loader is hidden. loaded() and back() read the current screen into the place
 * field after each navigation. The tests cover the shown fields and website link, the favourite
 * toggle, which videos the slider embeds, the prompts while signed out, and the screens that take
 * the place along.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import in.srain.cube.views.banner.BannerAdapter;

import org.json.JSONObject;
import org.junit.Test;

import am.stories360.Managers.AppManager;

public class PlaceDetailFragmentTest extends ScreenTestBase {

    private PlaceDetailFragment place;

    /** Opens the place as the lists hand it on, by its id, and waits for its details. */
    private void open(String idKey, int id) throws Exception {
        PlaceDetailFragment fragment = new PlaceDetailFragment();
        // idKey is either business_story_id or story_id, the two keys these tests open a place by.
        fragment.placeInfo = new JSONObject().put(idKey, id);
        activity.pushFragment(fragment, true, false);
        // Waiting for this exact instance keeps an earlier detail screen from being taken for the
        // new one when the same place is reopened.
        waitUntil("the place", () -> screen() == fragment);
        loaded();
    }

    private void loaded() {
        place = screen(PlaceDetailFragment.class);
        waitUntil("details", () -> !shown(place.viewLoader));
    }

    private void back() {
        activity.popFragment();
        loaded();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static int image(ImageView view) {
        // Drawables are compared by the resource id they were created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aCategoryRowShowsTheBusinessWhoseWebsiteOpens() throws Exception {
        launch();
        waitUntil("categories", () -> AppManager.getInstanse().allCategories != null);
        activity.showMenu();
        click(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame), R.id.btn_categories);
        CategoriesFragment restaurants = screen(CategoriesFragment.class);
        // Position 1, the second row of the category's list, is waited for and then tapped.
        waitUntil("places", () -> restaurants.placesRecyclerView.findViewHolderForAdapterPosition(1) != null);
        restaurants.placesRecyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        loaded();
        assertEquals("Old Yerevan Tavern", text(place.txtBusinessName));
        assertEquals("10 Pushkin Street", text(place.txtAddress));
        assertEquals("+374 10 561 354", text(place.txtPhone));
        assertEquals("Old Yerevan Tavern", text(place.txtStoryTitle));
        assertEquals("Armenian dishes cooked over an open fire, with live duduk music on weekends.", text(place.txtDescription));
        // The comment count shown equals the length of the comments array in the loaded place.
        assertEquals(String.valueOf(place.placeInfo.getJSONArray("comments").length()), text(place.txtComments));
        // The slider holds two slides for this place.
        assertEquals(2, ((ViewPager) place.sliderBanner.findViewById(R.id.slider_pager)).getAdapter().getCount());

        assertEquals("old-yerevan-tavern.example", text(place.txtWebsite));
        place.txtWebsite.performClick();
        assertEquals("http://old-yerevan-tavern.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aSignedInUserTurnsTheFavouriteOnAndOff() throws Exception {
        launch();
        signIn("Fav Keeper");
        open("business_story_id", 110);
        assertEquals(R.drawable.btn_fav, image(place.btnFav));
        place.btnFav.performClick();
        waitUntil("favourite on", () -> image(place.btnFav) == R.drawable.btn_fav_sel);
        // Reopening the same place shows the favourite still on, so the change outlives the
        // screen.
        open("business_story_id", 110);
        assertEquals(R.drawable.btn_fav_sel, image(place.btnFav));
        place.btnFav.performClick();
        waitUntil("favourite off", () -> image(place.btnFav) == R.drawable.btn_fav);
    }

    /** The slider leaves out a video from neither video site, and finds YouTube's id wherever the link has it. */
    @Test
    public void theSliderShowsOnlyVideosItCanEmbedAndAnErrorPageEndsTheLoad() throws Exception {
        launch();
        open("business_story_id", 110);
        // The loaded details are reused as the body given to everyAnswerIs, with only the media's
        // video_url changed each time.
        JSONObject details = place.placeInfo, media = details.getJSONObject("media");
        int pictures = media.getJSONArray("pictures").length();
        // A link to a plain file adds no slide, so the count stays at the number of pictures.
        everyAnswerIs(200, details.put("media", media.put("video_url", "https://videos.example/tour.mp4")).toString());
        open("business_story_id", 110);
        assertEquals(pictures, slides().getCount());

        // In this YouTube link the v parameter follows another parameter, yet its id reaches the
        // embed URL and adds one slide.
        everyAnswerIs(200, details.put("media", media.put("video_url", "https://www.youtube.com/watch?feature=share&v=tavern360")).toString());
        open("business_story_id", 110);
        assertEquals(pictures + 1, slides().getCount());
        // Pictures come first, so with n pictures at indexes 0 to n-1 the video slide sits at
        // index n.
        WebView video = slides().getView(LayoutInflater.from(activity), pictures).findViewById(R.id.media_webview);
        assertTrue(shadowOf(video).getLastLoadData().data.contains("youtube.com/embed/tavern360"));

        everyAnswerIs(500, "<html><body>Internal Server Error</body></html>");
        // With an error page answer, this open must still return, because open waits for the
        // loader to hide.
        open("business_story_id", 110);
    }

    private BannerAdapter slides() {
        return (BannerAdapter) ((ViewPager) place.sliderBanner.findViewById(R.id.slider_pager)).getAdapter();
    }

    @Test
    public void signedOutAPlaceByStoryIdHidesEmptyFieldsAndAsksForSignIn() throws Exception {
        launch();
        open("story_id", 106);
        // Opened by story_id, the place shows its address and hides the empty phone and website
        // rows.
        assertEquals("10 Tamanyan Street", text(place.txtAddress));
        assertFalse(shown(place.txtPhone) || shown(place.txtWebsite));
        // Signed out, both the favourite button and the comment icon push the login screen. back()
        // pops it and reloads the detail in between.
        place.btnFav.performClick();
        pushed(LoginFragment.class);
        back();
        place.imgComment.performClick();
        pushed(LoginFragment.class);
    }

    @Test
    public void commentsDirectionsAnd360OpenWithThePlace() throws Exception {
        launch();
        signIn("Place Visitor");
        open("business_story_id", 109);
        // placeInfo is read again after each back(), so each pushed screen is checked against the
        // very object the detail holds at that moment.
        JSONObject details = place.placeInfo;
        place.imgComment.performClick();
        assertSame(details, pushed(CommentsFragment.class).storyInfo);
        back();
        details = place.placeInfo;
        place.getView().findViewById(R.id.btn_right).performClick();
        assertSame(details, pushed(MapDirectionFragment.class).placeInfo);
        back();
        details = place.placeInfo;
        place.btn360.performClick();
        PanoramaFragment pano = screen(PanoramaFragment.class);
        assertSame(details, pano.storyInfo);
        // The panorama opened with the place loads that place's tour and its nearby places.
        waitUntil("its tour", () -> text(pano.txtPanoTitle).equals("Opera Square") && pano.placesArray.length() > 0);
    }
}
