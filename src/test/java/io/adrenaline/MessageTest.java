package io.adrenaline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class MessageTest extends ServerSetup {

	@Test
	public void messageSentToAUserReachesItsHandler() throws Exception {
		signUp();
		UserObject me = User.getCurrentUser();
		final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
		me.getChannel("chat").addHandler(new MessageHandler() {
			public void onMessage(JSONObject msg) {
				received.add(msg);
			}
		});
		assertEquals(AdrenalineIo.RETURN_OK, me.sendMessage("chat", new JSONObject().put("text", "hello")).status());
		JSONObject msg = received.poll(30, TimeUnit.SECONDS);
		assertNotNull(msg);
		assertEquals("hello", msg.getString("text"));
	}
}
