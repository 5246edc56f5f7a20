/*
 * Holds app-wide state in one lazily created instance: the session token, the signed-in user's
 * JSON, the category list and a flag that tells the story feed to reload. load reads these values
 * from the private "360Stories" preferences when the instance is built. save writes them back, so
 * changes to the public fields last only once save has been called. The no-argument getInstanse
 * returns null until getInstanse(Context) has run once, and the web service code reads the token
 * through it. Static helpers build crop URLs and embed-player HTML, show a modal alert, check
 * emails and copy a JSON array without one element.
 */
package am.stories360.Managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManager {

	/**
	 * Set by the first getInstanse(Context) call, and the Context given then is used by every
	 * later load and save.
	 */
	private static AppManager instanse = null;
	public JSONArray allCategories;
	public InputStream kmlStream;
	Context context;
	/**
	 * An empty string means there is no session; some WebServiceManager paths add the token only
	 * when its length is above zero.
	 */
	public String token = "";

	/**
	 * Boxed, so it stays null until something assigns it; DataManager sets it to true after a
	 * story is added or edited.
	 */
	public Boolean reloadStories;
	public JSONObject userInfo = null;

	private AppManager(Context _context) {
		context = _context;
		load();
	}

	public static AppManager getInstanse() {
		return instanse;
	}

	public static AppManager getInstanse(Context context) {
		if (instanse == null) {
			instanse = new AppManager(context);
		}
		return instanse;
	}

	public void load() {
		SharedPreferences sPref = context.getSharedPreferences("360Stories",
				Context.MODE_PRIVATE);

		token = sPref.getString("token", "");

		try {
			// An empty or missing stored value is not valid JSON, so the constructor throws and
			// userInfo keeps its earlier value, which is null on first load.
			userInfo = new JSONObject(
					sPref.getString("userInfo", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Parsed separately so a missing user does not prevent loading the categories
		try {
			allCategories=new JSONArray( sPref.getString("allCategories", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void save() {

		SharedPreferences sPref = context.getSharedPreferences("360Stories",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();

		ed.putBoolean("isFirst", false);
		ed.putString("token", token);

		// A null field is skipped, not removed, so the value stored earlier survives and the next
		// load brings it back.
		if (userInfo != null)
			ed.putString("userInfo", userInfo.toString());

		if (allCategories != null)
			ed.putString("allCategories", allCategories.toString());

		ed.commit();
	}

	/**
	 * The sizes print as floats, so width 300 and height 200 give w=300.0&h=200.0; the source URL
	 * is appended exactly as passed.
	 */
	public static String getCropUrl(String url, float width, float height) {
		return "http://photo-crop.example/crop.php?w=" + width + "&h=" + height
				+ "&src=" + url;
	}

	/**
	 * Returns the ico_map of the first category whose name matches categoryName exactly. It
	 * returns null when no name matches or when an entry lacks either key. allCategories must be
	 * loaded before this is called.
	 */
	public String getCategoryIcon(String categoryName) {
		String categoryIcon = null;
		
		try {
			for (int i = 0; i < allCategories.length(); i++) {
				JSONObject category = allCategories.optJSONObject(i);
				if (category.getString("name").contentEquals(categoryName)) {
					categoryIcon = category.getString("ico_map");
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return categoryIcon;

	}

	public static void showAlert(Context context, String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		AlertDialog dialog = builder.create();
		// Back presses and taps outside the dialog do not close it; only the OK button does, and
		// its null listener just dismisses.
		dialog.setCancelable(false);
		dialog.show();

	}

	public static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			// Null gives false; otherwise Android's email pattern must match the whole sequence.
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}

	/**
	 * The height is set equal to the width, so the player is square. The id is URL-encoded before
	 * it goes into the embed path, and the script starts playback once the iframe API reports that
	 * the player is ready.
	 */
	public static String embedYoutube(String youtubeId, int width) {
		String embedHTML = "<html><body style='margin:0px;padding:0px;'>"
				+ "<script type='text/javascript' src='http://www.youtube.com/iframe_api'></script>"
				+ "<script type='text/javascript'> function onYouTubeIframeAPIReady() { ytplayer=new YT.Player('playerId',{events:{onReady:onPlayerReady}})}function onPlayerReady(a) { a.target.playVideo(); } </script>"
				+ " <iframe id='playerId' type='text/html' width='"
				+ width
				+ "' height='"
				+ width
				+ "' src='https://www.youtube.com/embed/"
				+ encodeUrlComponent(youtubeId)
				+ "?autoplay=0&controls=0&loop=0&modestbranding=0&rel=0&showinfo=0&color=white&iv_load_policy=3' frameborder='0'></body> </html>";

		return embedHTML;

	}

	public static String embedVimeo(String vimeo, int width) {
		// Inside the HTML attribute &amp; stands for &, so the player receives plain query
		// parameters; like the YouTube player, it is square.
		String embedHTML = "<html><body style='margin:0px;padding:0px;'> <iframe src='http://player.vimeo.com/video/"
				+ encodeUrlComponent(vimeo)
				+ "?title=0&amp;byline=0&amp;portrait=0&amp;color=30a37d' width='"
				+ width
				+ "' height='"
				+ width
				+ "' frameborder='0' webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe></body></html>";
		return embedHTML;
	}

	/**
	 * URLEncoder applies form encoding, so a space becomes + and / becomes %2F. Every Java
	 * platform must support UTF-8, so the catch only wraps a checked exception.
	 */
	private static String encodeUrlComponent(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns a new array and leaves source unchanged. For [a,b,c] and index 1, the loop copies
	 * elements 0 and 2 and gives [a,c]. An empty source always throws, because no index passes the
	 * check.
	 */
	public static JSONArray removeJsonObjectAtIndex(JSONArray source, int index)
			throws JSONException {
		if (index < 0 || index > source.length() - 1) {
			throw new IndexOutOfBoundsException();
		}

		JSONArray copy = new JSONArray();
		int count = source.length();
		for (int i = 0; i < count; i++) {
			if (i == index)
				continue;
			copy.put(source.get(i));
		}

		return copy;
	}
}
