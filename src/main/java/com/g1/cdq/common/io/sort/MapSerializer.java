/*
 * Converts a row map to bytes and back, for storing sortable rows.
 */
package com.g1.cdq.common.io.sort;

import java.io.IOException;
import java.util.Map;

public interface MapSerializer
{
    byte[] serialize(Map data) throws IOException;

    Map deserialize(byte[] data) throws IOException;

}
