/*
 * Builds the request body for a named service API and hands it to Comms, with the caller's
 * MessageHandler receiving the reply. The shorter overloads fill in an empty payload and then the
 * key authority's server id, so each call ends in the full version.
 */
package io.adrenaline;

import org.json.JSONException;
import org.json.JSONObject;

class ServiceApp {

    static final String SERVICE_APP_ID = ":ServiceApp";

    static final String DIRECTORY_SERVICE = "directory_service";
    static final String REQUEST_NEW_USER_API = "new_user_request";


    // Services
    static final String LOGIN_SERVICE = "login_service";
    // APIs
    static final String ENROLL_PUBLIC_DATA_API = "enroll_public_data";
    static final String ENROLL_PRIVATE_DATA_API = "enroll_private_data";
    static final String RETRIEVE_PUBLIC_DATA_API = "retrieve_public_data";
    static final String LOGIN_API = "login";

    private static final String API_CALL = "api_call";
    private static final String APP_ID = "app_id";
    private static final String APPID = "appId";
    private static final String APP_TOKEN = "app_token";

    public static ApiResponse makeApiCall(String service, String api, boolean requireAuth,
                                          MessageHandler reply) {
        return makeApiCall(service, api, new JSONObject(), requireAuth, reply);
    }

    static ApiResponse makeApiCall(String service, String api, JSONObject extra,
                                                  boolean requireAuth, MessageHandler reply) {
        return makeApiCall(service, api, AdrenalineIo.getKeyAuthorityId(),
                           extra, requireAuth, reply);
    }

    static ApiResponse makeApiCall(String service, String api, String serverId,
                                                  JSONObject extra, boolean requireAuth,
                                                  MessageHandler reply) {
        JSONObject msgData;
        try {
            // Copies extra through its string form, leaving the caller's object unchanged. The
            // four fields put afterwards overwrite any same-named keys the caller supplied.
            msgData = new JSONObject(extra.toString());
            msgData.put(API_CALL, api);
            msgData.put(APP_ID, AdrenalineIo.APP_ID);
            msgData.put(APPID, AdrenalineIo.APP_ID);
            msgData.put(APP_TOKEN, AdrenalineIo.APP_TOKEN);
        } catch (JSONException e) {
            // A JSON failure becomes an error response rather than an exception, so callers only
            // check ok().
            return new ApiResponse(AdrenalineIo.ERROR_JSON_EXCEPTION);
        }
        // Sent from the service app on the channel for "user", serverId and service, with
        // immediate persistence; requireAuth and reply pass through unchanged.
        return Comms.sendMessage(Comms.App.serviceApp(), Channel.getChannel(
                "user", serverId, service), new Comms.Message(msgData),
                Comms.IMMEDIATE_PERSISTENCE, requireAuth, reply);
    }

}
