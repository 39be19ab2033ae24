/*
 * Checked IOException raised when a record can't be parsed; it keeps the failure reason and the
 * raw record text, readable through getters.
 */
package com.g1.cdq.common.io.sort;

import java.io.IOException;

/**
 * Exception thrown in an attempt to parse a record
 */
public class RecordParseException extends IOException {
  private String reason;
  private String record;

  public RecordParseException(String reason, String record) {
    // Message reads as reason, colon, record, e.g. "bad field: a,b".
    super(reason + ": " + new String(record));
    this.reason = reason;
    this.record = record;
  }

  public String getReason() {
    return reason;
  }

  public String getRecord() {
    return record;
  }
}
