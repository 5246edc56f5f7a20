/*
 * Static wrappers that turn each server operation into a request path or URL and pass it to
 * RestClient along with the caller's handler. Most calls use get with null parameters, while the
 * eight post calls (login, Facebook and plain registration, password reset, story add and edit,
 * comment add and profile edit) carry the caller's RequestParams. Calls tied to a session append
 * the AppManager token as the last path segment, so AppManager must exist before any of them runs.
 * loadKML and rounting pass a complete URL to the two-argument get instead of a relative path.
 */
package am.stories360.Managers;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class WebServiceManager {

	public static void loadKML(String url, AsyncHttpResponseHandler responseHandler) {
		RestClient.get(url, responseHandler);
	}

	public static void allCategories(JsonHttpResponseHandler responseHandler) {
		String method = "get/all/categories/";
		RestClient.get(method, null, responseHandler);
	}

	public static void stories(int offset, int limit, JsonHttpResponseHandler responseHandler) {
		// Offset 20 and limit 10 give get/story/sortby/date/limit/20/10; when a token exists,
		// /token/ and the token are added to the end.
		String method = "get/story/sortby/date/limit/" + offset + "/" + limit;
		if (AppManager.getInstanse().token.length() > 0) {
			method = "get/story/sortby/date/limit/" + offset + "/" + limit + "/token/" + AppManager.getInstanse().token;
		}
		RestClient.get(method, null, responseHandler);
	}

	public static void storyDetails(int storyId, JsonHttpResponseHandler responseHandler) {
		String method = "get/user_story/id/" + storyId;
		// As in stories, the token segment is added only when there is a session, so the request
		// is still sent without one.
		if (AppManager.getInstanse().token.length() > 0) {
			method = "get/user_story/id/" + storyId + "/token/" + AppManager.getInstanse().token;
		}
		RestClient.get(method, null, responseHandler);
	}

	public static void userStories(int userId, JsonHttpResponseHandler responseHandler) {
		RestClient.get("get/user/info/id/" + userId, null, responseHandler);
	}

	public static void userFavorites(JsonHttpResponseHandler responseHandler) {
		// Unlike stories, this appends the token every time, so an empty token leaves the path
		// ending in token/.
		RestClient.get("get/user/all/favs/token/" + AppManager.getInstanse().token, null, responseHandler);
	}

	public static void tourInfo(int pointNumber, JsonHttpResponseHandler responseHandler) {
		RestClient.get("get/tour/point_number/" + pointNumber, null, responseHandler);
	}

	// ------------------------------- SIGN IN/OUT
	// -------------------------------------

	public static void login(RequestParams params, JsonHttpResponseHandler responseHandler) {
		String method = "login/";
		RestClient.post(method, params, responseHandler);
	}

	public static void loginWithFB(RequestParams params, JsonHttpResponseHandler responseHandler) {

		String method = "register/facebook/user/";
		RestClient.post(method, params, responseHandler);
	}

	public static void signUp(RequestParams params, JsonHttpResponseHandler responseHandler) {
		String method = "register/user/";
		RestClient.post(method, params, responseHandler);
	}

	public static void forgotPass(RequestParams params, JsonHttpResponseHandler responseHandler) {
		String method = "forgot/password/";
		RestClient.post(method, params, responseHandler);
	}

	// ------------------------------- VOTE -------------------------------------
	public static void likeStory(String storyId, JsonHttpResponseHandler responseHandler) {
		// The id string goes into the path as given; like and unlike differ only in their first
		// path segment.
		RestClient.get("add/story/to/likes/id/" + storyId + "/token/" + AppManager.getInstanse().token, null, responseHandler);
	}

	public static void unlikeStory(String storyId, JsonHttpResponseHandler responseHandler) {
		RestClient.get("remove/story/to/likes/id/" + storyId + "/token/" + AppManager.getInstanse().token, null, responseHandler);
	}

	// ------------------------------------ PLACES ---------------------//

	public static void nearestTour(double lat, double lont, JsonHttpResponseHandler responseHandler) {
		// Doubles print in Java's decimal form, so lat 40.18 and long 44.51 give
		// get/nearest/tour/lat/40.18/long/44.51.
		RestClient.get("get/nearest/tour/lat/" + lat + "/long/" + lont, null, responseHandler);
	}

	public static void closedByPlaces(double lat, double lont, JsonHttpResponseHandler responseHandler) {
		RestClient.get("get/all/business/near/to/" + lat + "/" + lont, null, responseHandler);
	}

	public static void places(JsonHttpResponseHandler responseHandler) {
		String method = "get/all/business/by/fav/desc";
		RestClient.get(method, null, responseHandler);
	}
 
	public static void categoryPlaces(String categoryName, JsonHttpResponseHandler responseHandler) {
		// categoryName goes into the path exactly as given, with no encoding.
		RestClient.get("t2/get/business/by_category_name/" + categoryName, null, responseHandler);
	}

	public static void placeDetails(int placeId, JsonHttpResponseHandler responseHandler) {
		String method = "get/business_story/id/" + placeId;
		if (AppManager.getInstanse().token.length() > 0) {
			method = "get/business_story/id/" + placeId + "/token/" + AppManager.getInstanse().token;
		}
		RestClient.get(method, null, responseHandler);
	}

	public static void addStory(RequestParams params, JsonHttpResponseHandler responseHandler) {
		// The token travels in the path and the story fields travel as post parameters; editStory
		// splits them the same way.
		String method = "add/new/story/token/" + AppManager.getInstanse().token;
		RestClient.post(method, params, responseHandler);
	}

	public static void editStory(RequestParams params, JsonHttpResponseHandler responseHandler) {
		String method = "story/edit/token/" + AppManager.getInstanse().token;
		RestClient.post(method, params, responseHandler);
	}

	public static void deleteStory(int storyId, JsonHttpResponseHandler responseHandler) {
		RestClient.get("story/delete/id/" + storyId + "/token/" + AppManager.getInstanse().token, null, responseHandler);
	}

	// --------------------------------- SEARCH -----------------------------------
	public static void search(String text, JsonHttpResponseHandler responseHandler) {

		// Spaces become underscores, so "old town" gives search/text/old_town; text must not be
		// null.
		RestClient.get("search/text/" + text.replace(" ", "_"), null, responseHandler);
	}

	// -----------------------------Comments-----------------------------

	public static void addComment(RequestParams params, JsonHttpResponseHandler responseHandler) {
		String method = "add/comment/token/" + AppManager.getInstanse().token;
		RestClient.post(method, params, responseHandler);
	}

	public static void removeComment(int commentId, JsonHttpResponseHandler responseHandler) {
		// Comment and favorite ids arrive as ints, unlike the string ids that the like calls take.
		RestClient.get("remove/comment/id/" + commentId + "/token/" + AppManager.getInstanse().token, null, responseHandler);
	}

	public static void addFavorite(int storyId, JsonHttpResponseHandler responseHandler) {
		RestClient.get("add/business_story/to/fav/id/" + storyId + "/token/" + AppManager.getInstanse().token, null, responseHandler);
	}

	public static void removeFavorite(int storyId, JsonHttpResponseHandler responseHandler) {
		RestClient.get("remove/business_story/from/fav/id/" + storyId + "/token/" + AppManager.getInstanse().token, null, responseHandler);
	}

	public static void editProfile(RequestParams params, JsonHttpResponseHandler responseHandler) {
		String method = "profile/edit/token/" + AppManager.getInstanse().token;
		RestClient.post(method, params, responseHandler);
	}

	public static void rounting(LatLng from, LatLng to, JsonHttpResponseHandler responseHandler) {
		// Builds a full Google Directions request from the two points in decimal degrees, asking
		// it to avoid highways.
		String url = "http://maps.googleapis.com/maps/api/directions/json?origin=" + from.latitude + "," + from.longitude + "&destination=" + to.latitude + "," + to.longitude + "&avoid=highways&mode=driving+walking";
		RestClient.get(url, responseHandler);
	}

}
