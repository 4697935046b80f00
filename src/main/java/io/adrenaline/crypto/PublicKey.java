/*
 * Java handle over a native public key built from qx and qy strings. It checks a Signature against
 * a message given either as a String or as a raw byte buffer with a length. It also exposes the
 * stored base64 coordinate strings through getters and setters.
 */
package io.adrenaline.crypto;

public class PublicKey {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected PublicKey(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PublicKey obj) {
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
        CryptoJNI.delete_PublicKey(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public PublicKey(String qx, String qy) {
    // Owning constructor: handles from PrivateKey.getPublicKey are non-owning, so only keys built
    // here free their native key on delete().
    this(CryptoJNI.new_PublicKey(qx, qy), true);
  }

  public boolean verifySignature(SWIGTYPE_p_uint8_t msg, int msgLen, Signature signature) {
    // A null signature or buffer is sent as pointer 0; the boolean result comes straight from
    // native code.
    return CryptoJNI.PublicKey_verifySignature__SWIG_0(swigCPtr, this, SWIGTYPE_p_uint8_t.getCPtr(msg), msgLen, Signature.getCPtr(signature), signature);
  }

  public boolean verifySignature(String msg, Signature signature) {
    return CryptoJNI.PublicKey_verifySignature__SWIG_1(swigCPtr, this, msg, Signature.getCPtr(signature), signature);
  }

  public void setM_qxBase64(String value) {
    CryptoJNI.PublicKey_m_qxBase64_set(swigCPtr, this, value);
  }

  public String getM_qxBase64() {
    return CryptoJNI.PublicKey_m_qxBase64_get(swigCPtr, this);
  }

  public void setM_qyBase64(String value) {
    CryptoJNI.PublicKey_m_qyBase64_set(swigCPtr, this, value);
  }

  public String getM_qyBase64() {
    return CryptoJNI.PublicKey_m_qyBase64_get(swigCPtr, this);
  }

}
