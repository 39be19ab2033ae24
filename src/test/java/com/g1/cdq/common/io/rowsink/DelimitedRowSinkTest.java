/*
 * Writes two rows with DelimitedRowSink, with and without a header, checks the exact text, then
 * parses the text back with DelimitedRowSource.
 */
package com.g1.cdq.common.io.rowsink;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.g1.cdq.common.io.rowsource.DelimitedRowSource;
import com.g1.cdq.common.io.rowsource.RowSourceTest;

public class DelimitedRowSinkTest
{
  private static String write( boolean header ) throws IOException
  {
    StringWriter out = new StringWriter();
    DelimitedRowSink sink = new DelimitedRowSink( new String[] { "a", "b", "c" }, ',', '"', out, header );
    // "x,y" contains the delimiter, so the sink must wrap it in the qualifier.
    sink.setFieldValue( 0, "x,y" );
    sink.setFieldValue( 1, "2" );
    sink.putRow();
    // Only field 2 is set here, and the second row comes out as ",,3", so values from the previous
    // row are not carried over and unset fields are written empty.
    sink.setFieldValue( 2, "3" );
    sink.putRow();
    sink.close();
    return out.toString();
  }

  @Test
  public void writesAndReadsBack() throws IOException
  {
    String n = System.lineSeparator();
    assertEquals( "\"x,y\",2," + n + ",,3" + n, write( false ) );
    String text = write( true );
    assertEquals( "a,b,c" + n + "\"x,y\",2," + n + ",,3" + n, text );
    // The trailing empty field reads back as "" rather than null, because rows() would print a
    // null as "null".
    assertEquals( Arrays.asList( new String[] { "x,y|2|", "||3" } ),
        RowSourceTest.rows( new DelimitedRowSource( ',', '"', RowSourceTest.reader( text ) ) ) );
  }
}
