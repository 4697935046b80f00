package io.adrenaline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.junit.Test;

public class StorageTest extends ServerSetup {

	/** A container of the current user's, saved with one value. */
	private static String savedContainer(String value) throws Exception {
		Storage.Container container = Storage.createContainer();
		container.set("colour", value);
		assertEquals(AdrenalineIo.RETURN_OK, container.save().status());
		return container.getId();
	}

	@Test
	public void savedValuesComeBackAfterTheCacheIsCleared() throws Exception {
		signUp();
		String id = savedContainer("blue");
		Storage.clearCache();
		Storage.Container fetched = Storage.getContainer(id);
		assertEquals(AdrenalineIo.RETURN_OK, fetched.fetch().status());
		assertEquals("blue", fetched.getString("colour"));
	}

	@Test
	public void casSaveIsRefusedAfterAnotherSave() throws Exception {
		signUp();
		String id = savedContainer("blue");
		Storage.Container mine = Storage.getContainer(id);
		// The first compare-and-set save comes right after the plain save, with nothing changed in
		// between, so it is expected to succeed.
		assertTrue(mine.save(true).ok());

		Storage.clearCache();
		Storage.Container other = Storage.getContainer(id);
		// After the cache clear, getContainer gives a second object, which stands for another
		// client holding the same container.
		assertNotSame(mine, other);
		other.fetch();
		Thread.sleep(5); // a later timestamp
		other.set("colour", "red");
		assertTrue(other.save().ok());

		mine.set("colour", "green");
		// mine still holds the state from before other's save, which replaced the stored
		// timestamp, so this compare-and-set save is expected to be refused.
		assertFalse(mine.save(true).ok());
	}

	@Test
	public void sharedContainerIsReadByTheOtherUser() throws Exception {
		// The reader signs up and logs out first, so the owner is current when the container is
		// made and shared.
		String reader = signUp();
		User.getCurrentUser().logOut();
		signUp();
		String id = savedContainer("blue");
		assertTrue(User.fetchUser(reader).ok());
		assertTrue(Storage.getContainer(id).addUser(User.getUser(reader)).ok());
		User.getCurrentUser().logOut();

		assertTrue(User.logIn(reader, PASSWORD).ok());
		Storage.Container shared = Storage.getContainer(id);
		assertEquals(AdrenalineIo.RETURN_OK, shared.fetch().status());
		assertEquals("blue", shared.getString("colour"));
	}

	@Test
	public void saveWhileAnotherThreadSets() throws Exception {
		signUp();
		final Storage.Container container = Storage.createContainer();
		// 20000 values make each save take longer, widening the window in which the setter thread
		// changes the container mid-save.
		for (int i = 0; i < 20000; i++)
			container.set("key" + i, i);
		final AtomicBoolean saving = new AtomicBoolean(true);
		Thread setter = new Thread() {
			public void run() {
				try {
					while (saving.get()) {
						container.set("extra", 1);
						container.remove("extra");
					}
				} catch (JSONException e) { }
			}
		};
		setter.start();
		try {
			for (int i = 0; i < 3; i++)
				assertTrue(container.save().ok());
		} finally {
			// finally stops and joins the setter even when a save assertion fails, so the thread
			// does not outlive the test.
			saving.set(false);
			setter.join();
		}
	}

	@Test
	public void containerErrors() throws Exception {
		signUp();
		String id = savedContainer("blue");
		Storage.clearCache();
		// After the cache clear, saving a container that was looked up by id but never fetched is
		// expected to fail with ERROR_CONTAINER_KEY_NOT_FOUND.
		assertEquals(AdrenalineIo.ERROR_CONTAINER_KEY_NOT_FOUND, Storage.getContainer(id).save().status());
		assertEquals(AdrenalineIo.ERROR_NO_SUCH_CONTAINER, Storage.getContainer("no-" + id).fetch().status());
	}
}
