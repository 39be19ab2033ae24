package com.g1.cdq.common.io.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Sorts the same four people in memory and through temporary files and checks the order, the row
 * count and that the temp files are removed. It also sorts 60000 ids on disk, rewinds to a mark,
 * runs MergeSort on a hand-written run file, and checks the order of calls each sorter requires.
 */
public class RowSorterTest {
  /**
   * Age is parsed as an int (type 1) and sorted descending (order -1). Name is a string (type 0)
   * sorted ascending and breaks ties. Both are trimmed.
   */
  private static final SortColumn[] AGE_DESC_NAME_ASC = {
      new SortColumn("age", 1, -1, TrimType.TRIM), new SortColumn("name", 0, 1, TrimType.TRIM) };

  /**
   * Order 5 counts as ascending because only its sign matters. TrimType.NONE leaves ids as
   * written.
   */
  private static final SortColumn[] ID = { new SortColumn("id", 1, 5, TrimType.NONE) };

  private static final List PEOPLE_SORTED = Arrays.asList(new String[] { "dan", "amy", "bob", "cat" });

  private static Map row(String name, String age) {
    Map row = new HashMap();
    row.put("name", name);
    row.put("age", age);
    return row;
  }

  /**
   * Adds rows whose sorted order is dan, amy, bob, cat: age 100 sorts first as a number, not as
   * a string, and "amy" ties with " bob" on age, then sorts first only once " bob" is trimmed.
   */
  private static void addPeople(IRowSorter sorter) throws SortException {
    sorter.add(row(" bob", " 30"));
    sorter.add(row("cat", "4"));
    sorter.add(row("amy", "30 "));
    sorter.add(row("dan", "100"));
  }

  private static List names(Iterator rows) {
    List names = new ArrayList();
    while (rows.hasNext()) {
      // Names are trimmed only here, because the sorter gives back the stored " bob" and trims
      // only for comparing.
      names.add(((String) ((Map) rows.next()).get("name")).trim());
    }
    return names;
  }

  /**
   * The sorter's temporary files now in the temp folder.
   */
  private static Set tempFiles() {
    Set files = new HashSet();
    for (File file : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
      // The prefixes the sorter's temporary files are named with.
      if (file.getName().startsWith("merge") || file.getName().startsWith("tmpsorter_index")) {
        files.add(file);
      }
    }
    return files;
  }

  @Test
  public void sortsInMemory() throws SortException {
    Set before = tempFiles();
    RowSorter sorter = new RowSorter(AGE_DESC_NAME_ASC);
    addPeople(sorter);
    // "x1" cannot be parsed as an int, so add throws and the row is not counted, which leaves 4.
    assertThrows(SortException.class, () -> sorter.add(row("eve", "x1")));
    sorter.sort();
    assertEquals(4, sorter.getCount());
    // Sorting in memory creates no temporary files.
    assertEquals(before, tempFiles());
    assertEquals(PEOPLE_SORTED, names(sorter.getRowIterator()));
  }

  @Test
  public void sortsPastThreshold() throws SortException {
    // Thresholds 0 and 2 are both below the four rows, so both runs go through a temporary file.
    for (int threshold = 0; threshold < 4; threshold += 2) {
      Set before = tempFiles();
      RowSorter sorter = new RowSorter(AGE_DESC_NAME_ASC);
      sorter.setThreshold(threshold);
      addPeople(sorter);
      sorter.sort();
      assertEquals(4, sorter.getCount());
      Set during = tempFiles();
      during.removeAll(before);
      // After sort and before reading, exactly one new temporary file exists.
      assertEquals(1, during.size());
      assertEquals(PEOPLE_SORTED, names(sorter.getRowIterator()));
      // Reading every row to the end removes that file.
      assertEquals(before, tempFiles());
    }
  }

  @Test
  public void sortsManyRowsInSeveralMergePasses() throws SortException {
    int count = 60000;
    RowSorter sorter = new RowSorter(ID);
    sorter.setThreshold(0);
    for (int i = 0; i < count; i++) {
      Map row = new HashMap();
      // 7919 is prime and does not divide 60000, so i*7919 mod 60000 visits each id once in
      // scrambled order; for example, i=8 gives 63352 mod 60000 = 3352.
      row.put("id", String.valueOf((i * 7919L) % count));
      sorter.add(row);
    }
    sorter.sort();
    int expected = 0;
    for (Iterator rows = sorter.getRowIterator(); rows.hasNext(); expected++) {
      // Ids must come out as 0, 1, 2 and so on, which shows they are compared as ints: as strings,
      // "10" would sort before "2".
      assertEquals(String.valueOf(expected), ((Map) rows.next()).get("id"));
    }
    assertEquals(count, expected);
  }

  @Test
  public void rewindsToRowBeforeMark() throws SortException {
    // Threshold 0 sends the rows to disk and 1000 keeps all four in memory, so rewinding is
    // checked on both iterators.
    for (int threshold = 0; threshold < 2000; threshold += 1000) {
      RowSorter sorter = new RowSorter(AGE_DESC_NAME_ASC);
      sorter.setThreshold(threshold);
      addPeople(sorter);
      sorter.sort();
      RewindableIterator rows = sorter.getRewindableRowIterator();
      rows.next();
      assertEquals("amy", ((Map) rows.next()).get("name"));
      rows.mark();
      assertEquals(" bob", ((Map) rows.next()).get("name"));
      // The mark was set after amy was returned, yet rewind replays amy, so it goes back to the
      // row before the mark.
      rows.rewind();
      assertEquals(Arrays.asList(new String[] { "amy", "bob", "cat" }), names(rows));
      rows.close();
    }
  }

  @Test
  public void mergeSortStopsAtEndOfRunMarker() throws Exception {
    File unsorted = File.createTempFile("unsorted", null);
    unsorted.deleteOnExit();
    int[] orders = { 1 };
    DataOutputStream out = new DataOutputStream(new FileOutputStream(unsorted));
    for (int i = 3; i > 0; i--) {
      Map row = new HashMap();
      row.put("id", String.valueOf(i));
      // Keys are written in the order 3, 2, 1, and each index's data is a one-byte array holding
      // i, which getData returns after the merge.
      SortIndex.write(new SortIndex(new byte[] { (byte) i }, row, ID, orders), ID, out);
    }
    // The marker closes the run, and MergeSort must stop reading there instead of treating it as a
    // row.
    SortIndex.writeEndOfRun(ID, out);
    out.close();
    File sorted = new MergeSort(unsorted, 2, (byte) 2, ID, orders).sort();
    DataInputStream in = new DataInputStream(new FileInputStream(sorted));
    for (int i = 1; i <= 3; i++) {
      assertEquals(i, SortIndex.read(ID, orders, in).getData()[0]);
    }
    in.close();
    // The sorted file belongs to the caller, so the test deletes it.
    sorted.delete();
  }

  @Test
  public void externalSorterReleasesFileWithNoRows() throws Exception {
    Set before = tempFiles();
    ExternalRowSorter sorter = new ExternalRowSorter(ID);
    sorter.sort();
    // Even with no rows added, sort must release its temporary file and leave an empty iterator.
    assertEquals(false, sorter.getRowIterator().hasNext());
    assertEquals(before, tempFiles());
  }

  @Test
  public void rewindableReadReportsIOError() throws Exception {
    File file = File.createTempFile("unsorted", null);
    file.deleteOnExit();
    RandomAccessFile raf = new RandomAccessFile(file, "r");
    RandomAccessInputStream in = new RandomAccessInputStream(raf);
    raf.close();
    // The RandomAccessFile under the stream is already closed, so read must throw an IOException
    // rather than return end of stream.
    assertThrows(IOException.class, () -> in.read());
    file.delete();
  }

  @Test
  public void sortersRules() throws Exception {
    InternalRowSorter internal = new InternalRowSorter(ID);
    // Asking for an iterator before sort is an error.
    assertThrows(RuntimeException.class, () -> internal.getRowIterator());
    internal.sort();
    // A sorter can be sorted only once.
    assertThrows(SortException.class, () -> internal.sort());

    ExternalRowSorter external = new ExternalRowSorter(ID);
    assertThrows(RuntimeException.class, () -> external.getRewindableRowIterator());
    Map row = new HashMap();
    row.put("id", "1");
    external.add(row);
    external.sort();
    // No rows can be added after sort.
    assertThrows(SortException.class, () -> external.add(row));
  }
}
