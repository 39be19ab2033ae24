package com.g1.cdq.common.io.sort;

/**
 * Class stores file index and sort index for merge sort
 */
public class MergeSortIndex extends SortIndex {
  /**
   * Stores index based on file the sort uses (inputFileIndex is the number of the input file the record was read from)
   * 1. file index 
   * 2. sort index
   */
  
  private byte inputFileIndex;
  /**
   * Comparisons use this wrapped index.
   */
  private SortIndex sortIndex;

  /**
   * Constructor for use in sort
   * 
   * @param inputFileIndex
   * @param sortIndex
   * @see com.g1.cdq.common.io.sort.SortIndex#SortIndex(byte[], Comparable[], int[])
   */
  public MergeSortIndex(byte inputFileIndex, SortIndex sortIndex) {
    this.inputFileIndex = inputFileIndex;
    this.sortIndex = sortIndex;
  }

  @Override
  public int compareTo(Object o) {
    if (!(o instanceof MergeSortIndex)) {
      throw new ClassCastException("MergeSortIndex.compareTo(o) is implemented only for o instanceof MergeSortIndex");
    }
    MergeSortIndex other = (MergeSortIndex) o;
    int result = this.sortIndex.compareTo(other.sortIndex);
    if (result == 0) {
      // If tied on fields to sort by, order on file index
      result = this.inputFileIndex - other.inputFileIndex;
      // If can't order by index, order by object so TreeSet can maintain some structure
    }
    if (result == 0) {
      // Make sure it's the same object out of paranoia, then make sure each has different hash codes
      // (If these don't hold up, they can't be used in collections, and we've created a broken class assuming base
      // class isn't broken)
      result = this.hashCode() - other.hashCode();
    }
    assert result != 0 || this == other;
    return result;
  }

  public byte getInputFileIndex() {
    return inputFileIndex;
  }

  public void setInputFileIndex(byte inputFileIndex) {
    this.inputFileIndex = inputFileIndex;
  }

  public SortIndex getSortIndex() {
    return sortIndex;
  }

  public void setSortIndex(SortIndex sortIndex) {
    this.sortIndex = sortIndex;
  }

  public String toString() {
    return sortIndex.toString() + " inputFileIndex=" + inputFileIndex;
  }
}
