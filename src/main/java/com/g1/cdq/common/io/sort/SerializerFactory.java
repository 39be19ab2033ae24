package com.g1.cdq.common.io.sort;

/**
 * factory for generating serializers for records
 */
public class SerializerFactory {
  public static MapSerializer createSerializer() {
    // Each call returns a new instance with its own column list.
    return new UTFSerializer();
  }
}
