package com.fennovex.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string, as the APOP login needs it
 */
public class MD5 {
  /** The digest engine, fed with the string */
  private MessageDigest digest;

  /**
   * Creates the digest of the given string
   *
   * @param text The string to digest
   */
  public MD5(String text) {
    try {
      digest = MessageDigest.getInstance("MD5");
    } catch(NoSuchAlgorithmException exc) {
      throw new RuntimeException(exc.getMessage());
    }
    // getBytes() uses the platform default charset, so non-ASCII text may digest differently
    // between platforms.
    digest.update(text.getBytes());
  } // MD5()

  /**
   * Ends the digest
   *
   * @return The 16 bytes of the digest
   */
  public byte[] finale() {
    return digest.digest();
  } // finale()

  /**
   * Writes bytes as lower-case hex
   *
   * @param data The bytes to write
   * @return Two hex digits a byte
   */
  public static String asHex(byte[] data) {
    StringBuffer result = new StringBuffer();
    for(int ii = 0; ii < data.length; ii++) {
      // OR with 0x100 forces three hex digits so substring(1) keeps exactly two, e.g. 0x0a gives
      // "10a", then "0a".
      result.append(Integer.toHexString((data[ii] & 0xff) | 0x100).substring(1));
    }
    return result.toString();
  } // asHex()
} // MD5
