/*
 * Configures the client library and makes its HTTP JSON calls. init loads the native crypto
 * library and may override the default key authority coordinates, app id, app token and server
 * URLs from a JSON asset. post, getKeyAuthorityId and Comms then read these static fields. post
 * sends a JSON body to BASE_URL plus a path with the app token header and, unless told not to, the
 * current user's token. It turns the server's return_status/return_data envelope, or any failure,
 * into an ApiResponse.
 */
package io.adrenaline;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class containing basic functionality setup, as well as communication with the API.
 */
public class AdrenalineIo {
	
	/**
	 * Paths in API have no leading slash and are appended directly, so this must end with "/": for
	 * example "apis/app/get_details" becomes BASE_URL followed by "apis/app/get_details".
	 */
	public static String BASE_URL = "https://service.example/";
	
	/**
	 * Default WebSocket endpoint that Comms connects to; init replaces it when the asset has a
	 * non-empty "comms_url".
	 */
	static String COMMS_BASE_URL = "wss://203.0.113.10:9999/comms/websocket";

	/**
	 * Stays null unless the asset supplies "app_id"-style values through init; Comms.App.thisApp
	 * reads it for every frame.
	 */
	public static String APP_ID = null;
	public static String APP_TOKEN = null;

	/**
	 * Default x and y coordinates of the key authority public key, which
	 * Comms.PubKey.keyAuthPubKey reads. init may replace either one.
	 */
	static String KEY_AUTH_PUB_QX = "Bk5+QdAmlEBHz4Ia+gjUqwvG/0/tTAhkBJdrXPYjzs13+125U00Iiocr/MYE4a10";
	static String KEY_AUTH_PUB_QY = "AslCUc2XLpN9AQ3YIgfPRr6uQDmeezv0PP3LWotVcQpdZz3Gl+oDYFAxUYMf0vIL";
	
	/**
	 * Hashes the concatenated coordinate strings with SHA-256 and Base64-encodes the 32-byte
	 * digest without line breaks, giving a 44-character id. Because init may replace the
	 * coordinates, the result depends on whether init has run. If the platform lacks SHA-256, a
	 * fixed fallback string is returned instead.
	 */
	static String getKeyAuthorityId() {
		String pubKey = KEY_AUTH_PUB_QX+KEY_AUTH_PUB_QY;
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			// getBytes() uses the platform default charset.
			sha256.update(pubKey.getBytes());
			return Base64.encodeToString(sha256.digest(), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			return ":KeyAuthority";
		}
    }

	// Return types
	private static final String RETURN_STATUS = "return_status";
	private static final String RETURN_DATA = "return_data";
	
	// Return statuses
	public static final String RETURN_OK = "ok";
	public static final String ERROR_NETWORK_ERROR = "error_network_error";
	public static final String ERROR_SERVER_ERROR = "error_server_error";
	public static final String ERROR_GENERAL_NETWORK_ERROR = "error_general_network_error";
	public static final String ERROR_COULD_NOT_SIGN_UP = "error_could_not_sign_up";
	public static final String ERROR_API_LOGIN_TIMEOUT = "error_api_login_timeout";
	public static final String ERROR_JSON_EXCEPTION = "error_json_exception";
	public static final String ERROR_INVALID_PUBLIC_KEY = "error_invalid_public_key";
	public static final String ERROR_NOT_IMPLEMENTED = "error_not_implemented";
	public static final String ERROR_NOT_LOGGED_IN = "error_not_logged_in";
	public static final String ERROR_PUBLIC_KEY_NOT_FOUND = "error_public_key_not_found";
	public static final String ERROR_CONTAINER_ID_NOT_SET = "error_container_id_not_set";
	public static final String ERROR_CONTAINER_KEY_NOT_FOUND = "error_container_key_not_founda";
	public static final String ERROR_NO_SUCH_CONTAINER = "error_no_such_container";
	public static final String ERROR_COMMS_NOT_AUTHENTICATED = "error_comms_not_authenticated";
	public static final String ERROR_COULD_NOT_LOGIN = "error_could_not_login";
	public static final String ERROR_INCORRECT_PASSWORD = "error_incorrect_password";

	/**
	 * Read from the app's assets and parsed as a single JSON object.
	 */
	private static final String ASSETS_FILE = "adrenalineio.js";
	
	private static final String TAG = "AdrenalineIoClass";
	
	private AdrenalineIo(){}
	
	/**
	 * A new client is created for each request, and post shuts its connection manager down
	 * afterwards, so no connection is reused between calls.
	 */
	private static HttpClient createHttpClient()
	{
	    return new DefaultHttpClient();
	}
	
	/**
	 * Should run before any other call in the library. A null context still loads the native
	 * library but keeps all the default settings.
	 */
	public static void init(Context context) {
		System.loadLibrary("adrenaline-crypto");
		
		if(context == null)
			return;
		
		AssetManager am = context.getAssets();
		
		// try-with-resources closes the asset stream on every path, including the parse-failure
		// catches below.
		try (InputStream is = am.open(ASSETS_FILE)) {
			String jsonString = inputStreamToString(is);
			JSONObject info = new JSONObject(jsonString);
			// optString returns "" for a missing key, so the isEmpty checks leave each default in
			// place independently; an asset with only an app token changes only APP_TOKEN.
			String qx = info.optString(Protocol.PUB_KEY_QX);
			if(!TextUtils.isEmpty(qx))
				KEY_AUTH_PUB_QX = qx;
			String qy = info.optString(Protocol.PUB_KEY_QY);
			if(!TextUtils.isEmpty(qy))
				KEY_AUTH_PUB_QY = qy;
			String appId = info.optString(Protocol.APP_ID);
			if(!TextUtils.isEmpty(appId))
				APP_ID = appId;
			String appToken = info.optString(Protocol.APP_TOKEN);
			if(!TextUtils.isEmpty(appToken))
				APP_TOKEN = appToken;
			String baseUrl = info.optString(Protocol.BASE_URL);
			if(!TextUtils.isEmpty(baseUrl))
				BASE_URL = baseUrl;
			// Read with a literal key rather than a Protocol constant.
			String commsUrl = info.optString("comms_url");
			if(!TextUtils.isEmpty(commsUrl))
				COMMS_BASE_URL = commsUrl;
		} catch (IOException e) {
			// Asset file could not be read: keep the defaults
		} catch (JSONException e) {
			// Asset file could not be parsed: keep the defaults
		}
	}
	
	/**
	 * Lines are joined with no separator, so the newlines are dropped; this is harmless for JSON.
	 * The reader uses the platform default charset.
	 */
	private static String inputStreamToString(InputStream is) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		StringBuilder content = new StringBuilder();
		String line;
		while (null != (line = r.readLine())) {
			content.append(line);
		}
		return content.toString();
	}
	
	/**
	 * Includes the user token, so the call fails with ERROR_NOT_LOGGED_IN when no user is logged
	 * in.
	 */
	static ApiResponse post(String path, JSONObject postData) {
		return post(path, postData, false);
	}

	/**
	 * Makes one blocking request on the calling thread. Every outcome becomes an ApiResponse; no
	 * exception escapes.
	 */
	static ApiResponse post(String path, JSONObject postData, boolean excludeUserToken) {
		HttpClient client = createHttpClient();
		HttpPost post = new HttpPost(BASE_URL + path);
		
		try {
			post.setHeader("Content-type", "application/json");
			post.setHeader("X-Adrenaline-App-Token", APP_TOKEN);
			
			if(!excludeUserToken) {
				// The login check runs before any network traffic. The token is then written into
				// the caller's own postData object, which is modified as a result.
				if(User.getCurrentUser() == null || User.getCurrentUser().getToken() == null) {
					return new ApiResponse(ERROR_NOT_LOGGED_IN);
				}
				
				postData.put(Protocol.USER_TOKEN, User.getCurrentUser().getToken());
			}
			
			final String postBody = postData.toString();
			
			post.setEntity(new StringEntity(postBody, "UTF-8"));
			
			HttpResponse response = client.execute(post);
			
			// Any status other than 200 is reported as ERROR_SERVER_ERROR without reading the
			// body.
			if (response.getStatusLine().getStatusCode() != 200) {
				return new ApiResponse(AdrenalineIo.ERROR_SERVER_ERROR);
			}

			HttpEntity entity = response.getEntity();

			if(entity == null)
			{
				return new ApiResponse(AdrenalineIo.ERROR_NETWORK_ERROR);
			}
			
			String json = EntityUtils.toString(entity, "UTF-8");

			JSONObject apiRet = new JSONObject(json);
			// The envelope is checked in order: {"return_status":"ok"} gives ok with empty data;
			// {"return_status":"error_no_such_container"} passes that status through; {} or a
			// missing status gives optString "", which becomes ERROR_SERVER_ERROR.
			String retStr = apiRet.optString(AdrenalineIo.RETURN_STATUS);

			if(!retStr.equals(AdrenalineIo.RETURN_OK)) {
				if (retStr.equals("")) {
					return new ApiResponse(ERROR_SERVER_ERROR);
				}
				else {
					return new ApiResponse(retStr);
				}
			}

			// An ok reply without data still gets an empty object, so ApiResponse getters return
			// "" or null per key instead of null for everything.
			if(!apiRet.has(AdrenalineIo.RETURN_DATA)) {
				return new ApiResponse(RETURN_OK, new JSONObject());
			}
			
			// getJSONObject throws if return_data is not a JSON object; the catch below turns that
			// into ERROR_GENERAL_NETWORK_ERROR.
			return new ApiResponse(RETURN_OK, apiRet.getJSONObject(AdrenalineIo.RETURN_DATA));
		}
		catch(Exception e) {
			// Any exception lands here, including invalid JSON and I/O failures. It is logged and
			// then reported as the general network error below.
			Log.e(TAG, "exception", e);
		}
		finally {
			// Also runs on the early returns inside the try block.
			client.getConnectionManager().shutdown();
		}
		
		return new ApiResponse(AdrenalineIo.ERROR_GENERAL_NETWORK_ERROR);
	}

	/**
	 * Sends an empty body without a user token, so it works before login.
	 */
	public static ApiResponse getAppDetails() {
		return post(API.GET_APP_DETAILS, new JSONObject(), true);
	}

}
