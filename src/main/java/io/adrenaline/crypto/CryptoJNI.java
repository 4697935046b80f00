/*
 * Declares the native entry points behind the wrapper classes: one static method per constructor,
 * destructor, field accessor, method or constant of the native types. Object arguments travel as a
 * long pointer, usually followed by the Java wrapper itself. Returned objects come back as a long
 * pointer, which the wrappers turn into null when it is 0 and otherwise wrap without ownership.
 * Constants are read through parameterless _get methods. The public constructors take ownership of
 * the pointers that the new_ methods return.
 */
package io.adrenaline.crypto;

public class CryptoJNI {
  /**
   * Constant getters such as this one are called from static initializers, so they run before any
   * object exists. If the native implementations are not yet linked, that class initialization
   * fails with UnsatisfiedLinkError.
   */
  public final static native String kSymCipher_get();
  /**
   * Overloaded native constructors are told apart by the __SWIG_0 and __SWIG_1 suffixes, which
   * follow the Java overloads in the same order.
   */
  public final static native long new_SymmetricKey__SWIG_0();
  public final static native long new_SymmetricKey__SWIG_1(String jarg1);
  /**
   * The double underscore comes from the Java method name _encrypt, which takes an IV; the plain
   * SymmetricKey_encrypt below takes no IV argument.
   */
  public final static native long SymmetricKey__encrypt(long jarg1, SymmetricKey jarg1_, String jarg2, String jarg3);
  public final static native long SymmetricKey_encrypt(long jarg1, SymmetricKey jarg1_, String jarg2);
  /**
   * Each instance call passes the object's pointer and then the wrapper itself. Holding the
   * wrapper as an argument keeps it reachable during the call, so its finalizer cannot release the
   * native object while native code is still using it.
   */
  public final static native String SymmetricKey_decrypt(long jarg1, SymmetricKey jarg1_, long jarg2, EncryptedObject jarg2_);
  public final static native String SymmetricKey_base64Key(long jarg1, SymmetricKey jarg1_);
  /**
   * The six symmetric-key size constants are read by SymmetricKey's static fields; their values
   * exist only on the native side.
   */
  public final static native int SymmetricKey_kKeyLenBits_get();
  public final static native int SymmetricKey_kKeyLenBytes_get();
  public final static native int SymmetricKey_kIvLenBits_get();
  public final static native int SymmetricKey_kIvLenBytes_get();
  public final static native int SymmetricKey_kTagLenBits_get();
  public final static native int SymmetricKey_kTagLenBytes_get();
  /**
   * Destructors take only the raw pointer. The wrappers call them at most once, because they clear
   * their ownership flag first.
   */
  public final static native void delete_SymmetricKey(long jarg1);
  public final static native long new_PublicKey(String jarg1, String jarg2);
  /**
   * Byte-buffer overload: jarg2 is a raw uint8_t address and jarg3 is the length that goes with
   * it.
   */
  public final static native boolean PublicKey_verifySignature__SWIG_0(long jarg1, PublicKey jarg1_, long jarg2, int jarg3, long jarg4, Signature jarg4_);
  public final static native boolean PublicKey_verifySignature__SWIG_1(long jarg1, PublicKey jarg1_, String jarg2, long jarg3, Signature jarg3_);
  /**
   * PublicKey field accessors use the native member names m_qxBase64 and m_qyBase64, and the Java
   * getters and setters keep those names.
   */
  public final static native void PublicKey_m_qxBase64_set(long jarg1, PublicKey jarg1_, String jarg2);
  public final static native String PublicKey_m_qxBase64_get(long jarg1, PublicKey jarg1_);
  public final static native void PublicKey_m_qyBase64_set(long jarg1, PublicKey jarg1_, String jarg2);
  public final static native String PublicKey_m_qyBase64_get(long jarg1, PublicKey jarg1_);
  public final static native void delete_PublicKey(long jarg1);
  /**
   * The one-argument and two-argument PrivateKey constructors map to __SWIG_0 and __SWIG_1
   * respectively.
   */
  public final static native long new_PrivateKey__SWIG_0(String jarg1);
  public final static native long new_PrivateKey__SWIG_1(String jarg1, String jarg2);
  public final static native String PrivateKey_base64Key(long jarg1, PrivateKey jarg1_);
  public final static native String PrivateKey_userId(long jarg1, PrivateKey jarg1_);
  public final static native long PrivateKey_signMessage__SWIG_0(long jarg1, PrivateKey jarg1_, long jarg2, int jarg3);
  public final static native long PrivateKey_signMessage__SWIG_1(long jarg1, PrivateKey jarg1_, String jarg2);
  public final static native long PrivateKey_getPublicKey(long jarg1, PrivateKey jarg1_);
  /**
   * Returns a Java String directly, so the result needs no wrapper and no release.
   */
  public final static native String PrivateKey_deriveSymmetricKey(long jarg1, PrivateKey jarg1_, long jarg2, PublicKey jarg2_);
  /**
   * Pointer-returning methods like this one yield 0 for no result, which the wrapper turns into
   * null.
   */
  public final static native long PrivateKey_createChalResp(long jarg1, PrivateKey jarg1_, String jarg2);
  /**
   * Arguments follow the Java signature order, with the PublicKey pointer and its wrapper placed
   * where the Java parameter sits.
   */
  public final static native long PrivateKey_encryptMessage(long jarg1, PrivateKey jarg1_, String jarg2, long jarg3, PublicKey jarg3_, String jarg4);
  public final static native String PrivateKey_decryptMessage(long jarg1, PrivateKey jarg1_, long jarg2, EncryptedMessage jarg2_, long jarg3, PublicKey jarg3_);
  public final static native void delete_PrivateKey(long jarg1);
  /**
   * These constants back CryptoConstants rather than a class, so they carry no type prefix.
   */
  public final static native int k384NumBytes_get();
  public final static native String kEcdsaCipher_get();
  public final static native String kEcdhCipher_get();
  /**
   * Field accessors come in _set and _get pairs named after the native field, for example
   * EncryptedObject's iv.
   */
  public final static native void EncryptedObject_iv_set(long jarg1, EncryptedObject jarg1_, String jarg2);
  public final static native String EncryptedObject_iv_get(long jarg1, EncryptedObject jarg1_);
  public final static native void EncryptedObject_cipherText_set(long jarg1, EncryptedObject jarg1_, String jarg2);
  public final static native String EncryptedObject_cipherText_get(long jarg1, EncryptedObject jarg1_);
  public final static native void EncryptedObject_mac_set(long jarg1, EncryptedObject jarg1_, String jarg2);
  public final static native String EncryptedObject_mac_get(long jarg1, EncryptedObject jarg1_);
  public final static native void EncryptedObject_cipher_set(long jarg1, EncryptedObject jarg1_, String jarg2);
  public final static native String EncryptedObject_cipher_get(long jarg1, EncryptedObject jarg1_);
  public final static native long new_EncryptedObject();
  public final static native void delete_EncryptedObject(long jarg1);
  public final static native long new_Signature__SWIG_0();
  public final static native long new_Signature__SWIG_1(String jarg1, String jarg2, String jarg3);
  /**
   * Field names keep the native capitalisation R and S, while the Java wrapper exposes them as
   * setR and getR.
   */
  public final static native void Signature_R_set(long jarg1, Signature jarg1_, String jarg2);
  public final static native String Signature_R_get(long jarg1, Signature jarg1_);
  public final static native void Signature_S_set(long jarg1, Signature jarg1_, String jarg2);
  public final static native String Signature_S_get(long jarg1, Signature jarg1_);
  public final static native void Signature_cipher_set(long jarg1, Signature jarg1_, String jarg2);
  public final static native String Signature_cipher_get(long jarg1, Signature jarg1_);
  public final static native void Signature_userId_set(long jarg1, Signature jarg1_, String jarg2);
  public final static native String Signature_userId_get(long jarg1, Signature jarg1_);
  public final static native void delete_Signature(long jarg1);
  public final static native void EncryptedMessage_sessionPubQx_set(long jarg1, EncryptedMessage jarg1_, String jarg2);
  public final static native String EncryptedMessage_sessionPubQx_get(long jarg1, EncryptedMessage jarg1_);
  public final static native void EncryptedMessage_sessionPubQy_set(long jarg1, EncryptedMessage jarg1_, String jarg2);
  public final static native String EncryptedMessage_sessionPubQy_get(long jarg1, EncryptedMessage jarg1_);
  public final static native void EncryptedMessage_sessionCipher_set(long jarg1, EncryptedMessage jarg1_, String jarg2);
  public final static native String EncryptedMessage_sessionCipher_get(long jarg1, EncryptedMessage jarg1_);
  /**
   * Object-valued field setters take the value's pointer (0 for null) plus the value's wrapper.
   */
  public final static native void EncryptedMessage_sessionSignature_set(long jarg1, EncryptedMessage jarg1_, long jarg2, Signature jarg2_);
  /**
   * Object-valued getters return a native pointer, which the caller wraps without ownership.
   */
  public final static native long EncryptedMessage_sessionSignature_get(long jarg1, EncryptedMessage jarg1_);
  public final static native void EncryptedMessage_encryptedObject_set(long jarg1, EncryptedMessage jarg1_, long jarg2, EncryptedObject jarg2_);
  public final static native long EncryptedMessage_encryptedObject_get(long jarg1, EncryptedMessage jarg1_);
  public final static native void EncryptedMessage_recipId_set(long jarg1, EncryptedMessage jarg1_, String jarg2);
  public final static native String EncryptedMessage_recipId_get(long jarg1, EncryptedMessage jarg1_);
  public final static native long new_EncryptedMessage();
  public final static native void delete_EncryptedMessage(long jarg1);
  public final static native void ChallengeResponse_signature_set(long jarg1, ChallengeResponse jarg1_, long jarg2, Signature jarg2_);
  public final static native long ChallengeResponse_signature_get(long jarg1, ChallengeResponse jarg1_);
  public final static native void ChallengeResponse_challenge_set(long jarg1, ChallengeResponse jarg1_, String jarg2);
  public final static native String ChallengeResponse_challenge_get(long jarg1, ChallengeResponse jarg1_);
  /**
   * Used only by the public ChallengeResponse constructor; PrivateKey.createChalResp gets its
   * record through PrivateKey_createChalResp instead.
   */
  public final static native long new_ChallengeResponse();
  public final static native void delete_ChallengeResponse(long jarg1);
}
