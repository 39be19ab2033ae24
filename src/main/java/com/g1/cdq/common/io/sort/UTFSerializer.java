package com.g1.cdq.common.io.sort;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * class for serializing / deserializing records read from files using the UTF encoder in java
 */
public class UTFSerializer implements MapSerializer {
  /** Data stored by the position of the elements in the record */
  private ColumnList columnList;
  /** re-useable byte array output stream to minimize object creation */
  private ByteArrayOutputStream os;
  /** re-useable data output stream to minimize object creation */
  private DataOutputStream dos;

  /**
   * Creates a new instance of {@link UTFSerializer}
   */
  public UTFSerializer() {
    this.columnList = new ColumnList();
    // The buffer is reused by each serialize call, so one instance must not serialize from two
    // threads at once.
    this.os = new ByteArrayOutputStream();
    this.dos = new DataOutputStream(os);
  }

  public ColumnList getColumnList() {
    return columnList;
  }

  /**
   * Deserialize the byte data into a {@link Map} vs an array of entries.
   *
   * @param bytes byte array of data to deserialize
   * @return map representation of the data
   */
  public Map deserialize(byte[] bytes) throws IOException {
    Map dataMap = new HashMap();
    // Read the values back in column order
    ByteArrayInputStream is = new ByteArrayInputStream(bytes);
    DataInputStream dis = new DataInputStream(is);
    String val = null;
    int i = 0;
    // Column positions come from columnList, so the bytes must be read with the list used to write
    // them.
    while (is.available() > 0) {
      // Note that since there are only one type of values for now, I save one byte by not writing the type
      boolean hasValue = dis.readBoolean();
      if (hasValue) {
        // A true flag is followed by the value. On false no entry is put, but i still advances to
        // keep positions aligned.
        val = dis.readUTF();
        dataMap.put(columnList.get(i), val);
      }
      i++;
    }
    return dataMap;
  }

  /**
   * Serialize the map of data into an array of bytes. Do this in a calculated order so if i iterate over the {@link Map}
   * , everything is in order.
   *
   * @param map key = column, value = value
   * @return byte array of the data
   */
  public byte[] serialize(Map map) throws IOException {
    // Prepare to write
    os.reset();
    // Save off all the keys in the proper order
    for (Iterator i = map.keySet().iterator(); i.hasNext();) {
      // add the index
      columnList.add((String) i.next());
    }

    // Write the values as a utf string in column order
    String val;
    // Each column is written as a presence flag plus, when present, a writeUTF string. writeUTF
    // fails for values over 65535 encoded bytes.
    for (String column : (Iterable<String>) columnList) {
      val = (String) map.get(column);
      if (val != null) {
        dos.writeBoolean(true);
        dos.writeUTF(val);
      } else {
        dos.writeBoolean(false);
      }
    }

    return os.toByteArray();
  }
}
