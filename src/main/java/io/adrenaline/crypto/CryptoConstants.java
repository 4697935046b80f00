/*
 * Exposes four native-defined values as interface constants, each fetched once through CryptoJNI
 * when the interface initializes.
 */
package io.adrenaline.crypto;

public interface CryptoConstants {
  public final static java.lang.String kSymCipher = CryptoJNI.kSymCipher_get();
  public final static int k384NumBytes = CryptoJNI.k384NumBytes_get();
  public final static java.lang.String kEcdsaCipher = CryptoJNI.kEcdsaCipher_get();
  public final static java.lang.String kEcdhCipher = CryptoJNI.kEcdhCipher_get();
}
