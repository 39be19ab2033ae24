package com.g1.cdq.common.io.rowsink;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * Implements a delimited RowSink.
 * The field delimiter and group marker are given on construction.
 *
 * Use this class to create delimited records from the rows in a stream.
 * All delimited files output with this class will have a header row, unless
 * the proper constructor is used.
 */
public class DelimitedRowSink implements RowSink
{

    private String[] _fieldNames;
    private String[] _currentRow;
    private char _fieldDelim;
    private char _groupMarker;
    private PrintWriter _printWriter;

    /**
     * Construct with the specified field names, field delimiter and
     * group marker.  Output is written to the output Writer passed.
     *
     * @param fieldNames Names of the fields in each output row.
     * @param fieldDelim Character to be written between fields.
     * @param groupMarker Character used to mark beginning and end of quoted inner string
     * @param writer Output is written to this writer.
     * @throws IOException if there is a problem writing the header to the writer.
     */
    public DelimitedRowSink( String[] fieldNames, char fieldDelim, char groupMarker, Writer writer )
        throws IOException
    {
      this( fieldNames, fieldDelim, groupMarker, writer, true );
    }

    /**
     * Construct with the specified field names, field delimiter and
     * group marker.  Output is written to the output Writer passed.
     *
     * @param fieldNames Names of the fields in each output row.
     * @param fieldDelim Character to be written between fields.
     * @param groupMarker Character used to mark beginning and end of quoted inner string
     * @param writer Output is written to this writer.
     * @param shouldWriteHeader if true the header row will be written to the writer provided.
     * @throws IOException if there is a problem writing the header to the writer.
     */
    public DelimitedRowSink( String[] fieldNames, char fieldDelim, char groupMarker, Writer writer,
                             boolean shouldWriteHeader )
        throws IOException
    {
        _fieldNames = fieldNames;
        // The row always has one slot per field name; setFieldValue outside 0 to count-1 throws
        // ArrayIndexOutOfBoundsException.
        _currentRow = new String[_fieldNames.length];
        _fieldDelim = fieldDelim;
        _groupMarker = groupMarker;
        // PrintWriter never throws IOException, so write failures show only through checkError,
        // which close() reports.
        // Closing it also closes the writer passed in.
        _printWriter = new PrintWriter( writer );
        if ( shouldWriteHeader )
        writeHeader();
        // Unset fields default to the empty string. A null set through setFieldValue makes
        // writeRow throw NullPointerException.
        clearCurrentRow();
    }

    private void writeHeader()
    {
        writeRow( _fieldNames );
    }

    private void clearCurrentRow()
    {
        Arrays.fill( _currentRow, "" );
    }

    private void writeRow( String[] row )
    {
        for ( int i = 0; i < row.length; i++ )
        {
            if ( i > 0 )
                _printWriter.print( _fieldDelim );
            // Only a value containing the delimiter is wrapped. With ',' and '"', the row
            // {"a","b,c"} is written as a,"b,c".
            boolean shouldAddQuotes = row[i].indexOf( _fieldDelim ) >= 0;
            if ( shouldAddQuotes )
                _printWriter.print( _groupMarker );
            _printWriter.print( row[i] );
            if ( shouldAddQuotes )
                _printWriter.print( _groupMarker );
        }
        // Each row ends with the platform line separator.
        _printWriter.println();
    }

    public int getFieldCount()
    {
        return _fieldNames.length;
    }

    public String getFieldName( int field )
    {
        return _fieldNames[field];
    }

    public void setFieldValue( int field, String value )
    {
        _currentRow[field] = value;
    }

    public void putRow() throws IOException
    {
        writeRow( _currentRow );
        // Each row starts empty, so a field not set again is written blank rather than repeated
        // from the previous row.
        clearCurrentRow();
    }

    public void close() throws IOException
    {
        _printWriter.close();
        if ( _printWriter.checkError() )
            throw new IOException( "Error writing delimited rows" );
    }
}
