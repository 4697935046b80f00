/*
 * Java handle over a native encrypted-message record. The record holds two session public-key
 * coordinate strings, a session cipher string, a session Signature, an EncryptedObject and a
 * recipient id. Each accessor forwards the held pointer and this handle to CryptoJNI.
 * PrivateKey.encryptMessage returns such a handle, and PrivateKey.decryptMessage takes one.
 */
package io.adrenaline.crypto;

public class EncryptedMessage {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected EncryptedMessage(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(EncryptedMessage obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that concurrent delete() and finalization see one consistent ownership flag.
   * The pointer is zeroed even for non-owning handles, so any later accessor passes 0 to native
   * code.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CryptoJNI.delete_EncryptedMessage(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setSessionPubQx(String value) {
    CryptoJNI.EncryptedMessage_sessionPubQx_set(swigCPtr, this, value);
  }

  public String getSessionPubQx() {
    return CryptoJNI.EncryptedMessage_sessionPubQx_get(swigCPtr, this);
  }

  public void setSessionPubQy(String value) {
    CryptoJNI.EncryptedMessage_sessionPubQy_set(swigCPtr, this, value);
  }

  public String getSessionPubQy() {
    return CryptoJNI.EncryptedMessage_sessionPubQy_get(swigCPtr, this);
  }

  public void setSessionCipher(String value) {
    CryptoJNI.EncryptedMessage_sessionCipher_set(swigCPtr, this, value);
  }

  public String getSessionCipher() {
    return CryptoJNI.EncryptedMessage_sessionCipher_get(swigCPtr, this);
  }

  public void setSessionSignature(Signature value) {
    // getCPtr maps a null value to pointer 0 before the native setter runs. The Java object is
    // passed as well, so it stays reachable during the call.
    CryptoJNI.EncryptedMessage_sessionSignature_set(swigCPtr, this, Signature.getCPtr(value), value);
  }

  public Signature getSessionSignature() {
    long cPtr = CryptoJNI.EncryptedMessage_sessionSignature_get(swigCPtr, this);
    // The returned handle does not own the native signature, so its delete() never calls
    // delete_Signature.
    return (cPtr == 0) ? null : new Signature(cPtr, false);
  }

  public void setEncryptedObject(EncryptedObject value) {
    CryptoJNI.EncryptedMessage_encryptedObject_set(swigCPtr, this, EncryptedObject.getCPtr(value), value);
  }

  public EncryptedObject getEncryptedObject() {
    long cPtr = CryptoJNI.EncryptedMessage_encryptedObject_get(swigCPtr, this);
    // Returns a non-owning handle over the embedded object; a 0 pointer becomes null.
    return (cPtr == 0) ? null : new EncryptedObject(cPtr, false);
  }

  public void setRecipId(String value) {
    CryptoJNI.EncryptedMessage_recipId_set(swigCPtr, this, value);
  }

  public String getRecipId() {
    return CryptoJNI.EncryptedMessage_recipId_get(swigCPtr, this);
  }

  public EncryptedMessage() {
    // Creates and owns a fresh native record, so delete() or finalization releases it through
    // delete_EncryptedMessage.
    this(CryptoJNI.new_EncryptedMessage(), true);
  }

}
