package com.g1.cdq.common.io.sort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to perform an external sort using a multi-way merge sort.
 */
public class MergeSort {
  /** Flush data after these many records so data won't 'pile up' for later flush **/
  private static final int RESET_INTERVAL = 10000;

  private static Log log = LogFactory.getLog(MergeSort.class);

  /** Unsorted input file */
  private File unsortedFile;

  /** Number of records read from the input file during distribution */
  private long recordCount;

  /** Number of records in a run */
  private int runSize;
  /**
   * Number of files to process at one time. There are a total of 2 * ways temporary files, one half is read while the
   * other half is written
   */
  private byte ways;
  /**
   * The sort keys for the input file, you specify as many key names as you need
   */
  private SortColumn[] sortColumns;
  /** Whether to sort on each field ascending or descending */
  private int[] orders;

  /**
   * The temporary files to manage
   */
  private File[] files;


  /**
   * End of run and end of file flags for each input file
   */
  boolean[] endOfRuns;
  boolean[] endOfFiles;

  /** Temporary filename prefix */
  private static final String TEMP_FILENAME = "merge";

  /**
   * MergeSort constructor sets out the uninitialized data structures to be used to process data
   *
   * @param unsortedFile
   * @param runSize
   * @param ways
   * @param sortColumns
   * @param orders
   * @throws IOException
   */
  public MergeSort(File unsortedFile, int runSize, byte ways, SortColumn[] sortColumns, int[] orders) throws IOException {
    this.unsortedFile = unsortedFile;
    this.runSize = runSize;
    this.ways = ways;
    this.sortColumns = sortColumns;
    this.orders = orders;
    assert unsortedFile != null;
    assert runSize >= 2;
    assert ways >= 1;
    assert sortColumns != null;
    assert orders != null;
    // The array holds two sets of ways files: indices 0 to ways-1 and ways to 2*ways-1. Each merge
    // pass reads one set and rewrites the other.
    this.files = new File[2 * ways]; // we have a file to distribute plus a file to merge
    // For each file used in the merge, make a File object and make it the default delete on exit if the VM shuts down
    // improperly
    for (int i = 0; i < (2 * ways); i++) {
      this.files[i] = File.createTempFile(TEMP_FILENAME, null);
      this.files[i].deleteOnExit();
    }
  }

  /**
   * Sorts the unsorted file
   *
   * @return File object to the sorted file
   * @throws IOException
   * @throws ClassNotFoundException
   */
  public File sort() throws IOException, ClassNotFoundException {
    File result = null;
    try {
      // distribute() writes its runs to the upper set, so the first merge reads from offset ways
      // and writes to offset 0.
      int inputFileOffset = ways;
      int outputFileOffset = 0;
      // Distribute the input file to the TEMP_FILEs
      distribute();

      // Do the merging
      while (merge(inputFileOffset, outputFileOffset) < recordCount) {
        // The sets swap only when another pass is needed, so outputFileOffset still names the set
        // the last pass wrote.
        inputFileOffset = (inputFileOffset == 0 ? ways : 0);
        outputFileOffset = (outputFileOffset == 0 ? ways : 0);
        // If we're still not done, switch input and output file sets
        // This guarantees that you're always either at the bottom, or the top of the array
        assert (inputFileOffset == 0 && outputFileOffset == ways) || (inputFileOffset == ways && outputFileOffset == 0);
      }

      // At this point we have 2 * ways TEMP_FILEs, only one of them has data

      // This could be tracked during the distribution and merges, but placing it here is easier to follow
      result = files[outputFileOffset];
    } finally {
      // Clean up the extra temporary files we used to sort
      for (int i = 0; i < files.length; i++) {
        // If sorting threw, result is still null, so every temporary file is deleted.
        if (files[i] != null && !files[i].equals(result)) {
          delete("MergeSort temporary file[" + i + "]", files[i]);
        }
      }
    }

    return result;
  }

  /**
   * distribute - distributes the data from the input file to the group of TEMP_FILEs
   *
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private void distribute() throws IOException, ClassNotFoundException {
    DataInputStream inputStream = null;
    DataOutputStream outputStreams[] = new DataOutputStream[ways];

    try {
      // Open the unsorted input file
      inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(unsortedFile)));

      // eof is false when start, no data after end of file
      boolean endOfFile = false;
      int outputFileIndex = 0;
      // Runs go to the upper half of files, which the first merge reads.
      int outputFileOffset = ways;

      // While we have some data to distribute to the TEMP_FILEs
      while (!endOfFile) {
        // Read in runsize records from the input file into a list
        List rows = new ArrayList();
        int lengthOfRun = 0;

        // 1. Run as much records as the specified runsize
        // 2. Or no data to run after FALSE end of file
        while (lengthOfRun < runSize && !endOfFile) {
          try {
            SortIndex sortIndex = SortIndex.read(sortColumns, orders, inputStream);
            if (sortIndex.isEndOfRun()) {
              // If read into an endofrun SortIndex, meaning no more data; the marker is not a record
              endOfFile = true;
              continue;
            }
            rows.add(sortIndex);
            recordCount++;
            lengthOfRun++;
          } catch (EOFException e) {
            // When you reach the end of the input file , set the eof TRUE
            endOfFile = true;
          }
        }

        // No run is written when nothing was read, so an input file holds only whole, non-empty
        // runs.
        if (lengthOfRun > 0) {
          // Streams open lazily. With fewer runs than ways, some upper files are never written,
          // but createTempFile already created them so merge can open them.
          if (outputStreams[outputFileIndex] == null) {
            outputStreams[outputFileIndex] = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
                files[outputFileIndex + outputFileOffset])));
          }
          // 1. write runsize records to output
          // 2. append endofrun
          Object sorted[] = rows.toArray();
          // Arrays.sort orders records with SortIndex.compareTo, so each run is written already
          // sorted.
          Arrays.sort(sorted);
          for (int i = 0; i < sorted.length; i++) {
            SortIndex.write((SortIndex) sorted[i], sortColumns, outputStreams[outputFileIndex]);
          }
          // The marker lets add() detect where this run stops inside the file.
          SortIndex.writeEndOfRun(sortColumns, outputStreams[outputFileIndex]);
          outputStreams[outputFileIndex].flush();
          // Move to next output temporary file, outputfileIndex is from 0 to ways
          outputFileIndex++;
          // Runs go round-robin over the ways output files.
          if (outputFileIndex == ways) {
            outputFileIndex = 0;
          }
        }
      }
    } finally {
      // loop to close all the output temporary streams
      if (outputStreams != null) {
        for (DataOutputStream outputStream : outputStreams) {
          if (outputStream != null) {
            try {
              // A failed close is ignored so the remaining streams still get closed.
              outputStream.close();
            } catch (IOException e) {
            }
          }
        }
      }

      if (inputStream != null) {
        inputStream.close();
      }
    }
  }

  /**
   * Pulls at most one record from input fileIndex into the set. It does nothing once that input
   * has hit its run marker or end of file. A marker only sets endOfRuns and is never added to the
   * set.
   */
  private void add(Set set, byte fileIndex, DataInputStream[] io) throws IOException, ClassNotFoundException {
    // if current file has not reached the end and current run has not ended
    if (!endOfFiles[fileIndex] && !endOfRuns[fileIndex]) {
      try {
        SortIndex sortIndex = SortIndex.read(sortColumns, orders, io[fileIndex]);
        if (sortIndex.isEndOfRun()) {
          endOfRuns[fileIndex] = true;
        } else {
          MergeSortIndex mergeSortIndex = new MergeSortIndex(fileIndex, sortIndex);
          set.add(mergeSortIndex);
        }
      } catch (EOFException e) {
        endOfFiles[fileIndex] = true;
      }
    }
  }

  /**
   * Cleared before each round of runs, so every input can contribute its next run.
   */
  private void setEndOfRuns() {
    this.endOfRuns = new boolean[ways];
  }

  private void setEndOfFiles() {
    this.endOfFiles = new boolean[ways];
  }

  /**
   * True only when every input has reached end of file. A pending run marker alone does not count.
   */
  private boolean getEndOfFiles() {
    for (byte fileIndex = 0; fileIndex < ways; fileIndex++) {
      if (!this.endOfFiles[fileIndex]) {
        return false;
      }
    }
    return true;
  }


  /**
   * Merge a group of files together into the next TEMP_FILE
   *
   * @param inputFileOffset
   * @param outputFileOffset
   * @return the longest run written
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private int merge(int inputFileOffset, int outputFileOffset) throws IOException, ClassNotFoundException {
    // Counts records in the run being written; maxRunLength keeps the largest seen this pass.
    int runLength = 0;
    int maxRunLength = 0;
    // A TreeSet keeps the next record of each input file ordered
    TreeSet set = new TreeSet();
    DataInputStream[] inputFiles = new DataInputStream[ways];
    DataOutputStream[] outputFiles = new DataOutputStream[ways];

    try {
      setEndOfFiles();
      setEndOfRuns();
      // initialize the files[0..ways-1] for read
      for (byte fileIndex = 0; fileIndex < ways; fileIndex++) {
        inputFiles[fileIndex] = new DataInputStream(new BufferedInputStream(new FileInputStream(files[fileIndex
            + inputFileOffset])));
        add(set, fileIndex, inputFiles);
      }

      // initialize the files[0..ways-1] for write
      for (byte fileIndex = 0; fileIndex < ways; fileIndex++) {
        // Opening an output truncates it. The files written here were the inputs of the previous
        // pass.
        outputFiles[fileIndex] = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(files[fileIndex
            + outputFileOffset])));
      }

      byte outputFileIndex = 0;
      while (true) {
        if (set.size() > 0) {
          // Take one SortIndex at a time from the set and write it out
          MergeSortIndex mergeSortIndex = (MergeSortIndex) set.first();
          set.remove(mergeSortIndex);
          SortIndex.write(mergeSortIndex.getSortIndex(), sortColumns, outputFiles[outputFileIndex]);
          runLength++;
          // Flushes every RESET_INTERVAL records, e.g. at 10000 and 20000.
          if (runLength % RESET_INTERVAL == 0) {
            outputFiles[outputFileIndex].flush();
          }
          // After you remove one SortIndex, add a new SortIndex from the same file that the just removed SortIndex came
          // from
          // if the next record is not endofrun, each add will move on next data
          add(set, mergeSortIndex.getInputFileIndex(), inputFiles);
        } else {
          // 1. Done reading all the records for each run of current adding
          // 2. Writing Endofrun after all data for the current run have been added and written
          SortIndex.writeEndOfRun(sortColumns, outputFiles[outputFileIndex]);
          maxRunLength = Math.max(maxRunLength, runLength);
          // Stop when no record was merged, when one run already holds every record, or when every
          // input is at end of file.
          if (runLength == 0 || runLength >= recordCount || this.getEndOfFiles()) {
            // If end of all files, break out eventually
            break;
          }
          runLength = 0;
          setEndOfRuns();

          // Start the next run from each input file that has not reached EOF
          for (byte fileIndex = 0; fileIndex < ways; fileIndex++) {
            add(set, fileIndex, inputFiles);
          }
          // Merged runs go round-robin over the outputs, as in distribute().
          outputFileIndex++;
          if (outputFileIndex == ways) {
            outputFileIndex = 0;
          }
        }
      }
    } finally {
      if (outputFiles != null) {
        for (DataOutputStream outputFile : outputFiles) {
          if (outputFile != null) {
            try {
              outputFile.close();
            } catch (IOException e) {
              // ignore, you tried
            }
          }
        }
      }
      if (inputFiles != null) {
        for (DataInputStream inputFile : inputFiles) {
          if (inputFile != null) {
            try {
              inputFile.close();
            } catch (IOException e) {
              // ignore, you tried
            }
          }
        }
      }
    }
    if(log.isDebugEnabled()) {
      log.debug("maxRunLength=" + maxRunLength);
    }
    
    return maxRunLength;
  }

  /**
   * Delete and log with the provided description (if not null)
   * 
   * @param description
   * @param file
   */
  public void delete(String description, File file) {
    // A null file is ignored. A failed delete is only logged, never thrown.
    if (file != null) {
      if (file.delete()) {
        if (log.isTraceEnabled()) {
          log.trace("Deleted " + (description == null ? "" : description + " ") + file);
        }
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Unable to delete " + (description == null ? "" : description + " ") + file);
        }
      }
    }
  }
}
