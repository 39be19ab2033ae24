/*
 * Tests CSVParser splitting one line into fields, joining fields into one line, and stripping
 * qualifiers with trimTextQualifier.
 */
package com.g1.cdq.common.io.sort;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class CSVParserTest {
  @Test
  public void parsesOneLine() throws RecordParseException {
    CSVParser parser = new CSVParser(',', '"');
    // Four delimiters give five fields. Empty fields become null, spaces around a quoted field are
    // dropped, and the trailing delimiter adds a final null.
    assertArrayEquals(new String[] { null, "a", null, "b,c", null },
        parser.parse(new StringBuffer(",a,, \"b,c\" ,")));
    // An empty line still gives one field, which is null.
    assertArrayEquals(new String[] { null }, parser.parse(new StringBuffer()));
  }

  @Test
  public void formatsOneLine() {
    String[] data = { "a", null, "b,c" };
    // With a qualifier, each non-null value is quoted and null is written as nothing. With
    // qualifier 0 nothing is quoted, so "b,c" goes out as it is under ';'.
    assertEquals("\"a\",,\"b,c\"", new CSVParser(',', '"').format(data));
    assertEquals("a;;b,c", new CSVParser(';', (char) 0).format(data));
    assertEquals("", new CSVParser(',', '"').format(new String[0]));
  }

  @Test
  public void trimsTextQualifier() {
    // Whitespace outside the qualifiers is removed, but the space inside them is kept, and a lone
    // qualifier leaves "".
    assertEquals(" a b", CSVParser.trimTextQualifier("\t\" a b\"  ", '"'));
    assertEquals("a", CSVParser.trimTextQualifier(" a ", '"'));
    assertEquals("", CSVParser.trimTextQualifier("\"", '"'));
  }
}
