package com.g1.cdq.common.io.sort;

import java.util.ArrayList;

/**
 * Extend the ArrayList class to ensure that no duplicates are stored in the
 * list. We override the super class add() method. We use extension here so
 * that we can use all of the super classes functionality with full
 * compatibility.
 */
public class ColumnList extends ArrayList
{
    /**
     * Addition of duplicate elements not allowed.
     */
    public boolean add(Object o)
    {
        // don't add the object if the object already exists
        return (!contains(o) && super.add(o));
    }
}
