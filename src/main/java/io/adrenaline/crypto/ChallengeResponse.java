/*
 * Java handle over a native record that pairs a challenge string with a Signature. Each accessor
 * forwards the held pointer to CryptoJNI, and the ownership flag decides whether delete() releases
 * the native record.
 */
package io.adrenaline.crypto;

public class ChallengeResponse {
  /**
   * Address of the native record; it becomes 0 after delete() runs.
   */
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected ChallengeResponse(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ChallengeResponse obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Clearing the flag before the native call means a second delete(), from finalize or
        // another thread, cannot reach delete_ChallengeResponse again.
        swigCMemOwn = false;
        CryptoJNI.delete_ChallengeResponse(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setSignature(Signature value) {
    CryptoJNI.ChallengeResponse_signature_set(swigCPtr, this, Signature.getCPtr(value), value);
  }

  public Signature getSignature() {
    long cPtr = CryptoJNI.ChallengeResponse_signature_get(swigCPtr, this);
    // Wrapped with ownership false, so deleting this Signature handle never calls
    // delete_Signature. A 0 pointer yields null.
    return (cPtr == 0) ? null : new Signature(cPtr, false);
  }

  public void setChallenge(String value) {
    CryptoJNI.ChallengeResponse_challenge_set(swigCPtr, this, value);
  }

  public String getChallenge() {
    return CryptoJNI.ChallengeResponse_challenge_get(swigCPtr, this);
  }

  public ChallengeResponse() {
    // The public constructor is the only path in this class that sets ownership to true.
    this(CryptoJNI.new_ChallengeResponse(), true);
  }

}
