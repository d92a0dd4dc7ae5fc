/*
 * Converts bytes to and from two text encodings. The first is a 3-bytes-to-4-symbols scheme with
 * '=' padding, driven by a 64-entry lookup table. The second is line-based: each line carries a
 * length character, and every 6 bits map to a character offset from ' '. The String overloads go
 * through the platform default charset via getBytes and new String. The static block fills
 * BASE64_INDEX as the inverse of BASE64_CHARS, and the byte[] base64 decoder overwrites its
 * argument with those indexes.
 */
package stec.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Codecs {
	private static final String		CRLF = "\r\n";
	private static final int		CRLF_LENGTH = CRLF.length();
	
	private static final byte[]	BASE64_CHARS = {
		65, 66, 67, 68, 69, 70, 71,	72, 73, 74, 75, 76, 77,
		78, 79, 80, 81, 82, 83, 84,	85, 86, 87, 88, 89, 90,
		97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109,
		110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120,	121, 122,
		48, 49, 50, 51, 52, 53,	54, 55, 56, 57,
		43, 47
	};
	
	/**
	 * Maps each table byte back to its 6-bit position; entries for bytes not in the table stay 0.
	 */
	private static byte[]		BASE64_INDEX = new byte[128];

	static {
		for (int i=0; i<BASE64_CHARS.length; i++) {
			BASE64_INDEX[BASE64_CHARS[i]] = (byte)i;
		}
	}

	public static final String base64Encode(String message) {
		return new String(base64Encode(message.getBytes()));
	}
	
	public static final byte[] base64Encode(byte[] byteString) {
		int i = 0;
		int j = 0;

		// The output has 4 symbols for each started group of 3 input bytes: 4 bytes give ((4 + 2)
		// / 3) * 4 = 8.
		byte[] result = new byte[((byteString.length + 2) / 3) * 4];

		for (; i < byteString.length - 2; i += 3) {
			result[j++] = BASE64_CHARS[(byteString[i] >>> 2) & 077];
			result[j++] = BASE64_CHARS[((byteString[i + 1] >>> 4) & 017) | ((byteString[i] << 4) & 077)];
			result[j++] = BASE64_CHARS[((byteString[i + 2] >>> 6) & 003) | ((byteString[i + 1] << 2) & 077)];
			result[j++] = BASE64_CHARS[byteString[i + 2] & 077];
		}
		
		// One leftover byte yields 2 symbols and two leftover bytes yield 3, and the loop below
		// fills the rest with '='. For 4 input bytes, the main loop handles one group, then this
		// step adds 2 symbols, then two '=' follow.
		if (i < byteString.length) {
			result[j++] = BASE64_CHARS[(byteString[i] >>> 2) & 077];
			
			if (i < byteString.length - 1) {
				result[j++] = BASE64_CHARS[((byteString[i + 1] >>> 4) & 017) | ((byteString[i] << 4) & 077)];
				result[j++] = BASE64_CHARS[(byteString[i + 1] << 2) & 077];
			} else {
				result[j++] = BASE64_CHARS[(byteString[i] << 4) & 077];
			}
		}
		
		while (j < result.length) {
			result[j++] = '=';
		}
	    
	    return result;
	}

	public static final String base64Decode(String message) {
		return new String(base64Decode(message.getBytes()));
	}
	
	public static final byte[] base64Decode(byte[] byteString) {
		int i = byteString.length;
		int j = 0;
		
		while (i > 0 && byteString[i-1] == '=') {
			i--;

		}
				
		// Each 4 symbols carry 3 bytes, so the size is the unpadded length minus one per 4 input
		// symbols: 8 symbols ending in two '=' give 6 - 2 = 4 bytes.
		byte[] result = new byte[i - byteString.length / 4];

		// Map the characters to their 6-bit values in place
		for (i=0; i<byteString.length; i++) {
			byteString[i] = BASE64_INDEX[byteString[i]];
				
		}
				
		i = 0;
		
		for (j=0; j<result.length-2; j+=3) {
			result[j] = (byte)(((byteString[i] << 2) & 0xff) | ((byteString[i + 1] >>> 4) & 003));
			result[j + 1] = (byte)(((byteString[i + 1] << 4) & 0xff) | ((byteString[i + 2] >>> 2) & 017));
			result[j + 2] = (byte)(((byteString[i + 2] << 6) & 0xff) | (byteString[i + 3] & 077));

			i += 4;
		}
		
		// Up to two tail bytes remain after the full groups. For a 4-byte result, the loop fills
		// bytes 0 to 2, and this step fills byte 3 from symbols 4 and 5.
		if (j < result.length) {
			result[j] = (byte)(((byteString[i] << 2) & 0xff) | ((byteString[i + 1] >>> 4) & 003));
		}
		
		j++;

		if (j < result.length) {
			result[j] = (byte)(((byteString[i + 1] << 4) & 0xff) | ((byteString[i + 2] >>> 2) & 017));
		}

		return result;
	}

	public static final String UUEncode(String message) throws IOException {
		byte[] result = UUEncode(message.getBytes());
		return new String(result, 0, result.length);
	}
	
	/**
	 * Reads up to 45 bytes per line. Each line starts with ' ' plus its byte count, so a full line
	 * starts with ' ' + 45, and each line ends with CRLF, the line end UUDecode steps over.
	 */
	public static final byte[] UUEncode(byte[] byteString) throws IOException {
		InputStream input = new ByteArrayInputStream(byteString, 0, byteString.length);
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		// 45 is a multiple of 3, so the groups of 3 in a full buffer end exactly at index 44; a
		// full line is 15 groups, which is 60 characters after its length character.
		byte[] buffer = new byte[45];
		int bytesRead = 0;

		while ((bytesRead = input.read(buffer)) != -1) {
			int c = 0;
			
			if (bytesRead == 0) {
				c = '`';
			} else {
				c = (char)((bytesRead & 077) + ' ');
			}

			if (c == -1) {
				break;
			} else {
				output.write((byte)c);				
			}
			
			int i = 0;
			
			while (bytesRead > 0) {
				int b = buffer[i] >> 2;
			
				if (bytesRead == 0) {
					c = '`';
				} else {
					c = (char)((b & 077) + ' ');
				}
			
				if (c == -1) {
					break;
				} else {
					output.write((byte)c);					
				}
			
				b = (buffer[i] << 4) & 060 | (buffer[i + 1] >> 4) & 017;
			
				if (bytesRead == 0) {
					c = '`';
				} else {
					c = (char)((b & 077) + ' ');
				}
			
				if (c == -1) {
					break;
				} else {
					output.write((byte)c);					
				}
			
				b = (buffer[i + 1] << 2) & 074 | (buffer[i + 2] >> 6) & 03;
			
				if (bytesRead == 0) {
					c = '`';
				} else {
					c = (char)((b & 077) + ' ');
				}
			
				if (c == -1) {
					break;
				} else {
					output.write((byte)c);					
				}
			
				b = buffer[i + 2] & 077;
			
				if (bytesRead == 0) {
					c = '`';
				} else {
					c = (char)((b & 077) + ' ');
				}
			
				if (c == -1) {
					break;
				} else {
					output.write((byte)c);					
				}

				bytesRead -= 3;
				i += 3;
			}
			
			output.write(CRLF.getBytes());
		}

		// Terminating zero-length line
		int c = 0;

		// bytesRead is -1 once the read loop ends, so the end line is ' ' followed by CRLF.
		if (bytesRead == 0) {
			c = '`';
		} else {
			c = (char)((0 & 077) + ' ');
		}
		
		output.write((byte)c);
		output.write(CRLF.getBytes());
		
		return output.toByteArray();
	}
	
	public static final String UUDecode(String message) {
		return new String(UUDecode(message.getBytes()));
	}
	
	public static final byte[] UUDecode(byte[] byteString) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		// The increment skips the CRLF that follows each line, since the inner loop has already
		// moved i past the line's last group. A length of 0, as in the end line ' ', stops
		// decoding.
		for (int i=0; i<byteString.length; i += CRLF_LENGTH) {
			int len = ((byteString[i] - ' ') & 077);

			if (len <= 0) {
					break;
			}
			
			i++;
			
			// Each 4 characters give 3 bytes, or 1 or 2 for the last group of a line: a length of
			// 4 writes 3 bytes, then 1.
			while (len > 0) {
				if (len >= 3) {
					int ch1 = (byteString[i] - ' ') & 077;
					int ch2 = (byteString[i + 1] - ' ') & 077;
					int ch3 = (byteString[i + 2] - ' ') & 077;
					int ch4 = (byteString[i + 3] - ' ') & 077;
					output.write((byte)((ch1 << 2) | (ch2 >> 4)));
					output.write((byte)((ch2 << 4) | (ch3 >> 2)));
					output.write((byte)((ch3 << 6) | ch4));					
				} else {
					if (len >= 1) {
						int ch1 = (byteString[i] - ' ') & 077;
						int ch2 = (byteString[i + 1] - ' ') & 077;
						output.write((byte)((ch1 << 2) | (ch2 >> 4)));
					}
					
					if (len >= 2) {
						int ch2 = (byteString[i + 1] - ' ') & 077;
						int ch3 = (byteString[i + 2] - ' ') & 077;
						output.write((byte)((ch2 << 4) | (ch3 >> 2)));
					}
				}
			
				i += 4;
				len -= 3;
			}
		}
		
		return output.toByteArray();
	}
}
