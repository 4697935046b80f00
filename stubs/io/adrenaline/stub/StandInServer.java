// Stand-in for the library's servers, which cannot be had: the REST API (base_url), the comms
// relay (comms_url) and the directory_service and login_service apps that answer through it.
// It keeps users, keys and containers in memory, verifies every signature it is given and signs
// with its own key authority's key, whose public half the settings asset names.
// Run: mvn -q process-classes exec:exec@server (reads src/main/assets/adrenalineio.js).
package io.adrenaline.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.adrenaline.crypto.PrivateKey;
import io.adrenaline.crypto.PublicKey;
import io.adrenaline.crypto.Signature;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	/** The key authority's private scalar; its public key is pub_key_qx/qy in the settings asset. */
	private static final String KEY_AUTHORITY_KEY = "5mRmLWIB/BUraYRZ/iQhzqyau9hods/t1BNZwnnGWEpn2GsTanyLEVRyRytcMZLl";

	private static final String OK = "ok";
	private static final String ERROR_NOT_LOGGED_IN = "error_not_logged_in";
	private static final String ERROR_NO_SUCH_CONTAINER = "error_no_such_container";

	private final String appId;
	private final String appToken;
	private final String basePath;
	private final String keyAuthorityId;
	private final PrivateKey keyAuthority = new PrivateKey("KeyAuthority", KEY_AUTHORITY_KEY);
	private final PublicKey authorityPub = keyAuthority.getPublicKey();
	private final SecureRandom random = new SecureRandom();

	private final Map<String, String[]> userKeys = new HashMap<String, String[]>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Set<String> loginChallenges = new HashSet<String>();
	private final Map<String, String> userContainers = new HashMap<String, String>();
	private final Map<String, Container> containers = new HashMap<String, Container>();
	private final Map<String, JSONArray> publicData = new HashMap<String, JSONArray>();
	private final Map<String, BigInteger> exponents = new HashMap<String, BigInteger>();
	private final Map<String, Set<WebSocket>> subscribers = new HashMap<String, Set<WebSocket>>();
	private Relay relay;

	private static class Container {
		final Map<String, JSONObject> keys = new HashMap<String, JSONObject>();
		String timestamp = "";
		JSONObject values = new JSONObject();
	}

	/** What the relay knows of one connection. */
	private static class Connection {
		String challenge;
		String userId;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "src/main/assets/adrenalineio.js");
		System.out.println("Stand-in servers running; Ctrl-C stops them.");
	}

	/** Starts the REST API and the comms relay on the addresses that the settings file names. */
	public static StandInServer start(String settingsPath) throws Exception {
		System.loadLibrary("adrenaline-crypto");
		JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(settingsPath)), StandardCharsets.UTF_8));
		URI base = new URI(settings.getString("base_url"));
		URI comms = new URI(settings.getString("comms_url"));
		StandInServer server = new StandInServer(settings, base.getPath());

		HttpServer http = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		http.createContext("/", server::handleHttp);
		http.start();
		Relay relay = server.new Relay(new InetSocketAddress(comms.getHost(), comms.getPort()));
		server.relay = relay;
		relay.setReuseAddr(true);
		relay.start();
		System.out.println("REST API on " + base + ", comms relay on " + comms);
		return server;
	}

	/** Closes every comms connection, as a relay restart would. */
	public void dropConnections() {
		for (WebSocket conn : relay.getConnections())
			conn.close();
	}

	private StandInServer(JSONObject settings, String basePath) throws Exception {
		appId = settings.getString("app_id");
		appToken = settings.getString("app_token");
		this.basePath = basePath;
		// The channel id that the library computes for the key authority
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		sha256.update((settings.getString("pub_key_qx") + settings.getString("pub_key_qy")).getBytes());
		keyAuthorityId = Base64.getEncoder().encodeToString(sha256.digest());
	}

	private String randomToken() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static boolean verify(String qx, String qy, String msg, String r, String s, String signer) {
		return new PublicKey(qx, qy).verifySignature(msg, new Signature(r, s, signer));
	}

	/** The key authority's signature over qx + qy + userId + appId. */
	private Signature authoritySignature(String userId, String[] key) {
		return keyAuthority.signMessage(key[0] + key[1] + userId + appId);
	}

	private JSONObject certificate(String userId, String[] key) throws JSONException {
		Signature sig = authoritySignature(userId, key);
		return new JSONObject()
			.put("userId", userId)
			.put("appId", appId)
			.put("pubKey", new JSONObject().put("qx", key[0]).put("qy", key[1]))
			.put("signature", new JSONObject().put("r", sig.getR()).put("s", sig.getS()));
	}

	/** Whether the certificate carries the key authority's signature over qx + qy + userId + appId. */
	private boolean certified(JSONObject cert) throws JSONException {
		JSONObject pub = cert.getJSONObject("pubKey");
		JSONObject sig = cert.getJSONObject("signature");
		return verify(authorityPub.getM_qxBase64(), authorityPub.getM_qyBase64(),
			pub.getString("qx") + pub.getString("qy") + cert.getString("userId") + cert.getString("appId"),
			sig.getString("r"), sig.getString("s"), "KeyAuthority");
	}

	/** The new user's key, if the request's signature over qx + qy + user_id + app_id verifies with it. */
	private static String[] signedNewUserKey(JSONObject req, String appId) {
		String qx = req.optString("pub_key_qx"), qy = req.optString("pub_key_qy"), userId = req.optString("user_id");
		boolean ok = verify(qx, qy, qx + qy + userId + appId, req.optString("signature_r"), req.optString("signature_s"), userId);
		return ok ? new String[] { qx, qy } : null;
	}

	// ---- REST API ----

	private void handleHttp(HttpExchange exchange) throws IOException {
		String status;
		JSONObject data = new JSONObject();
		try {
			JSONObject req = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String path = exchange.getRequestURI().getPath().substring(basePath.length());
			synchronized (this) {
				status = api(path, req, exchange.getRequestHeaders().getFirst("X-Adrenaline-App-Token"), data);
			}
		} catch (JSONException e) {
			status = "error_json_exception";
		}
		byte[] body;
		try {
			body = new JSONObject().put("return_status", status).put("return_data", data).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Answers one call: fills data and returns the status. */
	private String api(String path, JSONObject req, String token, JSONObject data) throws JSONException {
		switch (path) {
			case "apis/app/get_details":
				if (!appToken.equals(token))
					return "error_unknown_app";
				data.put("app_id", appId);
				return OK;
			case "apis/users/request_new_user": {
				String userId = req.optString("user_id");
				String[] key = signedNewUserKey(req, appId);
				if (key == null || userId.isEmpty() || userKeys.containsKey(userId))
					return "error_could_not_sign_up";
				userKeys.put(userId, key);
				return OK;
			}
			case "apis/users/login_challenge": {
				String challenge = randomToken();
				loginChallenges.add(challenge);
				data.put("challenge", challenge);
				return OK;
			}
			case "apis/users/login":
				return login(req, data);
			case "apis/users/get_pub_key": {
				String userId = req.optString("user_id");
				String[] key = userKeys.get(userId);
				if (key == null)
					return "error_public_key_not_found";
				Signature sig = authoritySignature(userId, key);
				data.put("pub_key_qx", key[0]).put("pub_key_qy", key[1])
					.put("signature_r", sig.getR()).put("signature_s", sig.getS());
				return OK;
			}
			default:
				return storage(path, req, data);
		}
	}

	private String login(JSONObject req, JSONObject data) throws JSONException {
		String userId = req.optString("user_id");
		String challenge = req.optString("challenge");
		String[] key = userKeys.get(userId);
		JSONObject cert = req.optJSONObject("certificate");
		if (key == null || !loginChallenges.remove(challenge)
				|| !verify(key[0], key[1], challenge, req.optString("signature_r"), req.optString("signature_s"), userId)
				|| (cert != null && !(cert.optString("userId").equals(userId) && certified(cert))))
			return "error_could_not_login";
		JSONObject containerKey = req.optJSONObject("user_enc_container_key");
		if (containerKey != null) {
			userContainers.put(userId, createContainer(userId, containerKey));
		}
		String token = randomToken();
		tokens.put(token, userId);
		data.put("user_token", token);
		data.put("user_container", userContainers.get(userId));
		data.put("certificate", certificate(userId, key));
		return OK;
	}

	private String createContainer(String userId, JSONObject encKey) {
		String id = randomToken();
		Container container = new Container();
		container.keys.put(userId, encKey);
		containers.put(id, container);
		return id;
	}

	private String storage(String path, JSONObject req, JSONObject data) throws JSONException {
		String userId = tokens.get(req.optString("user_token"));
		if (userId == null)
			return ERROR_NOT_LOGGED_IN;
		if (path.equals("apis/storage/container/create")) {
			data.put("container_id", createContainer(userId, req.getJSONObject("enc_container_key")));
			return OK;
		}
		Container container = containers.get(req.optString("container_id"));
		if (container == null || !container.keys.containsKey(userId))
			return ERROR_NO_SUCH_CONTAINER;
		switch (path) {
			case "apis/storage/container/cas":
				if (!container.timestamp.equals(req.optString("old_timestamp")))
					return "error_container_changed";
				// fall through
			case "apis/storage/container/set":
				container.timestamp = req.getString("timestamp");
				container.values = req.getJSONObject("container_values");
				return OK;
			case "apis/storage/container/get":
				data.put("enc_container_key", container.keys.get(userId));
				data.put("timestamp", container.timestamp);
				data.put("container_values", container.values);
				return OK;
			case "apis/storage/container/add_user":
				container.keys.put(req.getString("user_id"), req.getJSONObject("enc_container_key"));
				return OK;
			default:
				return "error_unknown_api";
		}
	}

	// ---- comms relay and the service apps behind it ----

	private class Relay extends WebSocketServer {

		Relay(InetSocketAddress address) {
			super(address);
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			conn.setAttachment(new Connection());
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			synchronized (StandInServer.this) {
				for (Set<WebSocket> set : subscribers.values())
					set.remove(conn);
			}
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			ex.printStackTrace();
		}

		@Override
		public void onStart() { }

		@Override
		public void onMessage(WebSocket conn, String text) {
			Connection state = conn.getAttachment();
			try {
				JSONObject msg = new JSONObject(text);
				synchronized (StandInServer.this) {
					switch (msg.getString("type")) {
						case "get_challenge":
							state.challenge = randomToken();
							conn.send(new JSONObject().put("type", "get_challenge_response").put("challenge", state.challenge).toString());
							break;
						case "authenticate":
							authenticate(conn, state, msg);
							break;
						case "subscribe":
							if (msg.optBoolean("authRequired") && state.userId == null) {
								notAuthenticated(conn, "subscribe");
							} else {
								String channel = msg.getString("channel");
								if (!subscribers.containsKey(channel))
									subscribers.put(channel, new HashSet<WebSocket>());
								subscribers.get(channel).add(conn);
							}
							break;
						case "send":
							if (msg.optBoolean("authenticated") && state.userId == null) {
								notAuthenticated(conn, "send");
							} else {
								deliver(msg.getString("channel"), msg.getJSONObject("message"));
							}
							break;
					}
				}
			} catch (JSONException e) {
				System.out.println("Stand-in relay: unreadable frame " + text);
			}
		}

		private void notAuthenticated(WebSocket conn, String what) throws JSONException {
			conn.send(new JSONObject().put("type", "error").put("error_type", "error_comms_not_authenticated")
				.put("message", what + " needs an authenticated connection").toString());
		}

		/** The certificate must carry the key authority's signature, and its key must sign the challenge. */
		private void authenticate(WebSocket conn, Connection state, JSONObject msg) throws JSONException {
			JSONObject cert = msg.getJSONObject("certificate");
			JSONObject pub = cert.getJSONObject("pubKey");
			JSONObject sig = msg.getJSONObject("signature");
			String userId = cert.getString("userId");
			String challenge = msg.getString("challenge");
			if (certified(cert) && challenge.equals(state.challenge)
					&& verify(pub.getString("qx"), pub.getString("qy"), challenge, sig.getString("r"), sig.getString("s"), userId)) {
				state.userId = userId;
				state.challenge = null;
			} else {
				notAuthenticated(conn, "authenticate");
			}
		}
	}

	/** Hands a message to every subscriber of the channel, and to the service app listening on it. */
	private void deliver(String channel, JSONObject message) throws JSONException {
		String frame = new JSONObject().put("type", "message").put("channel", channel).put("message", message).toString();
		Set<WebSocket> set = subscribers.get(channel);
		if (set != null) {
			for (WebSocket conn : set)
				conn.send(frame);
		}
		String prefix = "user-" + keyAuthorityId + "-";
		if (channel.startsWith(prefix) && message.optString("msg_type").equals("reply_requested")) {
			JSONObject request = message.getJSONObject("msg_data");
			JSONObject call = new JSONObject(request.getString("message")).getJSONObject("msg_data");
			Object answer = serviceCall(channel.substring(prefix.length()), call);
			deliver("reply-" + request.getString("rid") + "-default", new JSONObject().put("msg_type", "default").put("msg_data", answer));
		}
	}

	/** The directory and login services: what each answers to one call. */
	private Object serviceCall(String service, JSONObject call) throws JSONException {
		String api = service + "/" + call.optString("api_call");
		String publicKey = call.optString("publicKey");
		switch (api) {
			case "directory_service/new_user_request": {
				String[] key = signedNewUserKey(call, appId);
				return key == null ? "error_could_not_sign_up" : certificate(call.getString("user_id"), key);
			}
			case "login_service/enroll_public_data":
				publicData.put(publicKey, new JSONArray().put(publicKey).put(call.getJSONArray("encPrivateKey")).put(call.optString("verificationProof")));
				return "{}";
			case "login_service/enroll_private_data":
				exponents.put(publicKey, new BigInteger(call.getString("exponent"), 16));
				return "{}";
			case "login_service/retrieve_public_data":
				return new JSONObject().put("data", publicData.get(publicKey)).toString();
			case "login_service/login": {
				BigInteger exponent = exponents.get(publicKey);
				if (exponent == null)
					return "{}";
				BigInteger blinded = new BigInteger(call.getString("blindedPass"), 16);
				return new JSONObject().put("data", blinded.modPow(exponent, modulus()).toString(16)).toString();
			}
			default:
				return "error_unknown_api";
		}
	}

	/** RemoteCredentialStorage's own modulus. */
	private static BigInteger modulus() {
		try {
			Field p = Class.forName("io.adrenaline.RemoteCredentialStorage").getDeclaredField("P");
			p.setAccessible(true);
			return (BigInteger) p.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
