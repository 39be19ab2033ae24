package com.g1.cdq.common.io.sort;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Objects containing sort keys for an individual row. It stores 
 * 1. data ( all the content of a row ) which can be decomposed based on column 
 * 2. sort index ( all the keys for a row )
 * 3. The order of each key
 * It compares all the keys within a record 
 */
public class SortIndex implements Comparable, Serializable {
  private boolean endOfRun;
  private byte[] data;
  private Comparable[] keys;
  /**
   * Not serialized. read() supplies orders from its caller.
   */
  transient int[] orders;

  public SortIndex() {
  }

  /**
   * Store the Data Index object, which is comparable, and its orders
   *
   * @param data
   * @param keys
   * @param orders
   */
  public SortIndex(byte[] data, Comparable[] keys, int[] orders) {
    this.data = data;
    this.keys = keys;
    this.orders = orders;
  }

  public SortIndex(byte[] data, Map dataMap, SortColumn[] sortColumns, int[] orders) throws SortException {
    this(data, getKeys(dataMap, sortColumns), orders);
  }

  public static SortIndex read(SortColumn[] sortColumns, int[] orders, DataInput stream) throws IOException,
      ClassNotFoundException {
    // Read if it's eofrun
    boolean eor = stream.readBoolean();
    Comparable[] keys = new Comparable[sortColumns.length];
    byte[] data = null;
    // A marker has no data and all-null keys.
    if (!eor) {
      int dataLength = stream.readInt();
      data = new byte[dataLength];
      stream.readFully(data);
      for (int column = 0; column < sortColumns.length; column++) {
        int type = sortColumns[column].getType();
        Comparable key;
        switch (type) {
          // Type 0 is a string preceded by a null flag. Types 1 to 4 are int, long, float and
          // double, written without a null flag.
          case 0:
            key = null;
            // Read if null
            if (!stream.readBoolean()) {
              // Read the string object
              key = stream.readUTF();
            }
            break;
          case 1:
            key = stream.readInt();
            break;
          case 2:
            key = stream.readLong();
            break;
          case 3:
            key = stream.readFloat();
            break;
          case 4:
            key = stream.readDouble();
            break;
          default:
            // In case someone tries to sort a column for an unsupported object
            throw new UnsupportedOperationException("Can't read an object");
        }
        keys[column] = key;
      }
    }
    SortIndex si = new SortIndex(data, keys, orders);
    si.endOfRun = eor;
    return si;
  }

  public static void write(SortIndex sortIndex, SortColumn[] sortColumns, DataOutput stream) throws IOException {
    write(sortIndex, sortColumns, stream, false);
  }

  private static void write(SortIndex sortIndex, SortColumn[] sortColumns, DataOutput stream, boolean end)
      throws IOException {
    // Write if it's eofrun
    stream.writeBoolean(end);
    if (!end) {
      stream.writeInt(sortIndex.data.length);
      stream.write(sortIndex.data);
      for (int column = 0; column < sortColumns.length; column++) {
        int type = sortColumns[column].getType();
        Comparable key = sortIndex.keys[column];
        switch (type) {
          case 0:
            String s = (String) key;
            // Write if it's a null string object
            if (s == null) {
              stream.writeBoolean(true);
            } else {
              stream.writeBoolean(false);
              // Write the string object
              stream.writeUTF(s);
            }
            break;
          case 1:
            // A null int key is written as Integer.MIN_VALUE and is read back as that number, not
            // as null.
            int i = (key == null ? Integer.MIN_VALUE : ((Integer) key).intValue());
            stream.writeInt(i);
            break;
          case 2:
            long l = (key == null ? Long.MIN_VALUE : ((Long) key).longValue());
            stream.writeLong(l);
            break;
          case 3:
            float f = (key == null ? Float.MIN_VALUE : ((Float) key).floatValue());
            stream.writeFloat(f);
            break;
          case 4:
            double d = (key == null ? Double.MIN_VALUE : ((Double) key).doubleValue());
            stream.writeDouble(d);
            break;
          default:
            // In case someone tries to sort a column for an unsupported object
            throw new UnsupportedOperationException("Can't write an object");
        }
      }
    }
  }

  public static void writeEndOfRun(SortColumn[] sortColumns, DataOutput stream) throws IOException {
    // end is true, so only the flag is written and the null arguments are never used.
    write(null, null, stream, true);
  }

  private static Comparable[] getKeys(Map dataMap, SortColumn[] sortColumns) throws SortException {
    Comparable[] keys = new Comparable[sortColumns.length];
    // Iterate over the template columns and store off the key for each column
    for (int column = 0; column < sortColumns.length; column++) {
      String name = sortColumns[column].getName();
      String value = (String) dataMap.get(name);
      int type = sortColumns[column].getType();
      // Trimming applies only with TrimType.TRIM and a non-null value.
      if ((sortColumns[column].getTrim() == TrimType.TRIM) && (value != null)) {
        value = value.trim();
      }
      Comparable key;
      try {
        switch (type) {
          case 1:
            key = Integer.valueOf(value);
            break;
          case 2:
            key = Long.valueOf(value);
            break;
          case 3:
            key = Float.valueOf(value);
            break;
          case 4:
            key = Double.valueOf(value);
            break;
          // Any type other than 1 to 4 keeps the raw string as the key.
          default:
            // Any other type sorts on the string value
            key = value;
        }
      } catch (NumberFormatException e) {
        throw new SortException("Unable to perform numeric sort on non-numeric value: " + value, e);
      }
      keys[column] = key;
    }
    return keys;
  }

  /**
   * Return -1 if less than 0, 1 if greater than o, else return 0
   *
   * @param i number
   * @return short indicating the 'sign'
   * @see Math#signum
   * @see Math#abs
   */
  public static short signum(int i) {
    if (i < 0) {
      return -1;
    } else if (i > 0) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Check 'result' and return 0 if 0 (equal), 1 if the sign of the result equals the order, else -1. This
   * has an inverse affect for descending sorts.
   *
   * @param result integer indicating whether previously compared elements were to be considered (so result of 0 = considered
   *               equal, etc).
   * @param order  the sort order of the key
   * @return 1 if the sign of result equals order
   * -1 if the sign of result differs from order
   * 0 if previously considered equal
   */
  int getOrderedResult(int result, int order) {
    // Order 1 keeps the comparison sign and -1 flips it. With result -5: order 1 gives -1, and
    // order -1 gives 1.
    if (result == 0) {
      return 0;
    }
    int signum = signum(result);
    assert signum == -1 || signum == 1;
    if (signum == order) {
      return 1;
    }
    return -1;
  }

  public int compareTo(Object o) {
    if (!(o instanceof SortIndex)) {
      throw new ClassCastException("SortIndex.compareTo(o) is implemented only for o instanceof SortIndex");
    }
    SortIndex other = (SortIndex) o;
    // Enforce that key lengths are the same since multiple key names can be used to construct a sort (ie, last_name,
    // org_type)
    if (keys.length != other.keys.length) {
      throw new ClassCastException("SortIndex.compareTo(o) is implemented only for this.keys.length equals o.keys.length");
    }
    for (int i = 0; i < keys.length; i++) {
      // Nulls sort before non-null keys
      Comparable thisKey = keys[i];
      Comparable otherKey = other.keys[i];
      int result;
      if ((thisKey != null) && (otherKey != null)) {
        result = keys[i].compareTo(other.keys[i]);
      } else if ((thisKey == null) && (otherKey != null)) {
        // The null-first result is also passed through the order, so nulls come last in a
        // descending column.
        result = -1; // this < other
      } else if (thisKey != null) {
        result = 1; // this > other
      } else {
        result = 0;
      }
      if (result != 0) {
        assert orders != null;
        assert orders.length > i;
        // Adjust for order in sort if result is non-zero
        return getOrderedResult(result, orders[i]);
      }
    }
    return 0;
  }

  public byte[] getData() {
    return data;
  }

  public int[] getOrders() {
    return orders;
  }

  public void setOrders(int[] orders) {
    this.orders = orders;
  }

  public boolean isEndOfRun() {
    return endOfRun;
  }

  public String toString() {
    if (isEndOfRun()) {
      return ("endOfRun");
    }
    return ("Orders=" + ArrayUtils.toString(orders));
  }
}
