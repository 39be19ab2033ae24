/*
 * Sorts a list of SortIndex entries in memory by their natural ordering and hands them back as
 * deserialized maps. sort() copies the list to an array, sorts it, and replaces the list reference
 * with a new list. Iterators made before sort() therefore keep walking the old, unsorted list.
 * Both iterators step through the list by position, and the rewindable one adds a mark that
 * rewind() returns to.
 */
package com.g1.cdq.common.io.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class InternalSorter implements ISorter
{
    private MapSerializer serializer;

    private List indexList;

    InternalSorter(MapSerializer serializer, List indexes)
    {
        assert serializer != null;
        assert indexes != null;

        this.serializer = serializer;
        indexList = indexes;
    }

    public void sort()
    {
        Object[] indexArray = indexList.toArray();
        // Arrays.sort needs SortIndex to be Comparable. It is stable, so rows with equal keys keep
        // the order they were added in.
        Arrays.sort(indexArray);
        indexList = new ArrayList(Arrays.asList(indexArray));
    }

    public Iterator getRowIterator()
    {
        return new InternalSortIterator(indexList);
    }

    public RewindableIterator getRewindableRowIterator()
    {
        return new InternalRewindableSortIterator(indexList);
    }

    /**
     * Gets the total number of sorted rows.
     * 
     * @return total sorted rows
     */
    public long getCount()
    {
        return indexList.size();
    }

    private class InternalSortIterator implements Iterator
    {
        private List index;

        private int pos = 0;

        InternalSortIterator(List index)
        {
            this.index = index;
        }

        public boolean hasNext()
        {
            return pos < index.size();
        }

        public Object next()
        {
            // pos advances before deserializing, so a row that fails is skipped on the next call.
            // Calling next() past the end makes the list get throw.
            SortIndex sortIndex = (SortIndex) index.get(pos++);
            try
            {
                return serializer.deserialize(sortIndex.getData());
            } catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        public void remove()
        {
            throw new UnsupportedOperationException(
                    "Remove not supported on sorted iterator"); //$NON-NLS-1$
        }

        protected int getPos()
        {
            return pos;
        }

        protected void setPos(int pos)
        {
            this.pos = pos;
        }
    }

    private class InternalRewindableSortIterator
            extends InternalSortIterator implements RewindableIterator
    {
        private int mark = 0;

        InternalRewindableSortIterator(List index)
        {
            super(index);
        }

        public void mark()
        {
            // Marks the row that next() returned last. For example, after three next() calls pos
            // is 3 and mark is 2, so rewind() makes next() return that third row again.
            mark = this.getPos() - 1;
        }

        public void rewind()
        {
            this.setPos(mark);
        }

		public void close()
		{
			// nothing to do
		}
    }
}
