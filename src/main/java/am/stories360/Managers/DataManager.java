/*
 * Lazily created singleton that sits between screens and WebServiceManager and adapts its JSON
 * callbacks. loadStories turns the parsed story array back into bytes for a plain response
 * handler. addEditStory flattens a story object into request parameters and sets the feed to
 * reload on success. Both depend on AppManager already existing, because the endpoints and the
 * success callback reach it through the no-argument getInstanse.
 */
package am.stories360.Managers;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class DataManager {
	/**
	 * Null until getInstanse(Context) runs; before that, the no-argument getter returns null.
	 */
	private static DataManager instanse = null;
	Context context;

	public static DataManager getInstanse() {
		return instanse;
	}

	public static DataManager getInstanse(Context context) {
		if (instanse == null) {
			instanse = new DataManager(context);
		}
		return instanse;
	}

	private DataManager(Context _context) {
		context = _context;
	}

	public void loadStories(final AsyncHttpResponseHandler handler,
			int offset, int limit) {
		WebServiceManager.stories(offset, limit,
				new JsonHttpResponseHandler() {

					// getBytes uses the platform default charset, so the caller has to decode with
					// that same charset.
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						// The parsed array is passed on as its JSON text.
						handler.onSuccess(statusCode, headers, response.toString().getBytes());
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						// Each failure overload logs the status and forwards it with a null body,
						// so the caller sees only the code, the headers and the throwable.
						Log.i("360Stories", "onFailure " + statusCode);
						handler.onFailure(statusCode, headers,null, throwable);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A network failure, no body, or an object body: passed on the same way.
						Log.i("360Stories", "onFailure " + statusCode);
						handler.onFailure(statusCode, headers,null, throwable);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.i("360Stories", "onFailure " + statusCode);
						handler.onFailure(statusCode, headers,null, throwable);
					}
				});
	}
	
	/**
	 * Sends the story's keys as the request's: a new story without story_id, else an edit. On
	 * success the feed reloads on its next showing.
	 */
	public void addEditStory(JSONObject storyObject){
		RequestParams params = new RequestParams();
		// opt cannot return null here because each key comes from the object itself. Nested
		// objects and arrays become their JSON text, and a JSON null becomes the string null.
		Iterator<String> keys = storyObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			params.put(key, storyObject.opt(key).toString());
		}
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				AppManager.getInstanse().reloadStories = true;
			}
		};
		if (storyObject.has("story_id")) {
			WebServiceManager.editStory(params, handler);
		} else {
			WebServiceManager.addStory(params, handler);
		}
	}
	
}
