/*
 * Unit tests of static helpers that run without a server: Codecs base64 and UU coding, Utils URL
 * decoding, URI normalizing and joining, parameter and cookie parsing and encoding, Utils.getItem
 * reading a stream, DString list and string operations, and QuickSortStringArray. Each case pins
 * one input either to its expected output or to the exception it must raise.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import javax.servlet.http.Cookie;

import org.junit.Test;

import stec.lang.DString;
import stec.lang.QuickSortStringArray;
import stec.net.Codecs;

/**
 * The public helpers that servlets call: codecs, URL, path and cookie helpers, DString and
 * the sorts.
 */
public class HelpersTest {

    @Test
    public void base64AndUuRoundTrips() throws Exception {
        assertEquals("QWxhZGRpbjpvcGVuIHNlc2FtZQ==", Codecs.base64Encode("Aladdin:open sesame"));
        String[] texts = { "a", "ab", "abc", "abcd", "user:pass" };
        for (int i = 0; i < texts.length; i++)
            assertEquals(texts[i], Codecs.base64Decode(Codecs.base64Encode(texts[i])));
        assertEquals("", Codecs.base64Decode(""));

        StringBuffer sb = new StringBuffer();
        // 100 chars span several UU lines, and the 45-char prefix fills exactly one full UU line,
        // the usual maximum.
        for (int i = 0; i < 100; i++)
            sb.append((char) ('a' + i % 26));
        String[] uu = { "hello", sb.toString(), sb.substring(0, 45) };
        for (int i = 0; i < uu.length; i++)
            assertEquals(uu[i], Codecs.UUDecode(Codecs.UUEncode(uu[i])));
    }

    @Test
    public void urlCoding() {
        // Both %20 and + become a space, and %2F becomes a slash.
        assertEquals("a b c/", Utils.decodeURL("a%20b+c%2F"));
        assertEquals("x & y=z", Utils.decodeURL(Utils.encodeURL("x & y=z")));
        // A truncated escape and an escape with non-hex digits must both throw
        // IllegalArgumentException.
        try {
            Utils.decodeURL("100%");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            Utils.decodeURL("%zz");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pathsAndParameters() {
        assertEquals("/a/c/", Utils.normalizeURI("/a/./b/../c/"));
        // Steps above the root stop at the root, and an empty URI normalizes to "/".
        assertEquals("/b", Utils.normalizeURI("/../../b"));
        assertEquals("/", Utils.normalizeURI(""));
        // The join always has exactly one slash, whether both sides supply one or neither does.
        assertEquals("a/b", Utils.concatURIs("a/", "/b"));
        assertEquals("a/b", Utils.concatURIs("a", "b"));
        // Repeated names collect their values in order, so a gets [1, 3]; c, which has no '=',
        // gets no entry at all.
        String[] values = (String[]) Utils.decodeParameters("a=1&b=2&a=3&c").get("a");
        assertEquals(2, values.length);
        assertEquals("3", values[1]);
        assertNull(Utils.decodeParameters("a=1&b=2&a=3&c").get("c"));
    }

    @Test
    public void cookies() {
        // Only the first '=' splits the name from the value, so b=x=y keeps the value x=y, and a
        // bare c gets an empty value. extractCookie finds b by the name B, so its lookup ignores
        // case.
        Cookie[] cookies = Utils.parseCookieHeader("a=1; b=x=y; c");
        assertEquals(3, cookies.length);
        assertEquals("x=y", cookies[1].getValue());
        assertEquals("", cookies[2].getValue());
        assertEquals("x=y", Utils.extractCookie(cookies, "B").getValue());
        assertEquals(0, Utils.parseCookieHeader(null).length);

        Cookie c = new Cookie("id", "42");
        c.setPath("/app");
        c.setSecure(true);
        assertEquals("id=42; path=/app; secure", Utils.encodeCookie(c));
        c.setMaxAge(0);
        // A max age of 0 adds an expires attribute instead of leaving the cookie without one.
        assertEquals(true, Utils.encodeCookie(c).startsWith("id=42; expires="));
        // Half an hour after the next midnight GMT
        long now = System.currentTimeMillis();
        // now/86400000 is whole days since the epoch. Adding one and multiplying back gives the
        // next midnight GMT, and adding 1800000 ms gives 00:30. Subtracting now and dividing by
        // 1000 gives the seconds until then; for example, at 1.5 days it gives 0.5 days plus 30
        // minutes, so the expires time must read hour 00.
        c.setMaxAge((int) (((now / 86400000 + 1) * 86400000 + 1800000 - now) / 1000));
        assertTrue(Utils.encodeCookie(c), Utils.encodeCookie(c).indexOf(" 00:") != -1);
    }

    @Test
    public void filesAreDecodedWhole() throws Exception {
        StringBuffer sb = new StringBuffer();
        // 8191 one-byte chars put é at offset 8191. With UTF-8 as the default, its two bytes
        // straddle byte 8192, so getItem must decode the stream as a whole.
        for (int i = 0; i < 8191; i++)
            sb.append('a');
        byte[] bytes = (sb + "\u00e9").getBytes();
        assertEquals(new String(bytes), Utils.getItem(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void dstringAndSorting() {
        // An empty string counts as zero fields, not one.
        assertEquals(3, DString.dcount("a,b,c", ","));
        assertEquals(0, DString.dcount("", ","));
        assertEquals("b", DString.extract("a,b,c", ",", 1));
        // extract is zero-based: index 1 of a,b,c is b, and an index past the end gives null.
        assertNull(DString.extract("a,b", ",", 3));
        assertEquals("abXab", DString.replace("aXa", "a", "ab"));
        // Without a range, change replaces only the first match. With 1 and 2 it keeps the first
        // match and replaces the second and third. A count of 0 is refused.
        assertEquals("xQy%a%z", DString.change("x%a%y%a%z", "%a%", "Q"));
        assertEquals("x%a%yQzQ", DString.change("x%a%y%a%z%a%", "%a%", "Q", 1, 2));
        try {
            DString.change("x%a%y", "%a%", "Q", 1, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // 'r' right-justifies by filling on the left, so 7 padded to width 3 gives 007; with 'l',
        // a longer string is cut to its first 2 chars.
        assertEquals("007", DString.pad("7", "0", 3, 'r'));
        assertEquals("ab", DString.pad("abcd", "0", 2, 'l'));
        assertEquals("a  b", DString.trim(" \ta  b\n"));
        assertEquals(1, DString.findIgnoreCase("a,B,c", ",", "b"));

        // sortIgnoreCase puts a first and C last. Plain sort orders by char code, so uppercase C
        // comes before lowercase a and b.
        String[] sorted = new QuickSortStringArray().sortIgnoreCase(new String[] { "b", "C", "a", "B" });
        assertEquals("a", sorted[0]);
        assertEquals("C", sorted[3]);
        sorted = new QuickSortStringArray().sort(new String[] { "b", "C", "a" });
        assertEquals("C", sorted[0]);
    }
}
