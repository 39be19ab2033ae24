package com.g1.cdq.common.io.rowsource;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DelimitedRowSource implements RowSource which gets data from delimited
 * text.  This implementation has the following characteristics.
 * <li> Field names are case sensitive.
 * <li> Multi-line text is not supported (every row must be contained in a
 * single line.
 * <li> All fields must be either doubly-quoted, or unquoted if they do not
 * contain the field delimiter.  Surrounding double-quotes are removed
 * from field values.
 * <li> For a row with less fields than described in the descriptor, the
 * missing fields at the end of the record are returned as null by name.
 *
 * The reader's behavior is undefined if you do not follow these rules.
 *
 */
public class DelimitedRowSource implements RowSource
{

  private char _fieldDelimiter;
  private char _groupMarker;

  private BufferedReader _reader;
  /**
   * _nextRow holds one row of look-ahead so hasMoreRows needs no read; getFieldValue reads
   * _currentRow.
   */
  private String _currentRow[];   // a row of text items
  private String _nextRow[];
  private Map _columnMap;
  private String[] _fields;

  /**
   * Create a DelimitedRowSource reading data from a BufferedReader which
   * has fields delimited by <tt>fieldDelimiter</tt> and grouped by
   * <tt>groupMarker</tt>.  The descriptor for this input format
   * is found in the first line of text in the BufferedReader.
   * @param fieldDelimiter The character used in the input stream to separate
   * fields in each line of data.
   * @param groupMarker The character used to mark a group of characters which
   * is to be handled as a single field even if it contains the fieldDelimiter
   * character.
   * @param reader The BufferedReader from which this RowSource will get its data.
   * @throws IOException if there is problem in reading.
   */
  public DelimitedRowSource( char fieldDelimiter, char groupMarker, BufferedReader reader )
                            throws IOException
  {
    setFieldDelimiter( fieldDelimiter );
    setGroupMarker( groupMarker );
    openReader( reader );
    readDescriptor();
  }

  /**
   * Create a DelimitedRowSource reading data from a BufferedReader which
   * has fields delimited by <tt>fieldDelimiter</tt> and grouped by
   * <tt>groupMarker</tt>.  The fields of the resulting row source will be
   * named according to the <tt>fieldNames</tt> parameter.  It is assumed that
   * the first line in the stream is a regular data record.
   * @param fieldNames Names to use for the fields in each row read from this source.
   * @param fieldDelimiter The character used in the input stream to separate
   * fields in each line of data.
   * @param groupMarker The character used to mark a group of characters which
   * is to be handled as a single field even if it contains the fieldDelimiter
   * character.
   * @param reader The BufferedReader from which this RowSource will get its data.
   * @throws IOException if there is a problem reading from the specified reader.
   */
  public DelimitedRowSource( String[] fieldNames, char fieldDelimiter,
                             char groupMarker, BufferedReader reader )
                             throws IOException
  {
    setFieldDelimiter( fieldDelimiter );
    setGroupMarker( groupMarker );
    mapColumns( fieldNames );
    // No header is consumed here. The current row stays null until the first nextRow, so values
    // must not be read before it.
    openReader( reader );

  }

  private void openReader( BufferedReader reader ) throws IOException
  {
    _reader = reader;
    _nextRow = readLine();
  }

  private void readDescriptor() throws IOException
  {
    // Input with no lines has no header, so construction fails.
    if ( _nextRow == null )
      throw new IllegalStateException( "No column descriptor found." );
    mapColumns( _nextRow );
    // After this the header line is the current row and the first data line is the look-ahead.
    // Callers must call nextRow before reading values.
    nextRow();
  }


  private void mapColumns( String[] columns )
  {
    // _fields is the caller's array, so the trimming below changes the caller's names in place.
    _fields = columns;
    _columnMap = new HashMap();
    for ( int i = 0; i < columns.length; i++ )
    {
      _fields[i] = _fields[i].trim();
      // A repeated name maps to its last position, and getFieldNames then holds fewer names than
      // getFieldCount.
      _columnMap.put( _fields[i], new Integer(i) );
    }
  }

  private void setFieldDelimiter( char fieldDelimiter )
  {
    _fieldDelimiter = fieldDelimiter;
  }

  private void setGroupMarker( char groupMarker )
  {
    _groupMarker = groupMarker;
  }

  /**
   * Return <tt>true</tt> if there are additional rows available
   * from this RowSource.
   * @return <tt>true</tt> if there are additional rows available
   * from this RowSource.
   */
  public boolean hasMoreRows()
  {
    return _nextRow != null;
  }

  /**
   * Position this RowSource to the next available row.
   * @throws IOException if there is a problem reading from the stream.
   */
  public void nextRow() throws IOException
  {
    _currentRow = _nextRow;
    _nextRow = readLine();
  }

  /**
   * Return the number of fields in each row of this RowSource, as defined by
   * either by the field names passed in on construction, or the field names
   * specified in the first line of data read from the stream.
   * @return the number of fields in each row of data output by this RowSource.
   */
  public int getFieldCount()
  {
    return _fields.length;
  }

  /**
   * Return the name of the specified field (fields are numbered starting with
   * zero).
   * @param field Number of the field.
   * @return the name of the specified field.
   */
  public String getFieldName( int field )
  {
    return _fields[field];
  }

  /**
   * Return the names of all fields in each row of this RowSource.
   * @return Collection of all field names.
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
    // A row shorter than the field list yields null for the missing trailing fields.
    if ( column >= _currentRow.length )
      return null;
    return _currentRow[ column ];
  }

  /**
   * Return the value of the field specified in the current row
   * @param field Number of the field for which to return a value.
   * @return the value of the field specified in the current row.
   */
  public String getFieldValue( int field )
  {
    return _currentRow[ field ];
  }

  /**
   * Close the current row source, and release any resource associated with it.
   * @throws IOException If there is an input error.
   */
  public void close() throws IOException
  {
    _reader.close();
    // Clearing the look-ahead makes hasMoreRows false after close.
    _nextRow = null;
  }


  private String[] readLine() throws IOException
  {

    boolean isQuoted = false;
    boolean isLineDelimited = false;

    List values = new ArrayList();
    StringBuffer currentValue = new StringBuffer();
    char lastChar = 0;
    char currentChar = 0;

    // Reads one character at a time so delimiters and group markers can be tracked across the
    // line.
    for ( int b = _reader.read(); b != -1; b = _reader.read() )
    {
      lastChar = currentChar;
      currentChar = (char)b;
      // Delimiters and newlines between group markers stay in the value.
      if ( currentChar == _fieldDelimiter && ! isQuoted )
      {
          values.add( trimQuotes( currentValue.toString() ) );
          currentValue = new StringBuffer();
      }
      else if ( currentChar == '\n' && ! isQuoted )
      {
        // if there is a previous char, of \r, we only want the \n char
        if ( lastChar == '\r' )
          currentValue.deleteCharAt( currentValue.length()-1 );
        // The last field of a terminated line is added here, and only one line is read per call.
        values.add( trimQuotes( currentValue.toString() ) );
        isLineDelimited = true;
        break;
      }
      else
      {
        currentValue.append( currentChar );
        // The group marker stays in the value and toggles quoting; trimQuotes later removes only
        // surrounding '"' characters.
        if ( currentChar == _groupMarker )
         isQuoted = ! isQuoted;
      }
    }

    // Returns null only when nothing was left to read; hasMoreRows then reports no more rows.
    if ( ! isLineDelimited && values.isEmpty() && currentValue.length() == 0 )
      return null;

    // Input ending without a newline still yields its last field.
    if ( ! isLineDelimited )
      values.add( trimQuotes( currentValue.toString() ) );

    return (String[]) values.toArray( new String[ values.size() ] );
  }

  private String trimQuotes( String value )
  {
    // Whitespace is trimmed only when surrounding quotes are removed: ' "a,b" ' gives a,b, but '
    // ab ' is returned unchanged. Text inside the quotes is not trimmed, so '" a "' gives ' a '.
    String tmpValue = value.trim();
    if ( tmpValue.length() >= 2 && tmpValue.charAt( 0 ) == '"'
                && tmpValue.charAt( tmpValue.length() - 1 ) == '"' )
    {
        value = tmpValue.substring( 1, tmpValue.length()-1 );
    }
    return value;
  }
}
