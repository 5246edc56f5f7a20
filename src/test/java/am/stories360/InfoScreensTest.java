/*
 * Opens the app's information screens and checks what each shows. These are the about page's HTML,
 * the shop page and its loader, the tutorial's four slides and the bundled terms page. Except for
 * about, each test then returns to the feed with a back or close button. fromMenu launches the
 * activity itself and clicks the menu row directly. back clicks the given button and then expects
 * the feed to be the current screen.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;

import in.srain.cube.views.banner.BannerAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class InfoScreensTest extends ScreenTestBase {

    private <T extends Fragment> T fromMenu(int row, Class<T> type) {
        launch();
        activity.showMenu();
        activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(row).performClick();
        return screen(type);
    }

    private void back(Fragment fragment, int button) {
        click(fragment, button);
        screen(MainFragment.class);
    }

    @Test
    public void aboutShowsItsPage() {
        AboutFragment about = fromMenu(R.id.btn_about, AboutFragment.class);
        // The shadow records what was last loaded into the WebView.
        ShadowWebView web = shadowOf((WebView) about.getView().findViewById(R.id.webview));
        // A data: URL ends at the first '#' (API 29+), so loadData must not carry one.
        String page = web.getLastLoadData() != null ? web.getLastLoadData().data.split("#")[0]
                : web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("We want you here."));
        assertTrue(page.contains("youtube.com/embed/EoA5PP8NXFM"));
    }

    @Test
    public void buyCardboardLoadsTheShopAndHidesTheLoader() {
        BuyCardboardFragment shop = fromMenu(R.id.btn_cardboard, BuyCardboardFragment.class);
        WebView webView = (WebView) shop.getView().findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The first load must be the shop's embed page.
        assertTrue(url.startsWith("http://www.knoxlabs.com/embed/"));
        // The loader stays up until the WebViewClient is told the page has finished.
        assertTrue(shown(shop.viewLoader));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertFalse(shown(shop.viewLoader));
        // The client claims the link by returning true and loads it in the same WebView, which the
        // next line checks.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.knoxlabs.com/cart"));
        assertEquals("http://www.knoxlabs.com/cart", shadowOf(webView).getLastLoadedUrl());
        back(shop, R.id.btn_back);
    }

    @Test
    public void tutorialHasFourSlides() {
        TutorialFragment tutorial = fromMenu(R.id.btn_help, TutorialFragment.class);
        BannerAdapter slides = (BannerAdapter) ((ViewPager) tutorial.getView().findViewById(R.id.slider_pager)).getAdapter();
        // Four slides, each checked against the drawable its ImageView was made from, in order.
        assertEquals(4, slides.getCount());
        int[] images = {R.drawable.slider1, R.drawable.slider2, R.drawable.slider3, R.drawable.slider4};
        for (int i = 0; i < 4; i++) {
            ImageView slide = (ImageView) slides.getView(activity.getLayoutInflater(), i);
            assertEquals(images[i], shadowOf(slide.getDrawable()).getCreatedFromResId());
        }
        back(tutorial, R.id.btn_close);
    }

    @Test
    public void termsShowTheBundledPageAndBackPops() throws Exception {
        launch();
        screen(MainFragment.class);
        activity.pushFragment(new TermsFragment(), true, true);
        TermsFragment terms = screen(TermsFragment.class);
        WebView webView = (WebView) terms.getView().findViewById(R.id.webView);
        assertEquals("file:///android_asset/terms.html", shadowOf(webView).getLastLoadedUrl());
        // Opening the asset shows that terms.html is bundled, since a missing asset would throw;
        // close releases the stream.
        activity.getAssets().open("terms.html").close();
        back(terms, R.id.btn_back);
    }
}
