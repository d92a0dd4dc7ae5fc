/*
 * Sorts a container in place by quicksort, with the subclass supplying the element count, element
 * read, element write and comparison over an opaque object. sort returns that same object, or null
 * for null.
 */
package stec.lang;

public abstract class QuickSort {
	public abstract int count(Object o_array);
	public abstract Object extract(Object o_array, int i_index);
	public abstract void replace(Object o_array, int i_index, Object o_new_value);
	public abstract int compare(Object o_a, Object o_b);
	
	public Object sort(Object o_array) {
		if (o_array == null) {
			return null;
		}
		
		int i_count = count(o_array);
		
		if (i_count < 2) {
			return o_array;
		}
		
		return sort(o_array, 0, i_count-1);
	}
	
	private Object sort(Object x, int L, int R) {
		int i = L, j = R;
		
		// The pivot value is read once, so swaps that move the middle element do not change it.
		Object pivot = extract(x, (L+R)/2);
		
		do {
			while (compare(extract(x, i), pivot) < 0) {
				i++;
			}
				
			while (compare(pivot, extract(x, j)) < 0) {
				j--;
			}

			if (i <= j) {
				Object temp = extract(x, i);
				replace(x, i, extract(x, j));
				replace(x, j, temp);
				i++;
				j--;
			}
		} while (i <= j);

		if (L < j) {
			sort(x, L, j);
		}
		
		if (i < R) {
			sort(x, i, R);
		}
		
		return x;
	}
}
