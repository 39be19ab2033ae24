package com.g1.cdq.common.io.sort;

import java.util.Iterator;

/**
 * Sort once, then read rows in order through either iterator. getCount gives the row total.
 */
public interface ISorter
{
    /**
	 * Initiate the sorting operation
	 * 
	 * @throws SortException
	 */
    void sort() throws SortException;

    /**
     * Supply a non-rewindable iterator
     * 
     * @return Iterator
     */
    Iterator getRowIterator();

    /**
     * Supply a rewindable iterator
     * 
     * @return RewindableIterator
     */
	RewindableIterator getRewindableRowIterator();  
	
	/**
	 * Return then number of sorted rows
	 * 
	 * @return row count
	 */
	long getCount();
}
