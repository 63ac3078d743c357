/*
 * Checks the four input filters of StringInputUtil by feeding each filter typed text the way an
 * EditText does, then reading back what the field would hold.
 */
package com.selrato.gstar.app;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringInputUtilTest {

    /** Types text at the end of what the field holds, as an EditText applies its filters. */
    static String type(InputFilter f, String held, String typed) {
        SpannableStringBuilder dest = new SpannableStringBuilder(held);
        CharSequence out = f.filter(typed, 0, typed.length(), dest, held.length(), held.length());
        // A null result means the filter keeps the typed text unchanged.
        return held + (out == null ? typed : out.toString());
    }

    @Test
    public void filtersKeepByteLimitAndDropForbiddenSurrogateAndNonAscii() {
        // With a limit of 5 UTF-8 bytes, "ab" plus "cd" is 4 and is kept. "abcd" plus a 3-byte
        // character would be 7, so it is dropped. "ab" plus that character is exactly 5, so "x" is
        // cut. "abc" plus one 2-byte é is 5, so the second é goes.
        InputFilter limit = StringInputUtil.getStringUTF8ByteCountLimitInputFilter(5);
        assertEquals("abcd", type(limit, "ab", "cd"));
        assertEquals("abcd", type(limit, "abcd", "\u3042"));
        assertEquals("ab\u3042", type(limit, "ab", "\u3042x"));
        assertEquals("abc\u00e9", type(limit, "abc", "\u00e9\u00e9"));

        assertEquals("a1", type(StringInputUtil.getForbiddenCharInputFilter("\"*:<>?\\|';"), "", "a*?\\1;"));
        assertEquals("ab", type(StringInputUtil.getForbidSurrogateCharFilter(), "a", "\ud83d\ude00b"));
        assertEquals("ab", type(StringInputUtil.getAsciiOnlyFilter(), "", "a\u00e9\u3042b"));
    }
}
