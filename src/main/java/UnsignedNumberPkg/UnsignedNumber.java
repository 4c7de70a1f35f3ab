package UnsignedNumberPkg;

/**
 * Hex strings of numbers read as unsigned, upper case and without "0x".
 */
public class UnsignedNumber {

  // One global setting: pad each string with leading zeros to its type's full width.
  static boolean zeroFill=false;

  public static void ZeroFill(boolean on) {
    zeroFill=on;
  }

  public static String ByteToHexString(byte value) {
    return hex(value & 0xFFL, 2);
  }

  public static String ShortToHexString(short value) {
    return hex(value & 0xFFFFL, 4);
  }

  public static String IntToHexString(int value) {
    return hex(value & 0xFFFFFFFFL, 8);
  }

  public static String LongToHexString(long value) {
    return hex(value, 16);
  }

  static String hex(long value, int digits) {
    String text=Long.toHexString(value).toUpperCase();
    return zeroFill ? "0".repeat(digits-text.length())+text : text;
  }
}
