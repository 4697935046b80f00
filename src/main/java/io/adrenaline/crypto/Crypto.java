/*
 * Empty class that exposes the CryptoConstants values through inheritance, for example
 * Crypto.kSymCipher.
 */
package io.adrenaline.crypto;

public class Crypto implements CryptoConstants {

  
}
