/*
 * Checks the managers the screens depend on, without opening any screen. It covers AppManager's
 * saved state and its array and e-mail helpers, the request paths WebServiceManager builds, the
 * places sort of CategoriesFragment, and DataManager's loading and sending of stories. app() gets
 * AppManager with the application context. forgetSingletons between calls makes the next app()
 * start from what save wrote. path reads the URI a call sets on a bare handler, with the test
 * server's base removed.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.DataManager;
import am.stories360.Managers.WebServiceManager;

/** The rules the screens rest on: AppManager's state, WebServiceManager's paths, sorting, DataManager. */
public class ManagersTest extends ScreenTestBase {

    /**
     * Passes the application, so an instance can be made even though no activity has launched.
     */
    private AppManager app() {
        return AppManager.getInstanse(RuntimeEnvironment.getApplication());
    }

    @Test
    public void appManagerKeepsItsStateAcrossLoads() throws Exception {
        app().token = "t1";
        app().userInfo = new JSONObject("{\"id\":5,\"full_name\":\"Ani\"}");
        app().allCategories = new JSONArray("[{\"name\":\"Cafes\",\"ico_map\":\"http://x/cafe.png\"}]");
        app().save();
        // The values read after this come from a freshly made AppManager rather than the one that
        // saved them.
        forgetSingletons();
        assertEquals("t1", app().token);
        assertEquals("Ani", app().userInfo.getString("full_name"));
        assertEquals("http://x/cafe.png", app().getCategoryIcon("Cafes"));
        // The icon lookup matches the category name exactly, case included, so a differently cased
        // name gives null.
        assertNull(app().getCategoryIcon("cafes"));

        // Logging out: an empty token is saved, a null user is not.
        app().token = "";
        app().userInfo = null;
        app().save();
        forgetSingletons();
        assertEquals("", app().token);
        assertEquals("Ani", app().userInfo.getString("full_name"));
    }

    @Test
    public void removeJsonObjectAtIndexKeepsTheOthersAndChecksBounds() throws Exception {
        JSONArray source = new JSONArray("[\"a\",\"b\",\"c\"]");
        // Returns a new array without index 1 and leaves the source's three items in place. The
        // indexes -1 and 3, just outside 0 to 2, must throw.
        assertEquals("[\"a\",\"c\"]", AppManager.removeJsonObjectAtIndex(source, 1).toString());
        assertEquals(3, source.length());
        for (int index : new int[]{-1, 3}) {
            try {
                AppManager.removeJsonObjectAtIndex(source, index);
                fail("index " + index);
            } catch (IndexOutOfBoundsException expected) {
            }
        }
    }

    @Test
    public void isValidEmail() {
        assertTrue(AppManager.isValidEmail("ani@mail.example"));
        assertFalse(AppManager.isValidEmail("ani@"));
        // null input gives false rather than an exception.
        assertFalse(AppManager.isValidEmail(null));
    }

    private String path(java.util.function.Consumer<JsonHttpResponseHandler> call) {
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler();
        call.accept(handler);
        // Strips the test server's base so only the path is compared; a URL to another host stays
        // whole.
        return handler.getRequestURI().toString().replace("http://stories-api.example/", "");
    }

    @Test
    public void webServicePathsCarryTheTokenOnlyWhenSignedIn() {
        // With an empty token, most paths end without a token segment, but the favourites path
        // still ends in token/ with nothing after it.
        app().token = "";
        assertEquals("get/story/sortby/date/limit/20/10", path(h -> WebServiceManager.stories(20, 10, h)));
        assertEquals("get/user_story/id/3", path(h -> WebServiceManager.storyDetails(3, h)));
        assertEquals("get/business_story/id/101", path(h -> WebServiceManager.placeDetails(101, h)));
        assertEquals("get/user/all/favs/token/", path(WebServiceManager::userFavorites));

        app().token = "abc";
        assertEquals("get/story/sortby/date/limit/20/10/token/abc", path(h -> WebServiceManager.stories(20, 10, h)));
        assertEquals("get/user_story/id/3/token/abc", path(h -> WebServiceManager.storyDetails(3, h)));
        assertEquals("get/business_story/id/101/token/abc", path(h -> WebServiceManager.placeDetails(101, h)));
        assertEquals("add/story/to/likes/id/7/token/abc", path(h -> WebServiceManager.likeStory("7", h)));
        // search turns the space into an underscore, and nearestTour writes the coordinates as
        // given.
        assertEquals("search/text/opera_house", path(h -> WebServiceManager.search("opera house", h)));
        assertEquals("get/nearest/tour/lat/40.18/long/44.51", path(h -> WebServiceManager.nearestTour(40.18, 44.51, h)));
        // The routing request goes to another host, so the full URL is compared; the space in the
        // mode is percent-encoded.
        assertEquals("http://maps.googleapis.com/maps/api/directions/json?origin=40.1,44.5&destination=40.2,44.6"
                        + "&avoid=highways&mode=driving%20walking",
                path(h -> WebServiceManager.rounting(new com.google.android.gms.maps.model.LatLng(40.1, 44.5),
                        new com.google.android.gms.maps.model.LatLng(40.2, 44.6), h)));
    }

    @Test
    public void categoriesSortPlacesByIdHighestFirst() throws Exception {
        CategoriesFragment fragment = new CategoriesFragment();
        fragment.placesArray = new JSONArray("[{\"business_story_id\":3},{\"business_story_id\":10},{\"business_story_id\":7}]");
        // sort reorders the given array in place by business_story_id, highest first, so 3, 10, 7
        // becomes 10, 7, 3.
        fragment.sort(fragment.placesArray);
        assertEquals(10, fragment.placesArray.getJSONObject(0).getInt("business_story_id"));
        assertEquals(7, fragment.placesArray.getJSONObject(1).getInt("business_story_id"));
        assertEquals(3, fragment.placesArray.getJSONObject(2).getInt("business_story_id"));
    }

    @Test
    public void dataManagerLoadsStoriesAndSendsStories() throws Exception {
        // AppManager is created before DataManager is fetched.
        app();
        DataManager data = DataManager.getInstanse(RuntimeEnvironment.getApplication());
        final int[] status = new int[1];
        final byte[][] body = new byte[1][];
        // Records the status from either success or failure. status starts at 0, which no HTTP
        // answer uses, so a non-zero value marks that an answer has arrived.
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                status[0] = statusCode;
                body[0] = responseBody;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                status[0] = statusCode;
            }
        };
        // With the arguments 0 and 5, the body must parse as a JSON array of exactly five stories.
        data.loadStories(handler, 0, 5);
        waitUntil("stories", () -> status[0] != 0);
        assertEquals(200, status[0]);
        assertEquals(5, new JSONArray(new String(body[0], "UTF-8")).length());
        // An expired token turns the same load into a status of 400 or more; afterwards the token
        // is cleared.
        app().token = "expired";
        status[0] = 0;
        data.loadStories(handler, 0, 5);
        waitUntil("the refusal", () -> status[0] != 0);
        assertTrue(status[0] >= 400);
        app().token = "";

        signIn("Dana Data");
        // reloadStories is reset first, so its turning true marks the end of addEditStory's
        // request.
        app().reloadStories = false;
        // An object without story_id is sent as a new story; the later one that carries story_id
        // edits that story instead.
        data.addEditStory(new JSONObject().put("story_title", "Sent by DataManager").put("story_description", "d")
                .put("point_number", 203).put("ath", 1.5).put("atv", -2));
        waitUntil("story added", () -> app().reloadStories);
        // The story just added must be the newest in the feed.
        JSONObject added = latestStory();
        assertEquals("Sent by DataManager", added.getString("story_title"));

        app().reloadStories = false;
        data.addEditStory(new JSONObject().put("story_id", added.getString("story_id"))
                .put("story_title", "Edited by DataManager").put("story_description", "d"));
        waitUntil("story edited", () -> app().reloadStories);
        assertEquals("Edited by DataManager", latestStory().getString("story_title"));
    }

    /**
     * Reads the feed's first story with a limit of 1, which is the newest because the feed path
     * sorts by date.
     */
    private JSONObject latestStory() {
        final JSONObject[] first = new JSONObject[1];
        WebServiceManager.stories(0, 1, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                first[0] = response.optJSONObject(0);
            }
        });
        waitUntil("feed", () -> first[0] != null);
        return first[0];
    }
}
