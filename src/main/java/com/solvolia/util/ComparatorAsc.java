/*
 * Sorts directory entries so those whose isDirect is "yes" come before those marked "no", and
 * orders entries within one group by name, ignoring case.
 */
package com.solvolia.util;

import com.solvolia.activity.upload.DirectoryInfo;

import java.util.Comparator;

public class ComparatorAsc implements Comparator<DirectoryInfo.DirectoryInfos> {

	@Override
	public int compare(DirectoryInfo.DirectoryInfos first, DirectoryInfo.DirectoryInfos second) {

		// A null isDirect on the first entry throws at the first equals call rather than sorting.
		int comp;
		if (first.isDirect.equals("yes") && second.isDirect.equals("yes")) {
			comp = first.directoryName.toLowerCase().compareTo(
					second.directoryName.toLowerCase());
		} else if (first.isDirect.equals("yes")
				&& second.isDirect.equals("no")) {
			comp = -1;
		} else if (first.isDirect.equals("no")
				&& second.isDirect.equals("yes")) {
			comp = 1;
		} else {
			// Reached when both flags are "no" or either holds another value; names still decide,
			// so "b.txt" follows "A.txt".
			comp = first.directoryName.toLowerCase().compareTo(
					second.directoryName.toLowerCase());
		}
		return comp;
	}
}
