/*
 * Walks one session through the library's public calls in order, printing one EXAMPLE line per
 * call with its status and nothing asserted, so the output reads as a transcript. The calls are
 * app details, then a sign-up that makes the new user current, then a message to that user's own
 * chat channel that a handler picks up. Next a container is saved and re-read after the cache is
 * cleared, and the run ends with log-out followed by a log-in with a wrong and then the right
 * password.
 */
package io.adrenaline.example;

import io.adrenaline.AdrenalineIo;
import io.adrenaline.ApiResponse;
import io.adrenaline.MessageHandler;
import io.adrenaline.Storage;
import io.adrenaline.User;
import io.adrenaline.UserObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, run under Robolectric against the servers that the settings asset names:
 * mvn -B -ntp test -Dtest=Example [-Dexample.user=ID]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * The same value is used to sign up and for the final log-in, which is expected to succeed
	 * only because the two match.
	 */
	private static final String PASSWORD = "example password";

	/**
	 * The values text is extra context, left off together with its leading space when empty.
	 */
	private static void print(String call, ApiResponse response, String values) {
		System.out.println("EXAMPLE " + call + ": " + response.status() + (values.isEmpty() ? "" : " " + values));
	}

	@Test
	public void run() throws Exception {
		AdrenalineIo.init(RuntimeEnvironment.getApplication());
		// A fixed id can be given with -Dexample.user; otherwise the current time in milliseconds
		// gives a new id each run, because sign-up is refused for an id already taken.
		String userId = System.getProperty("example.user", "example" + System.currentTimeMillis());

		ApiResponse details = AdrenalineIo.getAppDetails();
		print("getAppDetails", details, "app_id=" + details.getString("app_id"));

		print("signUp " + userId, User.signUp(userId, PASSWORD), "");
		UserObject me = User.getCurrentUser();

		// The queue lets the handler hand the message over to this thread, which blocks on it
		// below.
		final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<JSONObject>();
		me.getChannel("chat").addHandler(new MessageHandler() {
			public void onMessage(JSONObject msg) {
				inbox.add(msg);
			}
		});
		print("sendMessage", me.sendMessage("chat", new JSONObject().put("text", "hello from the example")), "");
		// poll gives null once 30 seconds pass with nothing received, so a lost message prints
		// null instead of hanging the run.
		System.out.println("EXAMPLE handler got: " + inbox.poll(30, TimeUnit.SECONDS));

		Storage.Container container = Storage.createContainer();
		container.set("colour", "blue");
		print("save", container.save(), "container_id=" + container.getId());
		// After the cache is cleared, the fetched colour has to come from the server's copy and
		// not from the object saved above.
		Storage.clearCache();
		Storage.Container fetched = Storage.getContainer(container.getId());
		print("fetch", fetched.fetch(), "colour=" + fetched.getString("colour"));

		me.logOut();
		// Expected to print null, since log-out leaves no current user.
		System.out.println("EXAMPLE logOut: current user " + User.getCurrentUser());
		print("logIn with a wrong password", User.logIn(userId, "wrong password"), "");
		print("logIn", User.logIn(userId, PASSWORD), "user=" + User.getCurrentUser().getUserId());
	}
}
