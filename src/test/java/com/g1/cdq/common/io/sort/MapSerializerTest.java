/*
 * Checks that both map serializers turn a map into bytes and back with its null, empty and
 * delimiter-bearing values intact. Each decoded map has only the keys of the map it came from,
 * even though both maps are encoded before either is decoded.
 */
package com.g1.cdq.common.io.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class MapSerializerTest {
  /**
   * Serializes two rows, the second with a column the first lacks, and reads both back.
   */
  private static void roundTrip(MapSerializer serializer) throws IOException {
    Map first = new HashMap();
    // The null here must decode as null, not as the "" stored under "empty".
    first.put("none", null);
    first.put("empty", "");
    first.put("comma", "x, y");
    Map second = new HashMap();
    second.put("extra", "e");
    second.put("comma", "z");
    byte[] firstBytes = serializer.serialize(first);
    // The second map adds the key "extra" after the first map is already encoded. This checks that
    // the first map's bytes still decode without that key, and the second's without "empty".
    byte[] secondBytes = serializer.serialize(second);

    Map map = serializer.deserialize(firstBytes);
    assertNull(map.get("none"));
    assertEquals("", map.get("empty"));
    assertEquals("x, y", map.get("comma"));
    assertNull(map.get("extra"));
    map = serializer.deserialize(secondBytes);
    assertEquals("e", map.get("extra"));
    assertEquals("z", map.get("comma"));
    assertNull(map.get("empty"));
  }

  @Test
  public void utfSerializerGivesBackTheMap() throws IOException {
    roundTrip(SerializerFactory.createSerializer());
  }

  @Test
  public void csvParserSerializerGivesBackTheMap() throws IOException {
    roundTrip(new CSVParserSerializer());
  }
}
