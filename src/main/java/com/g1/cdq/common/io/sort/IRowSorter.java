/*
 * Extends the sorter contract with add(), which feeds rows in before sorting.
 */
package com.g1.cdq.common.io.sort;

import java.util.Map;

public interface IRowSorter extends ISorter
{
    void add(Map dataMap) throws SortException;
}
