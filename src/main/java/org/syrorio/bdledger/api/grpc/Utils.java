/*
 * Converts byte arrays to lowercase hex and back with one shared HexFormat; parseHex rejects
 * odd-length or non-hex input.
 */
package org.syrorio.bdledger.api.grpc;

import java.util.HexFormat;

public class Utils {
  private static final HexFormat hex = HexFormat.of();

  public static String byteArrayToHexString(byte[] bytes) {
    return hex.formatHex(bytes);
  }

  public static byte[] hexStringToByteArray(String s) {
    return hex.parseHex(s);
  }

}
