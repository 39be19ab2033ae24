package com.g1.cdq.common.io.sort;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * A class to sort the results of a query. For small data sets, this is done internally, switching to an external file
 * sort for larger ones.
 */
public class RowSorter implements IRowSorter {
  /** Default threshold to switch to an external file sort after **/
  private static final int INTERNAL_SORT_THRESHOLD = 1000;

  private SortColumn[] sortColumns;

  private IRowSorter sorter;

  private int threshold;

  /**
   * Create an instance of this class and use the default {@link #INTERNAL_SORT_THRESHOLD} for determining when to use
   * the external sort.
   *
   * @param sortColumns The columns to sort the data by
   */
  public RowSorter(SortColumn[] sortColumns) {
    assert (sortColumns != null);
    this.sortColumns = sortColumns;
    this.threshold = INTERNAL_SORT_THRESHOLD;
    this.sorter = new InternalRowSorter(sortColumns);
  }

  /**
   * Set the number of records to allow the internal sorter to store before failing over to the external file sort.
   *
   * @param threshold  Number of records to trigger a failover.
   */
  public void setThreshold(int threshold) {
    // 0 becomes -1, so getCount() > threshold holds from the first add and rows go to the external
    // sorter right away.
    this.threshold = threshold == 0 ? -1 : threshold;
  }

  public void add(Map dataMap) throws SortException {
    try {
      if (sorter == null) {
        // threshold = -1, then create external sort directly
        sorter = (threshold >= 0) ? new InternalRowSorter(sortColumns) : new ExternalRowSorter(sortColumns);
      }
      // With the default 1000, rows 1 to 1001 stay internal, and the 1002nd add moves them to the
      // external sorter.
      if ((sorter instanceof InternalRowSorter) && (sorter.getCount() > threshold)) {
        // Rows are sorted before moving, so they reach the external sorter in order.
        sorter.sort();
        Iterator iterDataRows = sorter.getRowIterator();
        sorter = new ExternalRowSorter(sortColumns);
        Map row = null;
        while (iterDataRows.hasNext()) {
          row = (Map) iterDataRows.next();
          sorter.add(row);
        }
      }
      sorter.add(dataMap);
    } catch (IOException e) {
      throw new SortException(e);
    }
  }

  public void sort() throws SortException {
    if (sorter == null) throw new IllegalStateException("No rows have been added to sorter");

    sorter.sort();
  }

  public Iterator getRowIterator() {
    return sorter.getRowIterator();
  }

  public RewindableIterator getRewindableRowIterator() {
    return sorter.getRewindableRowIterator();
  }

  public long getCount() {
    return sorter.getCount();
  }

}
