/*
 * Checks that the hex conversions read negative values as unsigned and pad with zeros only while
 * the global zero-fill setting is on.
 */
package UnsignedNumberPkg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnsignedNumberTest {

  @Test
  public void NegativeValuesReadAsUnsigned() {
    assertEquals("DE", UnsignedNumber.ByteToHexString((byte) 0xDE));
    assertEquals("A55A", UnsignedNumber.ShortToHexString((short) 0xA55A));
    // The int -1 masked with 0xFFFFFFFFL becomes 4294967295, giving eight F digits rather than
    // sixteen.
    assertEquals("FFFFFFFF", UnsignedNumber.IntToHexString(-1));
    assertEquals("FFFFFFFFDEADBEEF", UnsignedNumber.LongToHexString(0xFFFFFFFFDEADBEEFL));
  }

  @Test
  public void ZeroFillPadsToFullWidthOnlyWhenOn() {
    try {
      UnsignedNumber.ZeroFill(true);
      assertEquals("05", UnsignedNumber.ByteToHexString((byte) 5));
      assertEquals("0005", UnsignedNumber.ShortToHexString((short) 5));
      assertEquals("00000005", UnsignedNumber.IntToHexString(5));
      // 0x62000080 has eight hex digits, so padding adds eight zeros to reach sixteen.
      assertEquals("0000000062000080", UnsignedNumber.LongToHexString(0x62000080L));
    } finally {
      // The setting is static, so resetting it here keeps it from leaking into other tests, even
      // when an assertion fails.
      UnsignedNumber.ZeroFill(false);
    }
    assertEquals("5", UnsignedNumber.ByteToHexString((byte) 5));
    assertEquals("62000080", UnsignedNumber.LongToHexString(0x62000080L));
  }
}
