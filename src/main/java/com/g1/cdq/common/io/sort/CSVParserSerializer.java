package com.g1.cdq.common.io.sort;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Serializes a map as one row whose field order follows the column list this instance has built.
 * Deserialize maps fields back through the same list, so rows must be read with the instance that
 * wrote them.
 */
public class CSVParserSerializer implements MapSerializer
{
    /**
     * The qualifier is nonzero, so format quotes every non-null value and parse toggles on this
     * character.
     */
    private Parser parser = new CSVParser(',', (char)0xFFFF);
    private ColumnList columnList = new ColumnList();
    private String [] values;
    private String encoding = "UTF-8";  //$NON-NLS-1$

    public CSVParserSerializer()
    {
    }

    /**
     * Must be the same when serializing and deserializing a row.
     */
    void setEncoding(String value)
    {
        encoding = value;
    }

    public byte[] serialize (Map data) throws UnsupportedEncodingException
    {
        // add any new keys of the data map to the column list.
        for (Iterator iterator = data.keySet().iterator(); iterator.hasNext();)
        {
            String dataMapKey = (String)iterator.next();
            columnList.add(dataMapKey);
        }    
        
        // The array is reused when the column count is unchanged; the loop below overwrites every
        // slot.
        if (values == null || values.length != columnList.size())
        {
            values = new String[columnList.size()];                        
        }
        
        // the data map is serialized into a delimited string.
        // first we order the data by the columnList.
        // Each column heading will be located as the index on the values array this will ensure that all values are
        // stored in an ordered manner to make the parsing predictable when the string is parsed again.
        // If the column headings are not availble in the map then a null is passed into the values array.
        // Then we serialize the values array into a string.
        
        int i = 0;
        // add the ordered list of values to the values array
        for (Iterator iterator = columnList.iterator(); iterator.hasNext();)
        {
            String column = (String)iterator.next();
            
            // assign the next value into a position in the array
            values[i++] = (String)data.get(column);
        }    
        
        // return the bytes representing the delimited serialized map object
        return parser.format(values).getBytes(encoding);
    }

    public Map deserialize (byte[] data) throws RecordParseException, UnsupportedEncodingException
    {   
        StringBuffer stringBuffer = new StringBuffer(new String(data, encoding));

        // parse the buffer and return elements in an array.
        String[]values = parser.parse(stringBuffer);
       
        if (columnList == null)
            throw new IllegalStateException("Need columnList"); //$NON-NLS-1$
        
        // copy the values to a new dataMap object
        Map dataMap = new HashMap();
        for (int i=0; i < values.length; i++)
        {
            // Field i belongs to column i. A row written before later columns were added has fewer
            // fields, so those columns are absent from its map.
            dataMap.put(columnList.get(i), values[i]);
        }                                                
        
        return dataMap;
    }
}
