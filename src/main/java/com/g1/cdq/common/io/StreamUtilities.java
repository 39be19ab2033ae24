package com.g1.cdq.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtilities
{
    public static final int DEFAULT_COPY_BUFFER_SIZE = 8*1024;

    /**
     * Holds only static helpers, so no instances are made.
     */
    private StreamUtilities()
    {
    }

    /**
     * Copy the contents of the input stream to the output stream
     * using an internal buffer of the specified size.
     * @param is the input stream to copy from.
     * @param os the output stream to copy to.
     * @param bufferSize the number of byte to include in the copy buffer.
     * @throws IOException if there is a problem reading or writing from the streams
     * passed in.
     */
    public static void copyStream( InputStream is, OutputStream os, int bufferSize ) throws IOException
    {
        // A negative bufferSize throws NegativeArraySizeException before anything is read.
        byte[] buffer = new byte[bufferSize];
        int readLen = 0;
        // Neither stream is flushed or closed here; that stays with the caller. A bufferSize of
        // zero makes read return 0 at once, so nothing is copied.
        while (  ( readLen = is.read( buffer ) ) > 0 )
            os.write( buffer, 0, readLen );
    }

    /**
     * Copy the contents of the input stream to the output stream
     * using an internal buffer of the default size.
     * @param is the input stream to copy from.
     * @param os the output stream to copy to.
     * @throws IOException if there is a problem reading or writing from the streams
     * passed in.
     */
    public static void copyStream( InputStream is, OutputStream os ) throws IOException
    {
        copyStream( is, os, DEFAULT_COPY_BUFFER_SIZE );
    }
}
