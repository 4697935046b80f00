/*
 * Java handle over a native signature record with R, S, cipher and userId strings.
 * PrivateKey.signMessage produces one, PublicKey.verifySignature checks one, and ChallengeResponse
 * and EncryptedMessage embed one.
 */
package io.adrenaline.crypto;

public class Signature {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected Signature(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Signature obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Handles built with ownership false, as all of PrivateKey's returns are, only zero their
   * pointer here and never reach delete_Signature.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CryptoJNI.delete_Signature(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Signature() {
    this(CryptoJNI.new_Signature__SWIG_0(), true);
  }

  public Signature(String r, String s, String userId) {
    // Owning constructor that seeds r, s and userId; cipher can be filled afterwards through
    // setCipher.
    this(CryptoJNI.new_Signature__SWIG_1(r, s, userId), true);
  }

  public void setR(String value) {
    CryptoJNI.Signature_R_set(swigCPtr, this, value);
  }

  public String getR() {
    return CryptoJNI.Signature_R_get(swigCPtr, this);
  }

  public void setS(String value) {
    CryptoJNI.Signature_S_set(swigCPtr, this, value);
  }

  public String getS() {
    return CryptoJNI.Signature_S_get(swigCPtr, this);
  }

  public void setCipher(String value) {
    CryptoJNI.Signature_cipher_set(swigCPtr, this, value);
  }

  public String getCipher() {
    return CryptoJNI.Signature_cipher_get(swigCPtr, this);
  }

  public void setUserId(String value) {
    CryptoJNI.Signature_userId_set(swigCPtr, this, value);
  }

  public String getUserId() {
    return CryptoJNI.Signature_userId_get(swigCPtr, this);
  }

}
