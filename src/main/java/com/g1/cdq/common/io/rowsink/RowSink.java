package com.g1.cdq.common.io.rowsink;

import java.io.IOException;

/**
 * RowSink is an interface which defines interactions with a sink for rows and fields.
 * Implementing classes provide a sink for data which is receiving rows of data
 * through <tt>setFieldValue</tt> calls on the fields in each row, and writes these
 * rows to the output stream when the caller calls <tt>putRow</tt>.  RowSinks are not
 * responsible for writing headers or any extra schema information, but the
 * <tt>getFieldName</tt> methods are provided for convenience.
 */
public interface RowSink
{
  /**
   * Get the number of fields output by this RowSink.
   * @return the number of fields expected by a call to {@link #setFieldValue}.
   */
  int getFieldCount();

  /**
   * Get the name of a field output by this RowSink.
   * @param field Field number in each row output by this RowSink.
   * @return The name of the field with number given by <i>field</i>
   */
  String getFieldName( int field );

  /**
   * Set a new value in the row currently being output by this RowSink.
   * @param field The number of the field to set in the current row.
   * @param value The string value to write into the specified field.
   */
  void setFieldValue( int field, String value );

  /**
   * Causes this RowSink to write the current row values as a row in the output stream.
   * After <tt>putRow</tt> is called, subsequent calls to <tt>setFieldValue</tt> will
   * have no effect upon previous rows.
   * @throws IOException If there is an output error.
   */
  void putRow() throws IOException;

  /**
   * Close the current row sink, and release any resource associated with it.
   * @throws IOException If there is an output error.
   */
  void close() throws IOException;
}
