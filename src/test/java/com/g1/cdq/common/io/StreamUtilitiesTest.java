/*
 * Checks that copyStream copies every byte, in order, when the input needs several buffer-sized
 * reads plus a partial one.
 */
package com.g1.cdq.common.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

public class StreamUtilitiesTest
{
    @Test
    public void copiesStreamLongerThanBuffer() throws IOException
    {
        // Three full buffers plus 5 bytes makes the last read short, so a copy that writes a whole
        // buffer or drops the tail would fail.
        byte[] data = new byte[3 * StreamUtilities.DEFAULT_COPY_BUFFER_SIZE + 5];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        StreamUtilities.copyStream(new ByteArrayInputStream(data), os);
        assertArrayEquals(data, os.toByteArray());
    }
}
