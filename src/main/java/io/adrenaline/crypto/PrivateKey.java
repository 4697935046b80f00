/*
 * Java handle over a native private key tied to a user id. Its methods pass the key's pointer to
 * CryptoJNI to sign messages, obtain its PublicKey, derive a symmetric-key string against another
 * PublicKey and answer a challenge. They also encrypt or decrypt an EncryptedMessage for another
 * party's PublicKey. Every object it returns is wrapped without ownership, so in this class only
 * the constructors create handles that release native memory.
 */
package io.adrenaline.crypto;

public class PrivateKey {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected PrivateKey(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PrivateKey obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CryptoJNI.delete_PrivateKey(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public PrivateKey(String userId) {
    // Both constructors own the native key; the two-argument form also passes the string d to the
    // native constructor.
    this(CryptoJNI.new_PrivateKey__SWIG_0(userId), true);
  }

  public PrivateKey(String userId, String d) {
    this(CryptoJNI.new_PrivateKey__SWIG_1(userId, d), true);
  }

  public String base64Key() {
    return CryptoJNI.PrivateKey_base64Key(swigCPtr, this);
  }

  public String userId() {
    return CryptoJNI.PrivateKey_userId(swigCPtr, this);
  }

  public Signature signMessage(SWIGTYPE_p_uint8_t data, int len) {
    // The raw-byte overload needs an explicit length because the opaque buffer holds only an
    // address. A null buffer is sent as pointer 0.
    long cPtr = CryptoJNI.PrivateKey_signMessage__SWIG_0(swigCPtr, this, SWIGTYPE_p_uint8_t.getCPtr(data), len);
    return (cPtr == 0) ? null : new Signature(cPtr, false);
  }

  public Signature signMessage(String msg) {
    long cPtr = CryptoJNI.PrivateKey_signMessage__SWIG_1(swigCPtr, this, msg);
    return (cPtr == 0) ? null : new Signature(cPtr, false);
  }

  public PublicKey getPublicKey() {
    long cPtr = CryptoJNI.PrivateKey_getPublicKey(swigCPtr, this);
    // The returned key is non-owning, so deleting it never calls delete_PublicKey.
    return (cPtr == 0) ? null : new PublicKey(cPtr, false);
  }

  public String deriveSymmetricKey(PublicKey otherPubKey) {
    // Returns a String rather than a handle, so there is nothing to release; a null otherPubKey is
    // sent as pointer 0.
    return CryptoJNI.PrivateKey_deriveSymmetricKey(swigCPtr, this, PublicKey.getCPtr(otherPubKey), otherPubKey);
  }

  public ChallengeResponse createChalResp(String theirChal) {
    long cPtr = CryptoJNI.PrivateKey_createChalResp(swigCPtr, this, theirChal);
    return (cPtr == 0) ? null : new ChallengeResponse(cPtr, false);
  }

  public EncryptedMessage encryptMessage(String msg, PublicKey destPubKey, String destId) {
    long cPtr = CryptoJNI.PrivateKey_encryptMessage(swigCPtr, this, msg, PublicKey.getCPtr(destPubKey), destPubKey, destId);
    // The message handle is non-owning and null when the native pointer is 0. The destination key
    // and id are sent along with this key's pointer.
    return (cPtr == 0) ? null : new EncryptedMessage(cPtr, false);
  }

  public String decryptMessage(EncryptedMessage encMsg, PublicKey senderPubKey) {
    // Native code receives this key, the message and the sender's key together; either object
    // argument becomes pointer 0 when null.
    return CryptoJNI.PrivateKey_decryptMessage(swigCPtr, this, EncryptedMessage.getCPtr(encMsg), encMsg, PublicKey.getCPtr(senderPubKey), senderPubKey);
  }

}
