/*
 * Keeps a sorted view over rows supplied by a subclass through getSize and getValueAt, and maps
 * each sorted position back to its model row. Each element pairs a row number with that row's
 * lowercased text. The sort step resizes the array if the row count changed, reloads the text,
 * then sorts using the element comparison, which reads this object's sortBy and ascending fields.
 */
package com.dorrenex.funk.xui.ui;

import java.util.Arrays;

public abstract class XUISorter {
	/**
	 * Starts as false, so order is descending until setAscending(true) is called; changing it does
	 * not re-sort by itself.
	 */
	private boolean ascending = false;
	private static final int NUMBER_SORTER = 0;
	private static final int STRING_SORTER = 1;
	private int sortBy;
	private SortedViewElement[] indices;

	public XUISorter(int size) {
		reallocateIndices(size);
		sortBy = STRING_SORTER;
	}

	/**
	 * Only the exact text "NUMBER_SORTER" selects numeric order; any other string selects string
	 * order.
	 */
	public void setSortBy(String sortBy) {
		if (sortBy.equals("NUMBER_SORTER")) {
			this.sortBy = NUMBER_SORTER;
		} else {
			this.sortBy = STRING_SORTER;
		}
		sort();
	}

	public int getSortBy() {
		return sortBy;
	}

	public void sort() {
		checkModel();
		prepareArrayForSort();
		Arrays.sort(indices);
	}

	// Deprecated: delegates to getSortedIndex
	public int getSortedRow(int row) {
		System.err.println("Deprecated: use getSortedIndex(int index) instead");
		return getSortedIndex(row);
	}

	public int getSortedIndex(int index) {
		// A changed row count leaves fresh, unsorted identity indices, so they are sorted before
		// the lookup.
		if (!checkModel()) {
			sort();
		}
		if ((index < 0) || (index >= getSize())) {
			return -1;
		} else {
			return indices[index].getIndex();
		}
	}

	public int binarySearch(Object key) {
		return binarySearch(key, 0);
	}

	/**
	 * The key must be a String, because the comparison casts it; column is not used.
	 */
	public int binarySearch(Object key, int column) {
		sort();
		SortedViewElement sve = new SortedViewElement();
		sve.setObject(key);
		return Arrays.binarySearch(indices, sve);
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	public abstract int getSize();
	public abstract String getValueAt(int row);

	private void reallocateIndices(int size) {
		indices = new SortedViewElement[size];
		SortedViewElement sve = null;
		for (int row = 0; row < size; row++) {
			indices[row] = new SortedViewElement(row);
		}
	}

	private static boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private boolean checkModel() {
		int size = getSize();
		if (indices.length != size) {
			reallocateIndices(size);
			return false;
		} else {
			return true;
		}
	}

	private void prepareArrayForSort() {
		for (int i = 0; i < indices.length; i++) {
			// getValueAt must not return null here, because its text is lowercased.
			indices[i].setObject(getValueAt(indices[i].getIndex()).toLowerCase());
		}
	}

	private class SortedViewElement implements Comparable {
		private int index;
		private Object obj;

		public SortedViewElement() {
		}

		public SortedViewElement(int index) {
			this.index = index;
		}

		public int compareTo(Object o) {
			String compare1 = (String)obj;
			String compare2 = (String)((SortedViewElement)o).getObject();
			int result = 0;
			if (sortBy == NUMBER_SORTER) {
				try {
					int n1 = Integer.parseInt(compare1);
					int n2 = Integer.parseInt(compare2);
					result = Integer.compare(n1, n2);
				} catch (Exception e) {
					boolean num1 = isInteger(compare1);
					boolean num2 = isInteger(compare2);
					result = (num1 == num2) ? compare1.compareTo(compare2) : (num1 ? -1 : 1);
				}
			} else if (sortBy == STRING_SORTER) {
				result = compare1.compareTo(compare2);
			}
			if (result != 0) {
				// Non-zero results are negated when descending: comparing "10" with "9" gives 1,
				// which becomes -1, so "10" comes first.
				result = ascending ? result : -result;
			}
			return result;
		}

		public int getIndex() {
			return index;
		}

		public Object getObject() {
			return obj;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void setObject(Object obj) {
			this.obj = obj;
		}
	}
}
