package com.g1.cdq.common.io.sort;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes each added row to a temp index file as it arrives. sort() closes that file and hands it
 * to ExternalSorter; rows cannot be added after sorting.
 */
public class ExternalRowSorter implements IRowSorter
{
    private static final String INDEX_INPUT_FILENAME = "tmpsorter_index"; //$NON-NLS-1$
    
    private SortColumn [] sortColumns = null;
    private int [] orders = null;   // stores a list of the order values that are used during compare process
    private File indexFile = null;
    private DataOutputStream indexOutput = null;
    private long rows = 0;
    private MapSerializer serializer = SerializerFactory.createSerializer();
    private ISorter sort;

    public ExternalRowSorter (SortColumn[] sortColumns) throws IOException
    {
        // store a reference to the sort columns.
        this.sortColumns = sortColumns;
        
        // store the sign of each sort column's order, in sort column order, for use during comparison.
        this.orders = new int[sortColumns.length];
        for (int i=0; i < sortColumns.length; i++)
        {
            this.orders[i] = SortIndex.signum(sortColumns[i].getOrder());
        }    
        
        // create the index file output stream
        this.indexFile = File.createTempFile(INDEX_INPUT_FILENAME, null);
        // Fallback only: ExternalSorter.sort deletes this file once sorting finishes or fails.
        this.indexFile.deleteOnExit();

        // Buffered, so it must be closed before the sorter reads the file, otherwise the last rows
        // are not yet written.
        indexOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(this.indexFile)));
    }

    public void add(Map dataMap) throws SortException
    {
        if (isSorted())
        {
            throw new SortException("Cannot add rows after sorting has taken place"); //$NON-NLS-1$
        }
        // store the row information in the indexFile
        // create SortIndex with the sortedColumns values and the column values
        try
        {
            byte [] data = serializer.serialize(dataMap);

            SortIndex sortIndex = new SortIndex(data, dataMap, this.sortColumns, this.orders);
            SortIndex.write(sortIndex, this.sortColumns, indexOutput);
            // The sorter and its iterators read exactly this many records, so this count must
            // match what was written.
            ++rows;
        }
        catch (IOException e)
        {
            // Wrapped because add declares only SortException.
            throw new RuntimeException(e);
        }
    }

    public void sort() throws SortException
    {
        try
        {
            // Closing flushes the buffered rows to the index file.
            if (this.indexOutput != null)
                this.indexOutput.close();
            
            sort = new ExternalSorter(this.serializer, this.indexFile, this.sortColumns, this.rows);
            sort.sort();
        }
        catch (IOException e)
        {
            // catch and re-throw as generic sort exception
            throw new SortException(e);
        }
    }

    public Iterator getRowIterator()
    {
        if (!isSorted())
        {
            throw new RuntimeException("Values have not been sorted yet.  Call sort() before requesting iterator."); //$NON-NLS-1$
        }                 
        return sort.getRowIterator();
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

    private boolean isSorted()
    {
        return sort != null;    
    }

	public RewindableIterator getRewindableRowIterator()
	{
        if (!isSorted())
        {
            throw new RuntimeException("Values have not been sorted yet.  Call sort() before requesting iterator."); //$NON-NLS-1$
        }                 
        return sort.getRewindableRowIterator();
    }
}
