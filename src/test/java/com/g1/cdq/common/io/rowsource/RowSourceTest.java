/*
 * Exercises three RowSource implementations through the shared rows() helper, which reads each row
 * by field name. It covers delimited input with a header line, delimited input with
 * caller-supplied names, fixed-width columns and an in-memory source, including how each treats
 * short rows, unknown names and empty input.
 */
package com.g1.cdq.common.io.rowsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class RowSourceTest
{
  /**
   * Reads every row by field name, as "value|value|...".
   */
  public static List rows( RowSource source ) throws IOException
  {
    // One string per row, with values joined by "|" in field-index order, so whole sources can be
    // compared as lists.
    List rows = new ArrayList();
    while ( source.hasMoreRows() )
    {
      source.nextRow();
      StringBuffer row = new StringBuffer();
      for ( int i = 0; i < source.getFieldCount(); i++ )
        row.append( i > 0 ? "|" : "" ).append( source.getFieldValue( source.getFieldName( i ) ) );
      rows.add( row.toString() );
    }
    return rows;
  }

  public static BufferedReader reader( String text )
  {
    return new BufferedReader( new StringReader( text ) );
  }

  @Test
  public void delimitedWithHeaderLine() throws IOException
  {
    // The header " age " has to come back as "age", the CRLF line endings are split correctly, and
    // the quoted "Oslo, N" keeps its comma.
    DelimitedRowSource source = new DelimitedRowSource( ',', '"',
        reader( "name, age ,city\r\nAnn,30,\"Oslo, N\"\r\nBob,25\r\n" ) );
    assertEquals( 3, source.getFieldCount() );
    assertEquals( "age", source.getFieldName( 1 ) );
    source.nextRow();
    assertEquals( "Ann", source.getFieldValue( 0 ) );
    assertEquals( "30", source.getFieldValue( "age" ) );
    assertEquals( "Oslo, N", source.getFieldValue( "city" ) );
    source.nextRow();
    assertEquals( "25", source.getFieldValue( "age" ) );
    // Bob's row has no third field, so city is null rather than "".
    assertNull( source.getFieldValue( "city" ) );
    assertEquals( false, source.hasMoreRows() );
    assertThrows( IllegalArgumentException.class, () -> source.getFieldValue( "town" ) );
    // With no header line there are no field names, so construction itself fails.
    assertThrows( IllegalStateException.class, () -> new DelimitedRowSource( ',', '"', reader( "" ) ) );
  }

  @Test
  public void delimitedRowsWithEmptyLastField() throws IOException
  {
    List expected = Arrays.asList( new String[] { "1||3", "4|5|", "7|8|9" } );
    // Both inputs give the same three rows, so a final newline does not produce an extra empty
    // row, and an empty middle or last field reads as "".
    assertEquals( expected, rows( new DelimitedRowSource( ',', '"', reader( "a,b,c\n1,,3\n4,5,\n7,8,9" ) ) ) );
    assertEquals( expected, rows( new DelimitedRowSource( ',', '"', reader( "a,b,c\n1,,3\n4,5,\n7,8,9\n" ) ) ) );
  }

  @Test
  public void delimitedWithCallersFieldNames() throws IOException
  {
    // Since names are supplied, the first line is read as data rather than as a header, and ';' is
    // the delimiter.
    DelimitedRowSource source = new DelimitedRowSource( new String[] { "x", "y" }, ';', '"',
        reader( "1;2\n3;\"4;5\"\n" ) );
    assertEquals( Arrays.asList( new String[] { "1|2", "3|4;5" } ), rows( source ) );
  }

  @Test
  public void fixedWidth() throws IOException
  {
    FixedWidthRowSource.RowDescriptor descriptor = new FixedWidthRowSource.RowDescriptor();
    // Arguments are start and width: id covers chars 0-2, name 3-8 and note 9-13.
    descriptor.addColumn( "id", 0, 3 );
    descriptor.addColumn( "name", 3, 6 );
    descriptor.addColumn( "note", 9, 5 );
    FixedWidthRowSource source = new FixedWidthRowSource( descriptor,
        new StringReader( "001Ann   hello!\n002  Bobby\n003Cy\n" ) );
    // On "001Ann   hello!", name "Ann   " loses its trailing spaces and note stops before "!". On
    // "002  Bobby", name keeps its leading spaces as "  Bobb" and note gets only "y". On "003Cy",
    // note lies past the end of the line and reads as "".
    assertEquals( Arrays.asList( new String[] { "001|Ann|hello", "002|  Bobb|y", "003|Cy|" } ), rows( source ) );
    assertThrows( IllegalArgumentException.class, () -> source.getFieldValue( "town" ) );
  }

  @Test
  public void inMemory() throws IOException
  {
    InMemoryRowSource source = new InMemoryRowSource();
    String[] names = { "a", "b" };
    source.addRow( names, new String[] { "1", "2" } );
    source.addRow( names, new String[] { "3", null } );
    List expected = Arrays.asList( new String[] { "1|2", "3|null" } );
    assertEquals( expected, rows( source ) );
    source.close();
    // Reading again after close gives the same rows from the first one, so close does not discard
    // what was added.
    assertEquals( expected, rows( source ) );
    // The value array must have one entry per name.
    assertThrows( IllegalArgumentException.class, () -> source.addRow( names, new String[] { "1" } ) );
  }
}
