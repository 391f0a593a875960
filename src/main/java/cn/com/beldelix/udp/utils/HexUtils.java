/*
 * Turns a byte array into upper-case hex, two characters a byte.
 */
package cn.com.beldelix.udp.utils;

/**
 * Upper-case hex for logging received bytes: two digits a byte, nothing between them.
 */
public class HexUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0x0F drops sign extension: byte -1 shifts to -1, masks to 15, giving
            // "FF".
            stringBuilder.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return stringBuilder.toString();
    }
}
