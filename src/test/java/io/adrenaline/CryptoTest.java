package io.adrenaline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.adrenaline.crypto.EncryptedMessage;
import io.adrenaline.crypto.EncryptedObject;
import io.adrenaline.crypto.PrivateKey;
import io.adrenaline.crypto.PublicKey;
import io.adrenaline.crypto.Signature;
import io.adrenaline.crypto.SymmetricKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

	@Before
	public void init() {
		AdrenalineIo.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void signatureVerifiesOnlyTheSignedMessage() {
		// The constructor's argument becomes the user id that the signatures carry, as the first
		// assertion checks.
		PrivateKey alice = new PrivateKey("alice");
		Signature sig = alice.signMessage("pay bob 10");
		assertEquals("alice", sig.getUserId());
		assertTrue(alice.getPublicKey().verifySignature("pay bob 10", sig));
		assertFalse(alice.getPublicKey().verifySignature("pay bob 99", sig));
		// The last check shows a signature is bound to the signer's key as well as the message: a
		// verifier built from a different key refuses it.
		assertFalse(new PrivateKey("eve").getPublicKey().verifySignature("pay bob 10", sig));
	}

	@Test
	public void keyRebuiltFromItsBase64Signs() {
		PrivateKey original = new PrivateKey("alice");
		// A key rebuilt from its exported base64 form must make signatures that the original's
		// public key accepts.
		PrivateKey rebuilt = new PrivateKey("alice", original.base64Key());
		assertTrue(original.getPublicKey().verifySignature("hello", rebuilt.signMessage("hello")));
	}

	@Test
	public void symmetricKeyDecryptsOnlyItsOwnUntamperedText() {
		SymmetricKey key = new SymmetricKey();
		EncryptedObject enc = key.encrypt("{\"a\":1}");
		assertEquals("{\"a\":1}", new SymmetricKey(key.base64Key()).decrypt(enc));
		// Decrypting with a different key is expected to give an empty string rather than throw,
		// so empty marks failure here.
		assertEquals("", new SymmetricKey().decrypt(enc));
		// Only the ciphertext is swapped for one made under another key, so this checks that
		// tampering is caught and not just a wrong key.
		enc.setCipherText(new SymmetricKey().encrypt("{\"a\":2}").getCipherText());
		assertEquals("", key.decrypt(enc));
	}

	@Test
	public void encryptedMessageReadOnlyWithTheSendersKey() {
		PrivateKey alice = new PrivateKey("alice");
		PrivateKey bob = new PrivateKey("bob");
		EncryptedMessage msg = alice.encryptMessage("hi bob", bob.getPublicKey(), "bob");
		assertEquals("alice", msg.getSessionSignature().getUserId());
		assertEquals("hi bob", bob.decryptMessage(msg, alice.getPublicKey()));
		// Both a wrong claimed sender key and a wrong recipient key give null, unlike
		// SymmetricKey.decrypt, which gives an empty string.
		assertNull(bob.decryptMessage(msg, new PrivateKey("eve").getPublicKey()));
		assertNull(new PrivateKey("eve").decryptMessage(msg, alice.getPublicKey()));
	}

	@Test
	public void bothSidesDeriveTheSameKey() {
		PrivateKey alice = new PrivateKey("alice");
		PrivateKey bob = new PrivateKey("bob");
		PublicKey bobPub = bob.getPublicKey();
		String key = alice.deriveSymmetricKey(bobPub);
		// Each side pairs its own private key with the other's public key, and both must reach the
		// same string, which then works as a SymmetricKey.
		assertEquals(key, bob.deriveSymmetricKey(alice.getPublicKey()));
		assertEquals("x", new SymmetricKey(key).decrypt(new SymmetricKey(key).encrypt("x")));
	}
}
