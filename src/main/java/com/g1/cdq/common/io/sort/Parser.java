package com.g1.cdq.common.io.sort;

/**
 * parser interface is responsible for splitting the file into fields
 */
public interface Parser {
  /**
   * Method to break apart a string buffer into fields
   *
   * @param buffer A StringBuffer object containing a full line of the file
   * @return a String array containing the fields
   */
  public String[] parse(StringBuffer buffer) throws RecordParseException;

  /**
   * Take an array of fields and format it as a single entry in the table. Inserting quotes or other markup may be
   * appropriate.
   *
   * @param fields array of fields making up the table entry.
   * @return String containing a single line of output to the file.
   */
  public String format(String[] fields);
}
