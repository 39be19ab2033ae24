package com.g1.cdq.common.io.sort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Formats and parses a single delimited row. A text qualifier of (char) 0 turns quoting off.
 */
public class CSVParser implements Parser
{
	private char fieldDelimiter, textQualifier;

	public CSVParser(char fieldDelimiter, char textQualifier)
	{
		this.fieldDelimiter = fieldDelimiter;
		this.textQualifier = textQualifier;
	}

	public String format(String[] data)
	{
		// With a qualifier, every non-null value is wrapped in it. The value itself is not
		// escaped, so a qualifier inside a value changes how the row parses back.
		boolean hasTextQualifier = (textQualifier != (char) 0x00);

		// A null or empty array formats to "", and so does a single null element.
		if (data != null && data.length > 0)
		{
			StringBuffer delimited = new StringBuffer();

			for (int i = 0; i < data.length; i++)
			{
				// used to ensure all array locations get delimited even if the
				// value is null
				if (data[i] != null)
				{
					if (hasTextQualifier)
					{
						delimited.append(textQualifier);
						delimited.append(data[i]);
						delimited.append(textQualifier);
					}
					else
					{
						delimited.append(data[i]);
					}
				}

				// put a delimiter between each element, but not after the
				// last one.
				if (i < data.length - 1)
					delimited.append(fieldDelimiter);
			}
			return delimited.toString();
		}

		return "";
	}

	/**
	 * Parses delimited text (one row) and returns values in an Array
	 * 
	 */
	public String[] parse(StringBuffer data)
	{
		// Example with ',' and '"': a,,"b,c" gives delimiters at 1 and 2 plus the end index 8, and
		// parses to ["a", null, "b,c"]. Empty fields come back as null, not "". Empty input gives
		// [null].
		String text = data.toString();
		List delimiterIndexes = new ArrayList();
		String value;

		boolean bInsideTextQulifier = false;

		// this ArrayList will hold the values of the elements retrieved from
		// line
		List values = new ArrayList();

		// weed through string to find non-escaped fields separators
		int i = 0;
		delimiterIndexes.clear();
		for (; i < text.length(); i++)
		{
			// The qualifier is tested before the delimiter, so qualifier characters stay in the
			// substring and are stripped later by trimTextQualifier.
			if (text.charAt(i) == textQualifier)
			{
				// every time we find the textQualifier, we switch the state
				// to reflect whether we are or are not in the string.
				// this will ensure the fieldDelimiters in the qualified string
				// are ignored.
				bInsideTextQulifier = !bInsideTextQulifier;
				continue;
			}
			// only take action if the current character is a fieldDelimiter
			if (text.charAt(i) == fieldDelimiter)
			{
				// only store the location of this delimiter which is NOT
				// inside a textQualifer
				if (!bInsideTextQulifier)
				{
					// add the character's location into the array of
					// fieldDelimiters
					delimiterIndexes.add(new Integer(i));
				}
			}
		}

		// because we only delimit values which have left and right delimiters,
		// we add the final location of the string as a delimiter. Otherwise
		// there cane be data after the last delimiter which would be ignored.
		delimiterIndexes.add(new Integer(i));

		Iterator iter = delimiterIndexes.iterator();
		int lastIndex = -1;

		// now that a list of all indexes of fieldDelimiters has been created,
		// iterate through them getting substrings representing the values.
		while (iter.hasNext())
		{
			// get the next fieldDelimiter and store as nextIndex...
			int nextIndex = ((Integer) iter.next()).intValue();

			value = null;

			// the following logic works through the special cases and finishes
			// with handling the general cases.
			// If we are at the first index and fieldDelimiters index is equal
			// to 0 then we don't get the substring and simply accept
			// the default of null string.
			if (lastIndex == -1 && nextIndex != 0)
			{
				// at the initial delimiter and it's not index of 0, so get
				// substring from 0..nextIndex.
				value = text.substring(0, nextIndex);
			}

			// if the current fieldDelimiter minus the previous one is greater
			// than one, then there must be a value between them (otherwise 2
			// delimiters are adjacent!).
			if ((lastIndex != -1) && (nextIndex != lastIndex + 1))
			{
				// movement greater than one represents a value between the two
				// delimiters so get that substring (do +1 to skip the
				// previous delimiter char).
				value = text.substring(lastIndex + 1, nextIndex);
			}

			// maintain the current nextIndex to be used on the next iteration.
			// It becomes the start of the next element, if any.
			lastIndex = nextIndex;

			// trim the textQualifier if it was in the string
			if (textQualifier != (char) 0x00 && value != null)
				value = trimTextQualifier(value, textQualifier);

			// add this substring into the values array.
			values.add(value);
		}

		return (String[]) values.toArray(new String[0]);
	}

	/**
	 * Strips leading and trailing spaces and tabs, plus at most one qualifier on each side;
	 * whitespace inside the qualifiers is kept. Example: ` "a b" ` gives "a b". A lone qualifier
	 * or all-whitespace input gives "".
	 */
	static public String trimTextQualifier(String s, char textQualifier)
	{
		if (s == null)
			return null;

		int start = 0;
		int end = s.length();

		// move the start pointer to first non-whitespace char, and maybe
		// textQualifier char
		for (; start < end; start++)
		{
			char c = s.charAt(start);

			// met the start quote char, and break
			if (c == textQualifier)
			{
				// Step past the opening qualifier so it is excluded from the result.
				start++;
				break;
			}

			// met non-whitespace char
			if (c != ' ' && c != '\t')
				break;
		}

		// make end pointer the next char of the last non-whitespace char, or
		// textQualifier char
		for (; start < end; end--)
		{
			char c = s.charAt(end - 1);

			// met the end quote char, and break
			if (c == textQualifier)
			{
				// Step back over the closing qualifier so it is excluded too.
				end--;
				break;
			}

			// met non-whitespace char
			if (c != ' ' && c != '\t')
				break;
		}

		// trim the string and return the unquoted string
		if (start < end)
			return s.substring(start, end);
		else
			return "";
	}
}
