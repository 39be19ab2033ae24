package com.g1.cdq.common.io.rowsource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RowSource which takes its input from rows in an in-memory list.
 */
public class InMemoryRowSource implements RowSource
{
  private List _rowList;
  /**
   * -1 means before the first row, so nextRow must be called before any field access.
   */
  private int _currentRowIndex = -1;

  /**
   * Allocate a new, empty RowSource with no rows.
   */
  public InMemoryRowSource()
  {
    _rowList = new ArrayList();
  }

  /**
   * Add a new row to this RowSource
   * @param fieldNames Names of the fields in each row (assumed the same for all).
   * @param data The data in each row added to this RowSource
   */
  public void addRow( String[] fieldNames, String[] data )
  {
    _rowList.add(new Row( fieldNames, data ) );
  }


  /**
   * Return <tt>true</tt> if there are additional rows available
   * from this RowSource.
   * @return <tt>true</tt> if there are additional rows available
   * from this RowSource.
   */
  public boolean hasMoreRows()
  {
    // With three rows this is true at indices -1, 0 and 1, so nextRow can reach index 2 and no
    // further.
    return _currentRowIndex < _rowList.size()-1;
  }

  /**
   * Position this RowSource to the next available row.
   */
  public void nextRow()
  {
    // There is no bounds check; moving past the last row makes every accessor throw
    // IndexOutOfBoundsException.
    _currentRowIndex++;
  }


  /**
   * Return the number of fields in each row of this RowSource.
   * @return the number of fields in each row of this RowSource.
   */
  public int getFieldCount()
  {
    // Names and counts come from the current row, so rows may differ in their fields.
    return ((Row)_rowList.get( _currentRowIndex )).getFieldCount();
  }

  /**
   * Return the name of the specified field
   * @param field Number of the field.
   * @return the name of the specified field.
   */
  public String getFieldName( int field )
  {
    return ((Row)_rowList.get( _currentRowIndex )).getFieldName( field );
  }

  /**
   * Return the value of the field specified in the current row
   * @param field Name of the field for which to return a value.
   * @return the value of the field specified in the current row.
   */
  public String getFieldValue( String field )
  {
    return ((Row)_rowList.get( _currentRowIndex )).getFieldValue( field );
  }

  /**
   * Return the value of the field specified in the current row
   * @param field Number of the field for which to return a value.
   * @return the value of the field specified in the current row.
   */
  public String getFieldValue( int field )
  {
    return ((Row)_rowList.get( _currentRowIndex )).getFieldValue( field );
  }

  /**
   * Close the current row source, resetting it to before the first row.
   */
  public void close()
  {
    // Rows are kept, so the same rows can be read again after close.
    _currentRowIndex = -1;
  }

  /**
   * Return the names of all fields in each row of this RowSource.
   * @return Collection of String names of the fields in this row.
   */
  public Collection getFieldNames()
  {
    return ((Row)_rowList.get( _currentRowIndex )).getFieldNames();
  }

  private static class Row
  {
    private Map _fieldValueMap;
    private String[] _fieldValues;
    private String[] _fieldNames;
    public Row( String[] fieldNames, String[] fieldValues )
    {
      if ( fieldNames.length != fieldValues.length )
        throw new IllegalArgumentException(
                    "Number of fieldnames must be consistent with data row size" );
      _fieldValueMap = new HashMap();
      for ( int i = 0; i < fieldNames.length; i++ )
        _fieldValueMap.put( fieldNames[i], fieldValues[i] );
      _fieldNames = fieldNames;
      // The arrays are kept by reference; later changes to them show through lookup by number but
      // not by name.
      _fieldValues = fieldValues;
    }

    public String getFieldValue( String field )
    {
      return (String)_fieldValueMap.get( field );
    }

    public Collection getFieldNames()
    {
      // This is the map's live key set, not a read-only copy, so removing through it changes
      // lookup by name.
      return _fieldValueMap.keySet();
    }

    public int getFieldCount()
    {
      return _fieldNames.length;
    }

    public String getFieldName( int field )
    {
      return _fieldNames[field];
    }

    public String getFieldValue( int field )
    {
      return _fieldValues[field];
    }
  }

}
