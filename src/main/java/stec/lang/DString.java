/*
 * Treats a string as a list of fields split by a delimiter, which is given as a string or as a
 * char. count gives the non-overlapping delimiter matches, dcount turns that into a field count,
 * and extract returns one field by its zero-based position. find and findIgnoreCase walk the
 * fields from a start index up to dcount, calling extract on each. replace and change rewrite
 * matches, while pad and trim adjust a string's length and its edge whitespace.
 */
package stec.lang;

public final class DString {
	public final static int count(String str, String substr) {
		int i_count = 0;
		int i_index = 0;
		int i_str_length = str.length();
		int i_sub_length = 0;

		if (i_str_length == 0) {
			return 0;
		}
		
		i_sub_length = substr.length();

		// The scan jumps past each match, so matches never overlap: "aaaa" with "aa" counts 2, not
		// 3.
		while (i_index < i_str_length) {
			if (str.startsWith(substr, i_index)) {
				i_count++;
				i_index += i_sub_length;
			} else {
				i_index++;
			}
		}
		
		return i_count;
	}
	
	public final static int count(String str, char c) {
		int i_count = 0;
		int i_index = 0;
		int i_str_length = str.length();

		if (i_str_length == 0) {
			return 0;
		}
		
		while (i_index < i_str_length) {
			if (str.charAt(i_index) == (c)) {
				i_count++;
				i_index ++;
			} else {
				i_index++;
			}
		}
		
		return i_count;
	}
	
	/**
	 * There is one more field than delimiters, except for an empty string, which has no fields:
	 * "a,b,c" with "," gives 2 + 1 = 3, and "" gives 0.
	 */
	public final static int dcount(String str, String substr) {
		int i_count = count(str, substr);
		if (i_count != 0 || str.length() != 0) {
			i_count++;
		}
		
		return i_count;
	}

	public final static int dcount(String str, char c) {
		int i_count = count(str, c);
		if (i_count != 0 || str.length() != 0) {
			i_count++;
		}
		
		return i_count;
	}
	
	/**
	 * Returns field i counting from 0, or null when str has fewer than i delimiters. For "a,b,c"
	 * with ",", i = 1 skips one match, so i_prev is 2; the next match is at 3, and the result is
	 * "b". With i = 3 the matches run out, giving null.
	 */
	public final static String extract(String str, String substr, int i) {
		int i_prev = 0;
		int i_cur = 0;
		int i_sub = substr.length();
		
		for (int j = 0; j < i; j++) {
			i_cur = str.indexOf(substr, i_prev);
			if (i_cur == -1) {
				break;
			} else {
				i_prev = i_cur + i_sub;
			}
		}
		
		if (i_cur == -1) {
			return null;
		}
		
		i_cur = str.indexOf(substr, i_prev);
		
		return (i_cur == -1 ? str.substring(i_prev, str.length()) : str.substring(i_prev, i_cur));
	}
	
	public final static String extract(String str, char substr, int i) {
		int i_prev = 0;
		int i_cur = 0;
		
		for (int j = 0; j < i; j++) {
			i_cur = str.indexOf(substr, i_prev);
			if (i_cur == -1) {
				break;
			} else {
				i_prev = i_cur + 1;
			}
		}
		
		if (i_cur == -1) {
			return null;
		}
		
		i_cur = str.indexOf(substr, i_prev);
		
		return (i_cur == -1 ? str.substring(i_prev, str.length()) : str.substring(i_prev, i_cur));
	}
	
	/**
	 * The string is rebuilt after each match, and the next search starts just past the inserted
	 * repstr, so a repstr that contains substr is not replaced again: "aa" with "a" to "ab" gives
	 * "aba", then "abab".
	 */
	public final static String replace(String str, String substr, String repstr) {
		int i_len = repstr.length();
		int i_sub = substr.length();

		int i_pos = 0;
		StringBuffer sb =  new StringBuffer();
		
		i_pos = str.indexOf(substr);

		while (i_pos != -1) {
			sb.append(str.substring(0, i_pos));
			sb.append(repstr);
			sb.append(str.substring(i_pos + i_sub));
			
			str = sb.toString();
			sb.setLength(0);
			
			i_pos = str.indexOf(substr, i_pos + i_len);
		}
		
		return str;
	}
	
	public final static String change(String str, String substr, String repstr) {
		return change(str, substr, repstr, 0, 0);
	}
	
	/**
	 * a is the number of occurrences to skip first; occurrences a to b are each replaced. cstr is
	 * returned unchanged when fewer than a + 1 occurrences exist, and a b below a throws.
	 */
	public final static String change(String cstr, String substr, String repstr, int a, int b) {
		int i_start = 0;
		int i_end = 0;
		
		if (b < a) {
			throw new IllegalArgumentException("Starting index exceeds ending index.");
		}
		
		int i_len = substr.length();
		
		for (int i=0; i<a; i++) {
			i_start = cstr.indexOf(substr, i_end);
			if (i_start == -1) {
				return cstr;
			}
			i_end = i_start + i_len;
		}
		
		i_start = cstr.indexOf(substr, i_end);
		if (i_start == -1) {
			return cstr;
		}

		StringBuffer sb = new StringBuffer(cstr.substring(0, i_start));
		i_end = i_start + i_len;

		// Rewrites up to b - a + 1 matches, copying the text between them, and stops early when
		// matches run out. For "x.x.x.x" with "." to "-", a = 1 and b = 2: the first dot is
		// skipped, the next two are replaced, and the tail gives "x.x-x-x".
		for (int i=0; i<b - a + 1; i++) {
			if (i > 0) {
				i_start = cstr.indexOf(substr, i_end);
				if (i_start == -1) {
					break;
				}
				sb.append(cstr.substring(i_end, i_start));
				i_end = i_start + i_len;
			}
			sb.append(repstr);
		}

		sb.append(cstr.substring(i_end));
		return sb.toString();
	}
	
	/**
	 * A dir of 'r' in either case right-justifies, adding ch on the left and keeping the last len
	 * characters; any other dir adds on the right and keeps the first len. Longer input is cut:
	 * ("7", "0", 3, 'R') gives "007", and ("abcd", "0", 2, 'l') gives "ab".
	 */
	public final static String pad(String str, String ch, int len, char dir) {
		StringBuffer sb = new StringBuffer(str);
		dir = Character.toLowerCase(dir);

		while (sb.length() < len) {
			if (dir == 'r') {
				sb.insert(0, ch);
			} else {
				sb.append(ch);
			}
		}

		return (dir == 'r' ? sb.toString().substring(sb.length() - len, sb.length()) : sb.toString().substring(0, len));
	}

	public final static String pad(String str, char c, int len, char dir) {
		StringBuffer sb = new StringBuffer(str);
		dir = Character.toLowerCase(dir);

		while (sb.length() < len) {
			if (dir == 'r') {
				sb.insert(0, c);
			} else {
				sb.append(c);
			}
		}

		return (dir == 'r' ? sb.toString().substring(sb.length() - len, sb.length()) : sb.toString().substring(0, len));
	}
	
	/**
	 * Strips characters that Character.isWhitespace accepts. For an all-whitespace string, x ends
	 * past y, which gives "".
	 */
	public final static String trim(String str) {
		int x = 0;
		int y = str.length();
		
		if (y == 0) {
			return str;
		}
		
		while (x < y) {
			if (Character.isWhitespace(str.charAt(x))) {
				x++;
			} else {
				break;
			}
		}
		
		y--;
		
		while (y >= x) {
			if (Character.isWhitespace(str.charAt(y))) {
				y--;
			} else {
				break;
			}
		}
		
		return str.substring(x, y + 1);
	}
	
	public final static int find(String str, String substr, String value) {
		return find(str, substr, 0, value);
	}
	
	public final static int find(String str, char substr, String value) {
		return find(str, substr, 0, value);
	}

	/**
	 * Returns the first field index from i up to dcount - 1 whose text equals value, or -1 if none
	 * does.
	 */
	public final static int find(String str, String substr, int i, String value) {
		int j = dcount(str, substr);
		
		for (;i<j; i++) {
			if (extract(str, substr, i).equals(value)) {
				return i;
			}
		}
		
		return -1;
	}

	public final static int find(String str, char substr, int i, String value) {
		int j = dcount(str, substr);
		
		for (;i<j; i++) {
			if (extract(str, substr, i).equals(value)) {
				return i;
			}
		}
		
		return -1;
	}

	public final static int findIgnoreCase(String str, String substr, String value) {
		return findIgnoreCase(str, substr, 0, value);
	}
	
	public final static int findIgnoreCase(String str, char substr, String value) {
		return findIgnoreCase(str, substr, 0, value);
	}

	public final static int findIgnoreCase(String str, String substr, int i, String value) {
		int j = dcount(str, substr);
		
		for (;i<j; i++) {
			if (extract(str, substr, i).equalsIgnoreCase(value)) {
				return i;
			}
		}
		
		return -1;
	}

	public final static int findIgnoreCase(String str, char substr, int i, String value) {
		int j = dcount(str, substr);
		
		for (;i<j; i++) {
			if (extract(str, substr, i).equalsIgnoreCase(value)) {
				return i;
			}
		}
		
		return -1;
	}
}
