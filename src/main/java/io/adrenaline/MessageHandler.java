/*
 * Callback that receives an incoming JSON message, such as an API reply.
 */
package io.adrenaline;

import org.json.JSONObject;

public interface MessageHandler {
    void onMessage(JSONObject msg);
}
