package ch.ralleren.jms.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A copy of a byte array as a value: equal to another ByteArray with the same contents.
 */
public class ByteArray implements Serializable {
  private byte[] data_;

  public ByteArray(byte[] data) {
    // Cloned, so later writes to the caller's array leave this value alone; null stays null.
    data_ = data == null ? null : data.clone();
  }

  public byte[] data() {
    return data_;
  }

  public boolean equals(Object obj) {
    return obj instanceof ByteArray && Arrays.equals(data_, ((ByteArray) obj).data_);
  }

  public int hashCode() {
    return Arrays.hashCode(data_);
  }

  public String toString() {
    StringBuffer s = new StringBuffer("[");
    for (int i = 0; data_ != null && i < data_.length; i++) {
      if (i > 0) {
        s.append(' ');
      }
      // Bit 8 keeps the leading zero: byte 0x0a gives "10a", cut to "0a".
      s.append(Integer.toHexString((data_[i] & 0xff) | 0x100).substring(1));
    }
    return s.append(']').toString();
  }
}
