/*
 * Filters a byte stream down to the section between a start marker and a stop marker. read()
 * slides a window of marker length over the source until it equals the start marker, drops any
 * '\n' or '\r' bytes right after it, then returns bytes one at a time until the window equals the
 * stop marker. With start "<L>" and stop "</L>", the input "xx<L>\nab</L>" yields 'a', then 'b',
 * then -1. An empty start marker skips the search, and a source that runs dry also ends the
 * stream.
 */
package ch.ralleren.ibus.internal;

import java.io.IOException;
import java.io.InputStream;

public class LicenseInputStream extends InputStream {
  protected InputStream is_;
  protected String start_;
  protected String stop_;
  protected char[] eol_ = { '\n', '\r' };

  protected byte[] buffer_;

  protected static final int ST_END = 0;
  protected static final int ST_INIT = 1;
  protected static final int ST_START = 2;
  protected static final int ST_READ = 3;
  protected static final int ST_SKIP = 4;
  protected int state_ = ST_INIT;

  /**
   * Number of valid bytes held at the front of buffer_; each refill tops it up to buffer_.length
   * until the source ends.
   */
  protected int mark_ = 0;

  public LicenseInputStream(InputStream is, String start, String stop) {
    this.is_ = is;
    this.start_ = ((start == null) ? "" : start);
    this.stop_ = ((stop == null) ? "" : stop);
  }

  public int read() throws IOException {
    int result = -2;

    while (result == -2) {
      // no buffered data left: end of stream
      if (mark_ == 0 && state_ != ST_INIT) {
        state_ = ST_END;
      }
      switch (state_) {
        case ST_INIT:
          buffer_ = new byte[Math.max(1, start_.length())];
          if (start_.length() > 0) {
            state_ = ST_START;
          } else {
            state_ = ST_READ;
          }
          break;
        case ST_START:
          // start string not parsed yet
          if (mark_ == start_.length() && start_.equals(new String(buffer_, 0, start_.length()))) {
            // start string is there - set up string comparison
            buffer_ = new byte[Math.max(1, stop_.length())];
            // The stop-sized window starts empty, so nothing is shifted below and the refill reads
            // the bytes that follow the start marker.
            mark_ = 0;
            if (eol_ != null) {
              state_ = ST_SKIP;
            } else {
              state_ = ST_READ;
            }
          }
          break;
        case ST_READ:
          // reading license data
          if (mark_ >= stop_.length() && stop_.equals(new String(buffer_, 0, stop_.length()))) {
            // stop pattern encountered
            return -1;
          }
          result = buffer_[0] & 0xff;
          break;
        case ST_SKIP:
          // skipping stuff between start pattern and newline
          boolean isSkipCharacterContained = false;
          for (int loop = 0; loop < eol_.length && !isSkipCharacterContained; loop++) {
            if (eol_[loop] == buffer_[0]) {
              isSkipCharacterContained = true;
            }
          }
          if (!isSkipCharacterContained) {
            result = buffer_[0] & 0xff;
            state_ = ST_READ;
          }
          break;
        case ST_END:
          return -1;
        default:
          throw new IOException("Unknown state in LicenseInputStream.");
      }
      // move one character ahead
      if (mark_ > 0) {
        // Drops the front byte, which was just compared, skipped or returned, before the window is
        // refilled.
        for (int loop = 1; loop < buffer_.length; loop++) {
          buffer_[loop - 1] = buffer_[loop];
        }
        mark_--;
      }
      int tmpRead;
      while (mark_ < buffer_.length && (tmpRead = is_.read()) != -1) {
        buffer_[mark_] = (byte)tmpRead;
        mark_++;
      }
    }
    return result;
  }

}
