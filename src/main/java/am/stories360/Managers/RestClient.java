package am.stories360.Managers;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The one HTTP client of the app. Paths from WebServiceManager are appended to the server's base
 * URL; the overload without params takes a full URL as it is.
 */
public class RestClient {

	private static final String BASE_URL = "http://stories-api.example/";

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String path, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(BASE_URL + path, params, responseHandler);
	}

	public static void post(String path, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(BASE_URL + path, params, responseHandler);
	}

	public static void get(String url, AsyncHttpResponseHandler responseHandler) {
		client.get(url, responseHandler);
	}
}
