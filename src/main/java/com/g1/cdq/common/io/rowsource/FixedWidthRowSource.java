package com.g1.cdq.common.io.rowsource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FixedWidthRowSource implements RowSource which gets data from inputs which
 * are a fixed width format.
 *
 * The row source must be initialized with a RowDescriptor object which
 * defines the fields that desired, their names, and their column widths.
 * The starting column of each field must be calculated.
 * For example, a define of three fields of width 5, 4, and 3 would have
 * column offsets of 0, 5, and 9.
 */
public class FixedWidthRowSource implements RowSource
{
  /**
   * Describes a single row in fixed-width format, by defining the names of the
   * columns included and their widths.
   */
  public static class RowDescriptor
  {

    /**
     * Field number is the order in which columns are added. Start columns are stored as given, so
     * columns may overlap or leave gaps, and each is cut on its own.
     */
    private List _fields = new ArrayList();

    /**
     * Add a new column definition to this RowDescriptor.
     * @param name Name of the column being defined.
     * @param startColumnIndex The index of the starting column (offset 0).
     * @param width The width of the column being defined.
     */
    public void addColumn( String name, int startColumnIndex, int width )
    {
      FixedWidthField field = new FixedWidthField( name, startColumnIndex, width );
      _fields.add( field );
    }

    /**
     * Get the number of columns defined by this RowDescriptor.
     * @return the number of columns defined by this RowDescriptor.
     */
    public int getColumnCount()
    {
      return _fields.size();
    }

    /**
     * Get the name of the specified column.
     * @param column The column number about which to ask.
     * @return The name of the specified column
     */
    public String getColumnName( int column )
    {
      return ((FixedWidthField)_fields.get( column )).getFieldName();
    }

    /**
     * Get the start column of the indicated column.
     * @param column The index of the column about which information is needed.
     * @return the start column of the specified column.
     */
    public int getStartColumn( int column )
    {
      return ((FixedWidthField)_fields.get( column )).getStartColumn();
    }

    /**
     * Get the width of the indicated column.
     * @param column The index of the column about which information is needed.
     * @return the width of the specified column.
     */
    public int getWidth( int column )
    {
      return ((FixedWidthField)_fields.get( column )).getWidth();
    }

    private static class FixedWidthField
    {
      private int _startColumn;
      private int _width;
      private String _columnName;
      public FixedWidthField( String columnName, int startColumn, int width )
      {
        _startColumn = startColumn;
        _width = width;
        _columnName = columnName;
      }

      public int getStartColumn()
      {
        return _startColumn;
      }

      public int getWidth()
      {
        return _width;
      }

      public String getFieldName()
      {
        return _columnName;
      }
    }
  }
  private RowDescriptor _descriptor;
  private BufferedReader _br;
  private String  _currentLine;
  private String _nextLine;
  private Map _columnMap;

  /**
   * Create a new FixedWidthRowSource which reads data from the specified
   * character stream.  The descriptor for the fixed width data must be
   * supplied for the row source to operate.
   * @param descriptor The descriptor of the fixed width columns.
   * @param reader The character stream from which data values are read.
   * @throws IOException If there is an input error
   */
  public FixedWidthRowSource( RowDescriptor descriptor, Reader reader )
                         throws IOException
  {
    _descriptor = descriptor;
    // The first line is read at once as look-ahead. There is no header line, so every line is
    // data.
    _br = new BufferedReader( reader );
    _nextLine = _br.readLine();
    // Names are mapped once, here. Columns added to the descriptor later are reachable by number
    // but not by name.
    mapColumns();
  }

  private void mapColumns()
  {
    _columnMap = new HashMap();
    for ( int i = 0; i < _descriptor.getColumnCount(); i++ )
    {
      // A repeated name maps to its last column.
      _columnMap.put( _descriptor.getColumnName( i ), new Integer(i) );
    }
  }

  /**
   * Return <tt>true</tt> if there are additional rows available
   * from this RowSource.
   * @return <tt>true</tt> if there are additional rows available
   * from this RowSource.
   */
  public boolean hasMoreRows()
  {
    return _nextLine != null;
  }

  /**
   * Position this RowSource to the next available row.
   * @throws IOException if there is a problem reading from the stream.
   */
  public void nextRow() throws IOException
  {
    _currentLine = _nextLine;
    // BufferedReader.readLine drops the line terminator, so it never appears in a value.
    _nextLine = _br.readLine();
  }

  /**
   * Return the number of fields in each row of this RowSource, as defined
   * by the row descriptor passed in on construction.
   * @return the number of fields in each row of data output by this RowSource.
   */
  public int getFieldCount()
  {
    return _descriptor.getColumnCount();
  }
  /**
   * Return the name of the specified field (fields are numbered starting with
   * zero).
   * @param field Number of the field.
   * @return the name of the specified field.
   */
  public String getFieldName( int field )
  {
    return _descriptor.getColumnName( field );
  }

  /**
   * Return the names of all fields in each row of this RowSource.
   * @return Collection of all Map names
   */
  public Collection getFieldNames()
  {
    return Collections.unmodifiableCollection( _columnMap.keySet() );
  }

  /**
   * Return the value of the field specified in the current row
   * @param field Name of the field for which to return a value.
   * @return the value of the field specified in the current row.
   */
  public String getFieldValue( String field )
  {
    if ( ! _columnMap.containsKey( field ) )
      throw new IllegalArgumentException( "Unknown field - " + field );
    int column = ((Integer)_columnMap.get( field )).intValue();
    return getFieldValue( column );
  }

  /**
   * Return the value of the field specified in the current row
   * @param field Number of the field for which to return a value.
   * @return the value of the field specified in the current row.
   */
  public String getFieldValue( int field )
  {
    // _currentLine is null until the first nextRow, so reading a value before it throws
    // NullPointerException.
    int startPosition = _descriptor.getStartColumn( field );
    int width = _descriptor.getWidth( field );
    int endPosition = startPosition + width;
    // Short lines give empty or truncated values instead of throwing. With the line "abc", start 2
    // and width 4 give end 6, clamped to 3, so the value is "c"; start 5 gives "".
    if ( startPosition >= _currentLine.length() )
      return "";
    if ( endPosition > _currentLine.length() )
       endPosition = _currentLine.length();

    // Leading spaces are kept; only trailing whitespace is dropped.
    return trimTrailingWhitespace( _currentLine.substring( startPosition, endPosition ) );
  }

  /**
   * Close the current row source, and release any resource associated with it.
   * @throws IOException If there is an input error.
   */
  public void close() throws IOException
  {
    // Clearing the look-ahead makes hasMoreRows false after close.
    _nextLine = null;
    _br.close();

  }

  private static String trimTrailingWhitespace( String inputValue )
  {
    StringBuffer sb = new StringBuffer();
     char[] ch = inputValue.toCharArray();
     int i;

     // Finds the last non-whitespace index, then copies everything up to it. "ab \t" keeps indices
     // 0 and 1, giving "ab"; an all-blank value leaves i at -1 and gives "".
     for ( i = ch.length - 1; i >= 0; i-- )
      if ( ! Character.isWhitespace( ch[i] ) )
        break;
     for ( ; i >=0; i-- )
       sb.insert( 0, ch[i] );

       return sb.toString();
  }
}
