/*
 * Wraps the outcome of an API or comms call: a status string and, only for some successful calls,
 * a JSON data object. Status-only responses return null from every getter. With data present, the
 * getters fall back to the JSON library's defaults for missing keys.
 */
package io.adrenaline;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponse {
	
	private boolean returnStatusOk;
	private String returnStatus;
	private JSONObject returnData = null; // initialize to null

	ApiResponse(String returnStatus) {

		init(returnStatus);

	}
	
	ApiResponse(String returnStatus, JSONObject returnData) {
		
		init(returnStatus);
		
		this.returnData = returnData;
	}

	private void init(String returnStatus) {

		// Exact string match: only RETURN_OK sets the flag; any other status leaves it false.
		if (returnStatus.equals(AdrenalineIo.RETURN_OK)) {
			returnStatusOk = true;
		}

		this.returnStatus = returnStatus;

	}
	
	public boolean ok() {
		return returnStatusOk;
	}
	
	public String status() {
		return returnStatus;
	}
	
	/**
	 * Returns null when there is no data object at all, and "" when the data lacks the key.
	 */
	public String getString(String key) {
		if(returnData == null) {
			return null;
		}
		else {
			return returnData.optString(key);
		}
	}
	
	public JSONObject getObject(String key) {
		if(returnData == null) {
			return null;
		}
		else {
			return returnData.optJSONObject(key);
		}
	}
	
	public JSONArray getArray(String key) {
		if(returnData == null) {
			return null;
		}
		else {
			return returnData.optJSONArray(key);
		}
	}

	/**
	 * Keeps only the status and drops any data.
	 */
	ApiResponse copyStatus() {
		return new ApiResponse(returnStatus);
	}

}
