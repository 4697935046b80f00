package io.adrenaline;

import static org.junit.Assert.assertEquals;

import io.adrenaline.stub.StandInServer;

import java.security.SecureRandom;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Inits the library and, once for the whole run, starts the server stand-in that it talks to. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerSetup {

	static final String PASSWORD = "correct horse";
	static StandInServer server;

	@Before
	public void startServer() throws Exception {
		AdrenalineIo.init(RuntimeEnvironment.getApplication());
		synchronized (ServerSetup.class) {
			if (server == null)
				server = StandInServer.start("src/main/assets/adrenalineio.js");
		}
	}

	@After
	public void logOut() {
		if (User.getCurrentUser() != null)
			User.getCurrentUser().logOut();
	}

	/** Signs up a new user, who is then the current user. */
	static String signUp() {
		String userId = "user" + Math.abs(new SecureRandom().nextInt());
		assertEquals(AdrenalineIo.RETURN_OK, User.signUp(userId, PASSWORD).status());
		return userId;
	}
}
