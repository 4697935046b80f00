package io.adrenaline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.adrenaline.crypto.PrivateKey;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class MessageTest extends ServerSetup {

	/** Adds a handler to the current user's own channel, sends it a message and waits for it. */
	private static JSONObject sendToSelf(String msgType, String text) throws Exception {
		UserObject me = User.getCurrentUser();
		final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
		me.getChannel(msgType).addHandler(new MessageHandler() {
			public void onMessage(JSONObject msg) {
				received.add(msg);
			}
		});
		assertEquals(AdrenalineIo.RETURN_OK, me.sendMessage(msgType, new JSONObject().put("text", text)).status());
		// Null after 30 seconds means the message never arrived, and the callers assert that it is
		// not null.
		return received.poll(30, TimeUnit.SECONDS);
	}

	@Test
	public void messageSentToAUserReachesItsHandler() throws Exception {
		signUp();
		JSONObject msg = sendToSelf("chat", "hello");
		assertNotNull(msg);
		assertEquals("hello", msg.getString("text"));
	}

	@Test
	public void messagesReachTheHandlerAgainAfterTheConnectionDrops() throws Exception {
		signUp();
		assertNotNull(sendToSelf("before_drop", "hello"));
		Thread.sleep(200); // the log-in's own authentication is done
		server.dropConnections();
		// Waits at most 100 × 50 ms = 5 s for the library to see the drop; if it never does, the
		// loop just ends and the send below still runs.
		for (int i = 0; i < 100 && Comms.isAuthenticated(); i++)
			Thread.sleep(50);
		// A fresh msg_type keeps the earlier handler out of this: only a message sent after the
		// drop can fill the new queue.
		assertNotNull(sendToSelf("after_drop", "again"));
	}

	@Test
	public void messageThatCannotBeReadHereIsDropped() throws Exception {
		// Two users are signed up so a message can be encrypted for the first while the second is
		// current.
		String other = signUp();
		User.getCurrentUser().logOut();
		signUp();
		UserObject me = User.getCurrentUser();
		// getUser below reads only the cache, so the other user is fetched first.
		assertTrue(User.fetchUser(other).ok());
		JSONObject forOther = new JSONObject().put("msg_type", "encrypted_message")
			.put("msg_data", Protocol.encryptedMessageToJson(me.encryptMessage("{}", User.getUser(other))));
		JSONObject fromUnknown = new JSONObject().put("msg_type", "encrypted_message")
			.put("msg_data", Protocol.encryptedMessageToJson(new PrivateKey("nobody-" + other).encryptMessage("{}", me.pubKey(), me.getUserId())));
		// The channel is fed directly, bypassing the relay; nothing is asserted, so the test
		// passes as long as none of the three calls throws.
		Channel channel = me.getChannel("encrypted_message");
		channel.routeMessageToHandlers(forOther); // not for the current user
		channel.routeMessageToHandlers(fromUnknown); // the sender's key cannot be fetched
		me.logOut();
		channel.routeMessageToHandlers(forOther); // no user is logged in
	}
}
