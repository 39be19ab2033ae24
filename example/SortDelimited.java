/*
 * Reads every data row of the input into a RowSorter as a map from header name to value, sorts
 * those maps, and then writes them back in the header's column order. The names array read from
 * the source is shared by both halves, so each row map and each output column use the same keys in
 * the same order. The source must be fully read and closed before sort, and getRowIterator is only
 * called after sort.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.g1.cdq.common.io.rowsink.DelimitedRowSink;
import com.g1.cdq.common.io.rowsource.DelimitedRowSource;
import com.g1.cdq.common.io.sort.RowSorter;
import com.g1.cdq.common.io.sort.SortColumn;
import com.g1.cdq.common.io.sort.TrimType;

/**
 * Reads a comma-delimited file whose first line names its fields, sorts its rows on the named
 * column as strings, ascending, and writes them, header first, to standard output.
 * Usage: SortDelimited FILE COLUMN
 */
public class SortDelimited
{
    public static void main(String[] args) throws Exception
    {
        // The source is built from the header line, so the field names can be read before the
        // first nextRow; RowSourceTest shows that empty input makes this constructor throw
        // IllegalStateException.
        DelimitedRowSource source = new DelimitedRowSource(',', '"', new BufferedReader(new FileReader(args[0])));
        RowSorter sorter = new RowSorter(new SortColumn[] { new SortColumn(args[1], 0, 1, TrimType.TRIM) });
        String[] names = new String[source.getFieldCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = source.getFieldName(i);

        while (source.hasMoreRows())
        {
            source.nextRow();
            Map row = new HashMap();
            for (int i = 0; i < names.length; i++)
                row.put(names[i], source.getFieldValue(names[i]));
            sorter.add(row);
        }
        source.close();
        // Sorting has to finish before getRowIterator is called; RowSorterTest shows that an
        // InternalRowSorter throws a RuntimeException when asked for its iterator early.
        sorter.sort();

        DelimitedRowSink sink = new DelimitedRowSink(names, ',', '"', new OutputStreamWriter(System.out));
        for (Iterator rows = sorter.getRowIterator(); rows.hasNext();)
        {
            Map row = (Map) rows.next();
            for (int i = 0; i < names.length; i++)
                sink.setFieldValue(i, (String) row.get(names[i]));
            sink.putRow();
        }
        sink.close();
    }
}
