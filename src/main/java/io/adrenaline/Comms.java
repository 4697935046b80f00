/*
 * Drives a single shared WebSocket connection to AdrenalineIo.COMMS_BASE_URL for sending,
 * subscribing and receiving channel messages. Work is wrapped in Runnables: connect runs them at
 * once on an open connection, or queues them in runnableQueue (guarded by connectingLock) until
 * onOpen. Work that needs authentication waits in authRunnableQueue (guarded by authLock) until
 * the challenge is answered. A login starts authenticate, which connects and sends get_challenge.
 * The server's get_challenge_response frame then leads authenticateChallenge to send a signed
 * authenticate frame and flush the queued work. Incoming "message" frames go to the matching
 * Channel.
 */
package io.adrenaline;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import io.adrenaline.crypto.ChallengeResponse;

import java.security.SecureRandom;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

class Comms {
	
	// Constants
	private static final String APP = "app";
	private static final String SIGNATURE = "signature";
	private static final String CERTIFICATE = "certificate";
	private static final String CHANNEL = "channel";
	private static final String MESSAGE = "message";
	private static final String PERSISTENCE = "persistence";
	/**
	 * Persistence value used by the shorter sendMessage overloads.
	 */
	static final int IMMEDIATE_PERSISTENCE = 1;
	private static final String AUTHENTICATED = "authenticated";
	private static final String TYPE = "type";
	private static final String TYPE_SEND = "send";
	private static final String TYPE_SUBSCRIBE = "subscribe";
	private static final String AUTH_REQUIRED = "authRequired";
	private static final String TYPE_UNSUBSCRIBE = "unsubscribe";
	private static final String TYPE_AUTHENTICATE = "authenticate";
	private static final String TYPE_GET_CHALLENGE = "get_challenge";
	private static final String TYPE_GET_CHALLENGE_RESPONSE = "get_challenge_response";
	private static final String CHALLENGE = "challenge";
	private static final String TYPE_ERROR = "error";
	private static final String ERROR_MESSAGE = "message";
	private static final String ERROR_TYPE = "error_type";
	private static final String TYPE_MESSAGE = "message";

	/**
	 * Identifies the sending app in every frame as {"id": ..., "pubKey": {"qx": ..., "qy": ...}}.
	 * Both factories pair an id with the key authority key.
	 */
	static class App {
		private static final String ID = "id";
		private static final String PUB_KEY = "pubKey";
		
		private final String id;
		private final PubKey pubKey;
		
		/**
		 * If init found no app id, the id is null, and org.json's put with a null value leaves
		 * "id" out of the emitted object.
		 */
		static App thisApp() {
			return new App(AdrenalineIo.APP_ID, PubKey.keyAuthPubKey());
		}
		
		static App serviceApp() {
			return new App(ServiceApp.SERVICE_APP_ID, PubKey.keyAuthPubKey());
		}
		
		App(String id, PubKey pubKey) {
			this.id = id;
			this.pubKey = pubKey;
		}

		JSONObject emit() throws JSONException {
			return new JSONObject()
				.put(ID, id)
				.put(PUB_KEY, pubKey.emit());
		};
	};

	static class PubKey {
		private static final String QX = "qx";
		private static final String QY = "qy";
		private final String qx;
		private final String qy;
		
		static PubKey keyAuthPubKey() {
			return new PubKey(AdrenalineIo.KEY_AUTH_PUB_QX, AdrenalineIo.KEY_AUTH_PUB_QY);
		}
		
		/**
		 * getString throws JSONException when either coordinate is missing.
		 */
		PubKey(JSONObject json) throws JSONException {
			qx = json.getString(QX);
			qy = json.getString(QY);
		}
		
		PubKey(String qx, String qy) {
			this.qx = qx;
			this.qy = qy;
		}
		
		JSONObject emit() throws JSONException {
			return new JSONObject()
				.put(QX, qx)
				.put(QY, qy);
		}
	};

	static class Signature {
		private static final String R = "r";
		private static final String S = "s";
		
		private final String r;
		private final String s;

		public Signature(JSONObject json)  throws JSONException {
			r = json.getString(R);
			s = json.getString(S);
		}
		
		Signature(String r, String s) {
			this.r = r;
			this.s = s;
		}
		
		JSONObject emit() throws JSONException {
			return new JSONObject()
				.put(R, r)
				.put(S, s);
		}
	};

	/**
	 * Parses the same JSON layout that emit writes, including the nested pubKey and signature
	 * objects. Any missing field throws JSONException.
	 */
	static class Certificate {
		private static final String USER_ID = "userId";
		private static final String APP_ID = "appId";
		private static final String PUB_KEY = "pubKey";
		private static final String SIGNATURE = "signature";
		
		private final String userId;
		private final String appId;
		private final PubKey pubKey;
		private final Signature signature;
		
		Certificate(JSONObject json) throws JSONException {
			userId = json.getString(USER_ID);
			appId = json.getString(APP_ID);
			pubKey = new PubKey(json.getJSONObject(PUB_KEY));
			signature = new Signature(json.getJSONObject(SIGNATURE));
		};
		
		Certificate(String userId, String appId, PubKey pubKey, Signature signature) {
			this.userId = userId;
			this.appId = appId;
			this.pubKey = pubKey;
			this.signature = signature;
		}
		
		JSONObject emit() throws JSONException {
			return new JSONObject()
				.put(USER_ID, userId)
				.put(APP_ID, appId)
				.put(PUB_KEY, pubKey.emit())
				.put(SIGNATURE, signature.emit());
		}
	};


    static class Message {
		
		private static final String MESSAGE = "message";
		private static final String MSG_TYPE = "msg_type";
		private static final String MSG_DATA = "msg_data";
		private static final String REPLY_ID = "rid";
		private static final String REPLY_REQUESTED = "reply_requested";
		private static final String SRC_APP_ID = "src_app_id";

		/**
		 * Any value org.json accepts as a field value, such as a JSONObject, string or number.
		 */
		private final Object msgData;

        Message(Object msgData) {
            this.msgData = msgData;
        }

		/**
		 * The plain wire form is {"msg_type": <channel's message type>, "msg_data": <data>}.
		 */
		JSONObject emit(Channel channel) throws JSONException {
			return new JSONObject()
				.put(MSG_TYPE, channel.getMsgType())
				.put(MSG_DATA, msgData);
		}
		
		// With a reply handler, the message is wrapped in a reply request and the handler listens on a random reply channel
		JSONObject emit(Channel channel, MessageHandler replyHandler, boolean authRequired) throws JSONException {
			JSONObject message = emit(channel);
			if(replyHandler != null) {
				// A fresh random id per request, turned into a decimal string, which names the
				// reply channel.
				final String replyId = "" + Math.abs(new SecureRandom().nextLong());
				JSONObject messageWithReplyId = new JSONObject();
				messageWithReplyId.put(REPLY_ID, replyId);
				// The plain message goes in as a JSON string, not as a nested object.
				messageWithReplyId.put(MESSAGE, message.toString());
				
				JSONObject replyRequested = new JSONObject();
				replyRequested.put(MSG_TYPE, REPLY_REQUESTED);
				replyRequested.put(MSG_DATA, messageWithReplyId);
				replyRequested.put(SRC_APP_ID, AdrenalineIo.APP_ID);
				
				// The reply handler is registered, and its subscription requested, before the
				// request frame is returned and sent.
				Channel.getChannel(API.COMMS_TYPE_REPLY, replyId).addHandler(replyHandler, authRequired);
				
				return replyRequested;
			}
			
			return message;
		}
	};
	
	private static ApiResponse connect(String wsUrl) {
		return connect(wsUrl, null);
	}
	
	private static ApiResponse connect(String wsUrl, Runnable r) {
		return connect(wsUrl, r, false);
	}
	
	/**
	 * Runs r at once, on the caller's thread and under connectingLock, when a connection is
	 * already open. Otherwise r is queued until onOpen. forceNewSession drops queued work and
	 * always starts a fresh connect. The RETURN_OK result only means r was run or queued, not that
	 * anything reached the server; a failed connect call returns the general network error.
	 */
	private static ApiResponse connect(String wsUrl, Runnable r, boolean forceNewSession) {
		synchronized(connectingLock) {
			if(!forceNewSession && wsc.isConnected() && !isConnecting) {
				r.run();
				return new ApiResponse(AdrenalineIo.RETURN_OK);
			}
			
			if(forceNewSession) {
				runnableQueue.clear();
			}
			
			runnableQueue.add(r);
			
			// A connect is already under way, so r only waits in the queue.
			if(isConnecting && !forceNewSession) {
				return new ApiResponse(AdrenalineIo.RETURN_OK);
			}
			
			isConnecting = true;
			
			try {
				wsc.connect(wsUrl, new WebSocketHandler() {
		
					@Override
					public void onOpen() {
						// Queued runnables run here, on the callback's thread, in the order they
						// were queued, while holding connectingLock.
						System.out.println("Status: Connected to " + wsUrl);
						synchronized(connectingLock) {
							isConnecting = false;
							for(Runnable r : runnableQueue) {
								r.run();
							}
							runnableQueue.clear();
						}
					}
		
					@Override
					public void onTextMessage(final String payload) {
						// Each frame is handled on its own new thread, so frames can be processed
						// concurrently and out of order.
						new Thread(new Runnable() {
							public void run() {
								System.out.println("Got echo: " + payload);
								
								try {
									JSONObject msg = new JSONObject(payload);
									
									String msgType = msg.getString(TYPE);
									// Only two frame types are acted on: a challenge starts the
									// signed answer, and a message is routed by its channel name.
									// Frames of any other type, and frames missing these fields,
									// are ignored.
									if(msgType.equals(TYPE_GET_CHALLENGE_RESPONSE)) {
										authenticateChallenge(msg.getString(CHALLENGE));
									}
									else if(msgType.equals(TYPE_MESSAGE)) {
										String channelName = msg.getString(CHANNEL);
										Channel ch = Channel.lookupChannel(channelName);
										if(ch != null)
											ch.routeMessageToHandlers(msg.getJSONObject(MESSAGE));
									}
								} catch (JSONException e) { /* Do nothing! */ }
							}
						}).start();
		
					}
		
					@Override
					public void onClose(int code, String reason) {
						// Resets both flags and drops work waiting for the connection. Work in
						// authRunnableQueue is kept and waits for the next successful
						// authentication.
						System.out.println("Connection lost."+code+" | "+reason);
						synchronized(connectingLock) {
							isConnecting = false;
							runnableQueue.clear();
						}
						synchronized(authLock) {
							isAuthenticated = false;
						}
					}
				});
			} catch (WebSocketException e) {
				return new ApiResponse(AdrenalineIo.ERROR_GENERAL_NETWORK_ERROR);
			}
			
			return new ApiResponse(AdrenalineIo.RETURN_OK);
		}
	}
	
	static {
		// Registered when the Comms class is first initialized. Each login starts authentication;
		// logouts are not handled here.
		User.setUserChangeHandler(new User.UserChangeHandler() {
			public void onUserChanged(boolean login) {
				if(login)
					authenticate();
			}
		});
	}
	
	/**
	 * Returns ERROR_NOT_LOGGED_IN without connecting when nobody is logged in. Otherwise it
	 * connects and sends a get_challenge frame carrying this app's identity.
	 */
	private static ApiResponse authenticate() {
		if(User.getCurrentUser() == null)
			return new ApiResponse(AdrenalineIo.ERROR_NOT_LOGGED_IN);
		
		return connect(AdrenalineIo.COMMS_BASE_URL, new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject msg = new JSONObject();
					msg.put(TYPE, TYPE_GET_CHALLENGE);
					msg.put(APP, App.thisApp().emit());
					wsc.sendTextMessage(msg.toString());
				} catch (JSONException e) { /* Do nothing! */ }
			}
		});
	}
	
	/**
	 * Signs the server's challenge with the current user's key and sends it with the user's
	 * certificate. The session is marked authenticated as soon as this frame is sent, without
	 * waiting for a server reply, and queued work then runs in order on this thread. With no user
	 * logged in, nothing is sent and the queue keeps waiting. A JSON failure leaves the flag
	 * false.
	 */
	private static void authenticateChallenge(String challenge) {
		UserObject curUser = User.getCurrentUser();
		if(curUser != null) {
			ChallengeResponse cr = curUser.createChalResp(challenge);
			try {
				JSONObject msg = new JSONObject();
				msg.put(TYPE, TYPE_AUTHENTICATE);
				msg.put(APP, App.thisApp().emit());
				msg.put(CHALLENGE, cr.getChallenge());
				msg.put(SIGNATURE, new Comms.Signature(cr.getSignature().getR(), cr.getSignature().getS()).emit());
				msg.put(CERTIFICATE, curUser.getCert().emit());
				wsc.sendTextMessage(msg.toString());
				synchronized (authLock) {
					isAuthenticated = true;
					for(Runnable r : authRunnableQueue) {
						r.run();
					}
					authRunnableQueue.clear();
				}
			} catch (JSONException e) { /* Do nothing! */ }
		}
	}
	
	private Comms() { }
	
	/**
	 * One connection shared by the whole process.
	 */
	private static final WebSocketConnection wsc = new WebSocketConnection();
	
	/**
	 * True from the start of a connect until onOpen or onClose.
	 */
	private static boolean isConnecting = false;
	private static final Object connectingLock = new Object();
	private static Vector<Runnable> runnableQueue = new Vector<Runnable>();

	private static boolean isAuthenticated = false;
	/**
	 * Reads the flag without taking authLock; the callers in this class hold authLock when they
	 * call it.
	 */
	static boolean isAuthenticated() { return isAuthenticated; }
	private static final Object authLock = new Object();
	/**
	 * Holds work waiting for authentication. Only authenticateChallenge empties it, and it
	 * survives a closed connection.
	 */
	private static Vector<Runnable> authRunnableQueue = new Vector<Runnable>();
	
	static ApiResponse sendMessage(Channel channel, Message message) {
		return sendMessage(channel, message, null);
	}
	static ApiResponse sendMessage(Channel channel, Message message, MessageHandler reply) {
		// Defaults: immediate persistence and an authenticated send.
		return sendMessage(channel, message, IMMEDIATE_PERSISTENCE, true, reply);
	}
	static ApiResponse sendMessage(final Channel channel, final Message message, final int persistence, final boolean authenticated, final MessageHandler reply) {
		return sendMessage(App.thisApp(), channel, message, persistence, authenticated, reply);
	}
	/**
	 * The frame is built only when r runs, so message.emit, and with it any reply-channel
	 * registration, happens at send time. Example frame:
	 * {"type":"send","app":{...},"channel":"user-42-default","persistence":1,"authenticated":true,"message":{...}}.
	 */
	static ApiResponse sendMessage(final App app, final Channel channel, final Message message, final int persistence, final boolean authenticated, final MessageHandler reply) {
		
		final Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject msg = new JSONObject();
					msg.put(TYPE, TYPE_SEND);
					msg.put(APP, app.emit());
					msg.put(CHANNEL, channel.channelName());
					msg.put(PERSISTENCE, persistence);
					msg.put(AUTHENTICATED, authenticated);
					msg.put(MESSAGE, message.emit(channel, reply, authenticated));
					wsc.sendTextMessage(msg.toString());
				} catch (JSONException e) { /* Do nothing! */ }
			}
		};
		
		// Authenticated sends wait until the challenge has been answered
		if(authenticated) {
			synchronized(authLock) {
				if(!isAuthenticated()) {
					if(User.getCurrentUser() == null) {
						return new ApiResponse(AdrenalineIo.ERROR_NOT_LOGGED_IN);
					}
					
					// The returned RETURN_OK means only that the send is queued; it goes out when
					// authenticateChallenge flushes the queue.
					authRunnableQueue.add(r);
					// A lost or failed connection is opened and authenticated again
					if(!isConnecting && !wsc.isConnected())
						authenticate();
					return new ApiResponse(AdrenalineIo.RETURN_OK);
				}
			}
		}

		// Reached for unauthenticated sends or once authenticated; connect then sends now or
		// queues until the socket opens.
		return connect(AdrenalineIo.COMMS_BASE_URL, r);
	}
	
	static ApiResponse subscribe(final Channel channel, final boolean authRequired) {
		return subscribe(App.thisApp(), channel, authRequired);
	}
	
	/**
	 * Uses the same gating as sendMessage: subscriptions that require authentication wait for it,
	 * and the rest go through connect. The frame carries the channel name and the authRequired
	 * flag.
	 */
	private static ApiResponse subscribe(final App app, final Channel channel, final boolean authRequired) {
		final Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject msg = new JSONObject();
					msg.put(TYPE, TYPE_SUBSCRIBE);
					msg.put(APP, app.emit());
					msg.put(CHANNEL, channel.channelName());
					msg.put(AUTH_REQUIRED, authRequired);
					wsc.sendTextMessage(msg.toString());
				} catch (JSONException e) { /* Do nothing! */ }
			}
		};
		
		if(authRequired) {
			synchronized(authLock) {
				if(!isAuthenticated()){
					if(User.getCurrentUser() == null) {
						return new ApiResponse(AdrenalineIo.ERROR_NOT_LOGGED_IN);
					}
					
					authRunnableQueue.add(r);
					// A lost or failed connection is opened and authenticated again
					if(!isConnecting && !wsc.isConnected())
						authenticate();
					return new ApiResponse(AdrenalineIo.RETURN_OK);
				}
			}
		}
		
		// Sends now on an open connection, or queues the subscription until the socket opens.
		return connect(AdrenalineIo.COMMS_BASE_URL, r);
	}
	
}
