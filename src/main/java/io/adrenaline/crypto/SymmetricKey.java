/*
 * Java handle over a native symmetric key, either created fresh or rebuilt from a base64 key
 * string. It encrypts a String into an EncryptedObject and decrypts one back. Its key, IV and tag
 * sizes are read from native code as class constants.
 */
package io.adrenaline.crypto;

public class SymmetricKey {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected SymmetricKey(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SymmetricKey obj) {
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
        CryptoJNI.delete_SymmetricKey(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public SymmetricKey() {
    this(CryptoJNI.new_SymmetricKey__SWIG_0(), true);
  }

  public SymmetricKey(String base64Key) {
    this(CryptoJNI.new_SymmetricKey__SWIG_1(base64Key), true);
  }

  public EncryptedObject _encrypt(String plainText, String iv) {
    // _encrypt takes the IV from the caller, while encrypt leaves the IV to native code. Both
    // return a non-owning EncryptedObject, or null when the native pointer is 0.
    long cPtr = CryptoJNI.SymmetricKey__encrypt(swigCPtr, this, plainText, iv);
    return (cPtr == 0) ? null : new EncryptedObject(cPtr, false);
  }

  public EncryptedObject encrypt(String plainText) {
    long cPtr = CryptoJNI.SymmetricKey_encrypt(swigCPtr, this, plainText);
    return (cPtr == 0) ? null : new EncryptedObject(cPtr, false);
  }

  public String decrypt(EncryptedObject encObj) {
    // A null encObj is sent as pointer 0.
    return CryptoJNI.SymmetricKey_decrypt(swigCPtr, this, EncryptedObject.getCPtr(encObj), encObj);
  }

  public String base64Key() {
    return CryptoJNI.SymmetricKey_base64Key(swigCPtr, this);
  }

  /**
   * These are set by native calls during class initialization, so loading this class fails with
   * UnsatisfiedLinkError if the native implementations are not linked yet.
   */
  public final static int kKeyLenBits = CryptoJNI.SymmetricKey_kKeyLenBits_get();
  public final static int kKeyLenBytes = CryptoJNI.SymmetricKey_kKeyLenBytes_get();
  public final static int kIvLenBits = CryptoJNI.SymmetricKey_kIvLenBits_get();
  public final static int kIvLenBytes = CryptoJNI.SymmetricKey_kIvLenBytes_get();
  public final static int kTagLenBits = CryptoJNI.SymmetricKey_kTagLenBits_get();
  public final static int kTagLenBytes = CryptoJNI.SymmetricKey_kTagLenBytes_get();
}
