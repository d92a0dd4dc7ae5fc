/*
 * Adapts QuickSort to String arrays, which it sorts in place.
 */
package stec.lang;

public final class QuickSortStringArray extends QuickSort {
	/**
	 * Each public sort entry sets this before sorting, so compare uses it for that whole call; the
	 * case-insensitive mode compares lower-cased copies.
	 */
	boolean ignore_case;

	public final String[] sort(String[] array) {
		ignore_case = false;
		return (String[])super.sort(array);
	}
	
	public final String[] sortIgnoreCase(String[] array) {
		ignore_case = true;
		return (String[])super.sort(array);
	}

	public final int compare(Object a, Object b) {
		if (ignore_case) {
			return ((String)a).toLowerCase().compareTo(((String)b).toLowerCase());
		}
		
		return ((String)a).compareTo(((String)b));
	}	
	
	public final int count(Object array) {
		return ((String[])array).length;
	}
	
	public final Object extract(Object array, int index) {
		return ((String[])array)[index];
	}
	
	public final void replace(Object array, int index, Object new_value) {
		((String[])array)[index] = (String)new_value;
	}
}
