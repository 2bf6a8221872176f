package util;

/** Byte helpers for the card's replies. */
public class ConvertUtil {
    /** The big-endian integer held in len bytes of b from off. */
    public static int toInt(byte[] b, int off, int len) {
        int v = 0;
        for (int i = off; i < off + len; i++) v = (v << 8) | (b[i] & 0xFF);
        return v;
    }

    public static String toHexString(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) sb.append(String.format("%02X", b[i] & 0xFF));
        return sb.toString();
    }
}
