package io.adrenaline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.SecureRandom;

import org.junit.Test;

public class UserTest extends ServerSetup {

	@Test
	public void logInAgainAfterLogOutOnlyWithTheRightPassword() {
		String userId = signUp();
		UserObject loggedOut = User.getCurrentUser();
		loggedOut.logOut();
		assertNull(User.getCurrentUser());
		// After log-out the old user object no longer gives its container.
		assertNull(loggedOut.getContainer());

		assertEquals(AdrenalineIo.ERROR_INCORRECT_PASSWORD, User.logIn(userId, "wrong").status());
		assertNull(User.getCurrentUser());

		assertEquals(AdrenalineIo.RETURN_OK, User.logIn(userId, PASSWORD).status());
		UserObject user = User.getCurrentUser();
		assertEquals(userId, user.getUserId());
		assertNotNull(user.getToken());
		// A successful fetch of the user's own container shows storage is usable again after
		// log-in, beyond getting a token.
		assertEquals(AdrenalineIo.RETURN_OK, user.getContainer().fetch().status());
	}

	@Test
	public void takenIdCannotSignUpAgain() {
		String userId = signUp();
		User.getCurrentUser().logOut();
		assertFalse(User.signUp(userId, "another").ok());
	}

	@Test
	public void userIdOutsideLatin1SignsUp() {
		// The Cyrillic prefix puts the id outside Latin-1; only the sign-up status is checked.
		String userId = "гость" + Math.abs(new SecureRandom().nextInt());
		assertEquals(AdrenalineIo.RETURN_OK, User.signUp(userId, PASSWORD).status());
	}

	@Test
	public void appDetailsComeFromTheServer() {
		ApiResponse details = AdrenalineIo.getAppDetails();
		assertTrue(details.ok());
		assertEquals(AdrenalineIo.APP_ID, details.getString("app_id"));
	}

	@Test
	public void fetchedUserHasAVerifiedKey() {
		String first = signUp();
		signUp(); // drops the cached first user
		// getUser reads only the cache, so it gives null until fetchUser fills it.
		assertNull(User.getUser(first));
		assertTrue(User.fetchUser(first).ok());
		assertTrue(User.getUser(first).hasPublicKey());
		assertEquals(AdrenalineIo.ERROR_PUBLIC_KEY_NOT_FOUND, User.fetchUser("nobody-" + first).status());
	}
}
