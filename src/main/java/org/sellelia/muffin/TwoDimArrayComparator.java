package org.sellelia.muffin;

import java.util.Comparator;

/**
 * Orders {url, count} rows by count, highest first; rows with equal
 * counts keep their order, as the sort is stable.
 */
public class TwoDimArrayComparator implements Comparator<String[]>
{
	public int compare(String[] row1, String[] row2)
	{
		return Integer.valueOf(row2[1]).compareTo(Integer.valueOf(row1[1]));
	}
}
