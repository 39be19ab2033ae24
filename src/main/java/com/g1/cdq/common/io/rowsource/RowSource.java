package com.g1.cdq.common.io.rowsource;

import java.io.IOException;
import java.util.Collection;

/**
 * Interface to define a source of rows of data.
 */
public interface RowSource
{
  /**
   * Return <tt>true</tt> if there are additional rows available
   * from this RowSource.
   * @return <tt>true</tt> if there are additional rows available
   * from this RowSource.
   */
  boolean hasMoreRows();

  /**
   * Position this RowSource to the next available row.
   * @throws IOException if input error occurs.
   */
  void nextRow() throws IOException;

  /**
   * Return the number of fields in each row of this RowSource.
   * @return the number of fields in each row of this RowSource.
   */
  int getFieldCount();

  /**
   * Return the name of the specified field
   * @param field Number of the field.
   * @return the name of the specified field.
   */
  String getFieldName( int field );

  /**
   * Return the names of all fields in each row of this RowSource.
   * @return Collection of String names.
   */
  Collection getFieldNames();

  /**
   * Return the value of the field specified in the current row
   * @param field Name of the field for which to return a value.
   * @return the value of the field specified in the current row.
   */
  String getFieldValue( String field );

  /**
   * Return the value of the field specified in the current row
   * @param field Number of the field for which to return a value.
   * @return the value of the field specified in the current row.
   */
  String getFieldValue( int field );

  /**
   * Close the current row source, and release any resource associated with it.
   * @throws IOException If there is an input error.
   */
  void close() throws IOException;
}
