package com.g1.cdq.common.io.sort;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sorts an index file of serialized rows on the columns specified by the
 * SortColumns passed into the constructor, using an external merge sort.
 **/
class ExternalSorter implements ISorter
{
    private static Log log = LogFactory.getLog(ExternalSorter.class); 

    /**
     * getP derives its thresholds from M: 50*M = 500,000 rows and 10000*M = 100,000,000 rows.
     */
    private static final int M = 10000;
    private static final byte P = 10;

    private MapSerializer serializer;
    private SortColumn [] sortColumns = null;
    private int [] orders = null;   // stores a list of the order values that are used during compare process
    private File indexFile = null;
    private File sortedIndexFile = null;
    private long rows;
    private boolean sorted = false;

    /**
     * Creates a new ExternalSorter instance.
     *
     * @param serializer
     *            used to de/serialize the data
     * @param indexFile
     *            the file containing the indexes that will need sorting as well as the data
     *            that is sorted along with the indexes.
     * @param sortColumns
     *            the columns required for sorting
     * @param rows
     *            the number of rows to process and sort
     */
    ExternalSorter(MapSerializer serializer, File indexFile, SortColumn[] sortColumns, long rows)
    {
        assert serializer != null;
        assert indexFile != null;
        assert sortColumns != null;

        // store a reference to the serializer and the sort columns.
        this.serializer = serializer;
        this.sortColumns = sortColumns;

        // store the sign of each sort column's order, in sort column order, for use during comparison.
        this.orders = new int[sortColumns.length];
        for (int i=0; i < sortColumns.length; i++)
        {
            this.orders[i] = SortIndex.signum(sortColumns[i].getOrder());
        }

        this.indexFile = indexFile;
        this.rows = rows;
    }

    public void sort()
    {
        try
        {
            if (log.isTraceEnabled())
                log.trace("Sorting with index file " + this.indexFile.getAbsolutePath()); //$NON-NLS-1$

            // do sort on column
            this.sortedIndexFile = sortIndex(this.indexFile, this.sortColumns);
            // Set only on success; the iterators call sort() again while this is false.
            sorted = true;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // Runs on success and on failure, so the unsorted input is gone after the first sort()
            // attempt.
            if (this.indexFile != null && this.indexFile.exists())
            {
                this.indexFile.delete();
            }
        }
    }

    public Iterator getRowIterator()
    {
        if (!sorted)
            sort();
        // Each iterator opens sortedIndexFile itself. RowIterator deletes it after its last row,
        // so a later iterator on this sorter cannot open it.
        return new RowIterator(this.rows, this.sortedIndexFile);
    }

	public RewindableIterator getRewindableRowIterator()
	{
        if (!sorted)
            sort();
        return new RewindableRowIteratorImpl(this.rows, this.sortedIndexFile);
	}

    private File sortIndex(File unsortedIndexFile, SortColumn[] columns) throws IOException, ClassNotFoundException
    {
        MergeSort mergeSort = new MergeSort(unsortedIndexFile, getM(), getP(), columns,
                this.orders);

        return mergeSort.sort();
    }

    private int getM()
    {
        return M;
    }

    private byte getP()
    {
        // determine the number of tmp files based on memory restrictions
        int m = getM();

        // Int products, both within int range for M = 10000. Up to 500,000 rows gives 5, under
        // 100,000,000 gives 10, and anything larger gives 100.
        long small = m*50;  // block size threshold for small block size
        long large = m*10000;  // block size threashold for large block size
        byte p; // 10=default.

        if (rows <= small)
            p = 5;
        else if (rows > small && rows < large)
            // default block size
            p = P;
        else
            // large block size, as this will minimise the number of write operations (slow part)
            // if doing huge datasets, make large, to speed up reading and writing of temp files.
            // If doing small datasets, swap reading will be low, and so smaller block size is better (lower sort
            // latency).
            p = 100;

        return p;
    }

    /**
     * Gets the total number of sorted rows.
     *
     * @return total sorted rows
     */
    public long getCount()
    {
    	return rows;
    }

    /**
     * Iterates once over the sorted index file, deleting it after the last row.
     */
    private class RowIterator implements Iterator
    {
        private long totalRows = 0;
        private long rowsRead = 0;
        private DataInputStream indexInput = null;

        RowIterator(long rows, File indexFile)
        {
            this.totalRows = rows;
            try
            {
                indexInput = new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile)));
                // With no rows, next() is never called to release and delete the file.
                if (!this.hasNext())
                    close();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        /**
         * Any read or deserialize failure closes the file and is rethrown as
         * NoSuchElementException, with the count of rows read.
         */
        public Object next()
        {
            try
            {
                // read the next row from the file
                SortIndex index = SortIndex.read(sortColumns, orders, indexInput);
                index.setOrders(orders);

                // deserialize
                Map dataMap = serializer.deserialize(index.getData());

                // increment rows read
                ++rowsRead;

                // Release and delete the file as soon as the last row is returned, since a caller
                // stopping on hasNext() makes no further call.
                if (!this.hasNext())
                    close();

                return dataMap;
            }
            catch (Exception e)
            {
                try
                {
                    close();
                }
                catch (IOException ioe)
                {
                    log.warn(ioe);
                }
                // if in debug mode then include exception data.
                if (log.isDebugEnabled())
                	log.debug(e);

                throw new NoSuchElementException(e.toString() + " [rows read=" + rowsRead + "]");
            }
        }

        private void close() throws IOException
        {
            if (indexInput != null)
            {
                indexInput.close();
            }
            
            if (sortedIndexFile != null && sortedIndexFile.exists())
            {
                sortedIndexFile.delete();
            }
        }

        public boolean hasNext()
        {
            return rowsRead < totalRows;
        }

        public void remove()
        {
            throw new UnsupportedOperationException("Cannot remove items from an externally sorted collection"); //$NON-NLS-1$
        }
    }


    /**
     * Reads through a random access stream so mark/rewind can reposition. The sorted file is
     * deleted only by close(), not at the last row.
     */
    private class RewindableRowIteratorImpl
    implements RewindableIterator
{
    private long totalRows = 0;
    private long rowsRead = 0;
    private DataInputStream indexInput = null;
    private RandomAccessInputStream rafIndexInput = null;
	private long markedRowsRead;

    RewindableRowIteratorImpl(long rows, File indexFile)
    {
        this.totalRows = rows;
        try
        {
            rafIndexInput = new RandomAccessInputStream(new RandomAccessFile(indexFile, "r"));
            indexInput = new DataInputStream(rafIndexInput);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public Object next()
    {
        try
        {
            Map dataMap = null;

            // Past the end, next() closes the file and returns null instead of throwing.
            if (!this.hasNext())
                close();
            else
            {
                // notify the random access stream that a new row is being read.
                rafIndexInput.startRead();

                // read the next row from the file
                SortIndex index = SortIndex.read(sortColumns, orders, indexInput);

                // deserialize
                dataMap = serializer.deserialize(index.getData());

                // increment rows read
                ++rowsRead;
            }
            return dataMap;
        }
        catch (Exception e)
        {
            // if in debug mode then include exception data.
            if (log.isDebugEnabled())
            	log.debug(e);
            throw new NoSuchElementException(e.toString());
        }
    }

    public boolean hasNext()
    {
        return rowsRead < totalRows;
    }

    public void remove()
    {
        throw new UnsupportedOperationException("Cannot remove items from an externally sorted collection"); //$NON-NLS-1$
    }

    /**
     * Stores one less than rowsRead. Example: after three next() calls, rewind() sets rowsRead to
     * 2, so hasNext() counts the row last returned before mark() as unread.
     */
    public void mark()
    {
        // mark the position of our last read index element
        rafIndexInput.mark(0);
        
        // save the rows read as we may wish to back to that rows position
        this.markedRowsRead = rowsRead -1;
    }

    public void rewind()
    {
        try
        {
            // go back to the marked location
            rafIndexInput.reset();
            
            // rewind the rowsRead counter to the marked rowsRead count position as we are rewinding the
            // read position in the index file.
            rowsRead = markedRowsRead;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Safe to call twice, since both fields are nulled. The sorted file is deleted, so no other
     * iterator from this sorter can open it afterwards.
     */
    public void close()
    {
        if (indexInput != null)
        {
            try
            {
                indexInput.close();
            }
            catch (IOException e)
            {
                // if in debug mode then include exception data.
                if (log.isDebugEnabled())
                	log.debug(e);
            }
            indexInput = null;
        }
        
        if (sortedIndexFile != null && sortedIndexFile.exists())
        {
            sortedIndexFile.delete();
            sortedIndexFile = null;
        }
    }
}

}
