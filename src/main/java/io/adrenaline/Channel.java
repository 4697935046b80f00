/*
 * Identifies pub/sub channels by the name "destType-destId-msgType" and interns one Channel per
 * name in a static map, so registration and delivery meet on the same instance. Adding a handler
 * stores it and asks Comms to subscribe both this channel and its "encrypted_message" sibling.
 * Comms hands incoming frames to routeMessageToHandlers. Encrypted messages are decrypted with the
 * current user's key and re-routed to the sibling channel named by the inner type. Plain messages
 * are posted to every handler on the Android main thread.
 */
package io.adrenaline;

import android.os.Handler;
import android.os.Looper;

import io.adrenaline.crypto.EncryptedMessage;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel {
	
	private static final String CHANNEL_FORMAT = "%s-%s-%s";
	private static final String ENCRYPTED_MESSAGE_CHANNEL = "encrypted_message";

	private final String destType;
	private final String destId;
	private final String msgType;

	/**
	 * Guarded by the class lock in getChannel and lookupChannel; entries are never removed.
	 */
	private static HashMap<String, Channel> channelMap = new HashMap<String, Channel>();
	/**
	 * Handlers are only ever appended, and each one is called for every message on this channel.
	 */
	Vector<MessageHandler> handlers = new Vector<MessageHandler>();

	private Channel(String destType, String destId, String msgType) {
		
		this.destType = destType;
		this.destId = destId;
		this.msgType = msgType;
	}
	
	public void addHandler(MessageHandler handler) {
		addHandler(handler, true);
	}
	
	/**
	 * Sends two subscribe requests each time a handler is added, even when the channel is already
	 * subscribed. When authRequired is true they wait in Comms until authentication.
	 */
	synchronized void addHandler(MessageHandler handler, boolean authRequired) {
		handlers.add(handler);
		subscribe(authRequired);
		getChannel(destType, destId, ENCRYPTED_MESSAGE_CHANNEL).subscribe(authRequired);
	}
	
	private ApiResponse subscribe(boolean authRequired) {
		return Comms.subscribe(this, authRequired);
	}
	
	private static String getChannelName(String destType, String destId, String msgType) {
		// For example, ("reply", "42", "default") gives "reply-42-default".
		return String.format(CHANNEL_FORMAT, destType, destId, msgType);
	}
	
	String channelName() {
		return getChannelName(destType, destId, msgType);
	}
	
	String encryptedChannelName() {
		return getChannelName(destType, destId, ENCRYPTED_MESSAGE_CHANNEL);
	}
	
	
	private static final String DEFAULT_CHANNEL_MSG_TYPE = "default";
	String defaultChannelName() {
		return getChannelName(destType, destId, DEFAULT_CHANNEL_MSG_TYPE);
	}
	
	/**
	 * Each handler gets its own post to the main looper, so handlers run on the UI thread after
	 * this returns and all of them share the same message object.
	 */
	private synchronized void invokeHandlers(final JSONObject message) {
		for(int idx=0; idx<handlers.size(); idx++) {
			final MessageHandler handler = handlers.get(idx);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					handler.onMessage(message);
				}
			});
		}
	}
	
	String getMsgType() {
		return msgType;
	}
	
	void routeMessageToHandlers(JSONObject message){
		String type = message.optString(Protocol.MSG_TYPE);
		// Only frames of type "encrypted_message" are unwrapped; any other type, including a
		// missing one (optString gives ""), goes straight to this channel's handlers.
		if(type.equals(ENCRYPTED_MESSAGE_CHANNEL)) {
			
			JSONObject encMsgObj = message.optJSONObject(Protocol.MSG_DATA);
			try {
				EncryptedMessage encMsg = Protocol.jsonToEncryptedMessage(encMsgObj);
				UserObject curUser = User.getCurrentUser();
				// decryptMessage runs only when a user is logged in.
				String plainText = curUser == null ? null : curUser.decryptMessage(encMsg);
				if(plainText == null)
					return; // No user is logged in, or the current user cannot read it
				JSONObject decObj = new JSONObject(plainText);
				// The decrypted text must be JSON. Its inner msg_type picks the target channel,
				// and its msg_data is delivered when it is an object; otherwise the whole
				// decrypted object is delivered.
				type =  decObj.optString(Protocol.MSG_TYPE);
				message = decObj.optJSONObject(Protocol.MSG_DATA);
				if(message == null)
					message = decObj;
				
				// lookupChannel never creates a channel, so a message for an inner type with no
				// registered channel is dropped.
				Channel ch = lookupChannel(getChannelName(destType, destId, type)); // Get dest channel. destType and destId are used.
				
				// Invoke on the channel
				if(ch != null)
					ch.routeMessageToHandlers(message);
				
			} catch (JSONException e) { /* Do nothing! */ }
			
		}
		else
			invokeHandlers(message);
	}
	
	/**
	 * Creates the channel on first request and returns the same instance afterwards; the class
	 * lock keeps two threads from making two instances for one name.
	 */
	static synchronized Channel getChannel(String chanType, String chanId, String msgType) {
		String channelName = getChannelName(chanType, chanId, msgType);
		
		if(!channelMap.containsKey(channelName)) {
			channelMap.put(channelName, new Channel(chanType, chanId, msgType));
		}
		
		return channelMap.get(channelName);
	}
	
	static Channel getChannel(String chanType, String chanId) {
		return getChannel(chanType, chanId, DEFAULT_CHANNEL_MSG_TYPE);
	}
	
	/**
	 * Unlike getChannel, returns null for names that were never requested.
	 */
	static synchronized Channel lookupChannel(String channelName) {
		return channelMap.get(channelName);
	}

}
