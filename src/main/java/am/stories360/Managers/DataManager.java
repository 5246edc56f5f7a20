package am.stories360.Managers;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton; getInstanse() returns null until getInstanse(Context) has been called.
 */
public class DataManager {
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

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						// The parsed array is not passed on; handler receives only status and
						// headers, with a null body.
						handler.onSuccess(statusCode, headers, null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						// Logged under the app's shared tag before passing the failure on.
						Log.i("360Stories", "onFailure " + statusCode);
						handler.onFailure(statusCode, headers,null, throwable);
					}
				});
	}
	
	public void addEditStory(JSONObject storyObject){
	}
	
}
