/*
 * Sorts rows in memory. Each added map is serialized and wrapped in a SortIndex that also holds
 * its sort-column values and order signs, and these are collected in a list. sort() hands that
 * list to an InternalSorter. After that, the iterators return deserialized rows in sorted order.
 * Asking for either iterator before sort() throws.
 */
package com.g1.cdq.common.io.sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InternalRowSorter implements IRowSorter
{
    private SortColumn[] sortColumns = null;

    private List indexList;

    private int[] orders = null;

    private MapSerializer serializer;

    private InternalSorter sort;

    public InternalRowSorter(SortColumn[] sortColumns)
    {
        assert sortColumns != null;

        this.sortColumns = sortColumns;

        // create an instance of the serializer using the default serializer
        // type
        serializer = SerializerFactory.createSerializer();

        // Holds one sign per sort column, in the same order as sortColumns, so each SortIndex can
        // compare in that column's direction.
        orders = new int[sortColumns.length];
        for (int i = 0; i < sortColumns.length; i++)
            orders[i] = SortIndex.signum(sortColumns[i].getOrder());

        indexList = new ArrayList();
    }

    /**
     * A serialization failure surfaces as a SortException. Otherwise the list keeps rows in the
     * order they were added until sort() runs.
     */
    public void add(Map dataMap) throws SortException
    {
        try
        {
            SortIndex index = new SortIndex(serializer.serialize(dataMap),
                    dataMap, this.sortColumns, this.orders);

            indexList.add(index);
        } catch (IOException e)
        {
            throw new SortException(e);
        }
    }

    public void sort() throws SortException
    {
        // A second sort() is rejected, because sort is already set after the first call.
        if (isSorted())
        {
            throw new SortException(
                    "Cannot add rows after sorting has taken place"); //$NON-NLS-1$
        }
        // The same list object is passed in. InternalSorter replaces its own reference with a new
        // sorted list, so this list keeps every added row and getCount stays correct.
        sort = new InternalSorter(serializer, indexList);
        sort.sort();
    }

    public Iterator getRowIterator()
    {
        if (!isSorted())
        {
            throw new RuntimeException(
                    "Values have not been sorted yet.  Call sort() before requesting iterator."); //$NON-NLS-1$
        }
        return sort.getRowIterator();
    }

    public RewindableIterator getRewindableRowIterator()
    {
        if (!isSorted())
        {
            throw new RuntimeException(
                    "Values have not been sorted yet.  Call sort() before requesting iterator."); //$NON-NLS-1$
        }
        return sort.getRewindableRowIterator();
    }

    /**
     * Gets the total number of sorted rows.
     * 
     * @return total sorted rows
     */
    public long getCount()
    {
        // Counts the rows added, whether or not sort() has run.
        return indexList.size();
    }

    private boolean isSorted()
    {
        return sort != null;
    }
}
