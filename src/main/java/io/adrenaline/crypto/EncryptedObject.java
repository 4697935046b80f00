/*
 * Java handle over a native symmetric-encryption result made of iv, cipher text, mac and cipher
 * strings. SymmetricKey.encrypt produces it and SymmetricKey.decrypt reads it back. Every field is
 * read and written through CryptoJNI using the held pointer.
 */
package io.adrenaline.crypto;

public class EncryptedObject {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected EncryptedObject(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Static so that it can accept null and return 0, which lets callers pass null straight on to
   * native methods.
   */
  protected static long getCPtr(EncryptedObject obj) {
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
        // Only reached for owning handles; handles returned by SymmetricKey or EncryptedMessage
        // skip this and only zero their pointer.
        CryptoJNI.delete_EncryptedObject(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setIv(String value) {
    CryptoJNI.EncryptedObject_iv_set(swigCPtr, this, value);
  }

  public String getIv() {
    return CryptoJNI.EncryptedObject_iv_get(swigCPtr, this);
  }

  public void setCipherText(String value) {
    CryptoJNI.EncryptedObject_cipherText_set(swigCPtr, this, value);
  }

  public String getCipherText() {
    return CryptoJNI.EncryptedObject_cipherText_get(swigCPtr, this);
  }

  public void setMac(String value) {
    CryptoJNI.EncryptedObject_mac_set(swigCPtr, this, value);
  }

  public String getMac() {
    return CryptoJNI.EncryptedObject_mac_get(swigCPtr, this);
  }

  public void setCipher(String value) {
    CryptoJNI.EncryptedObject_cipher_set(swigCPtr, this, value);
  }

  public String getCipher() {
    return CryptoJNI.EncryptedObject_cipher_get(swigCPtr, this);
  }

  public EncryptedObject() {
    // Owning constructor; handles returned by SymmetricKey.encrypt or
    // EncryptedMessage.getEncryptedObject are non-owning instead.
    this(CryptoJNI.new_EncryptedObject(), true);
  }

}
