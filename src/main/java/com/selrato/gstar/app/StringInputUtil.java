/*
 * Builds Android InputFilter objects that limit or strip what is typed into text fields. One
 * filter caps the UTF-8 byte size of the whole resulting text. The other three drop single chars
 * chosen by a predicate, using the shared CharDropFilter base. Android passes filter the text
 * source[start,end) that is about to replace dest[dstart,dend). Returning null accepts that text
 * as typed, and returning a CharSequence puts it in its place.
 */
package com.selrato.gstar.app;

import android.text.InputFilter;
import android.text.Spanned;

import java.nio.charset.StandardCharsets;

public class StringInputUtil {
    /**
     * Keeps the whole text within maxBytes bytes of UTF-8: input that does not fit is cut.
     */
    public static InputFilter getStringUTF8ByteCountLimitInputFilter(final int maxBytes) {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Bytes left for the new text: maxBytes minus the bytes of dest kept before and
                // after the replaced range. With maxBytes 10 and dest "abcdef" with the caret at
                // the end, keep is 4.
                int keep = maxBytes - utf8Length(dest.subSequence(0, dstart)) - utf8Length(dest.subSequence(dend, dest.length()));
                int i = start;
                while (i < end) {
                    // Steps over a whole surrogate pair so the pair is measured and cut as one
                    // unit. An emoji such as U+1F600 counts as 4 bytes, never as two halves.
                    int next = Character.isHighSurrogate(source.charAt(i)) && i + 1 < end ? i + 2 : i + 1;
                    keep -= utf8Length(source.subSequence(i, next));
                    // Stops before i advances, so the char that overflows is left out. With keep 4
                    // and source "ab€", a leaves 3, b leaves 2 and € (3 bytes) gives -1, so "ab"
                    // is returned.
                    if (keep < 0) {
                        break;
                    }
                    i = next;
                }
                // If dest is already over the limit, keep starts negative and an empty sequence is
                // returned, which rejects the input.
                return i == end ? null : source.subSequence(start, i);
            }
        };
    }

    /**
     * Drops every character that appears in chars (a set of characters, not a pattern).
     */
    public static InputFilter getForbiddenCharInputFilter(final String chars) {
        return new CharDropFilter() {
            @Override
            boolean drops(char c) {
                return chars.indexOf(c) >= 0;
            }
        };
    }

    /**
     * Drops characters outside the Basic Multilingual Plane (surrogate pairs such as emoji).
     */
    public static InputFilter getForbidSurrogateCharFilter() {
        return new CharDropFilter() {
            @Override
            boolean drops(char c) {
                // Both halves of a pair are surrogates, so the whole character is dropped.
                return Character.isSurrogate(c);
            }
        };
    }

    public static InputFilter getAsciiOnlyFilter() {
        return new CharDropFilter() {
            @Override
            boolean drops(char c) {
                // Keeps only 0x00–0x7F.
                return c > 0x7F;
            }
        };
    }

    private static int utf8Length(CharSequence s) {
        return s.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Subclasses supply only drops; filter checks each char of the source on its own.
     */
    private static abstract class CharDropFilter implements InputFilter {
        abstract boolean drops(char c);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (!drops(source.charAt(i))) {
                    sb.append(source.charAt(i));
                }
            }
            // Returns null when nothing was dropped, so the input and its spans are kept.
            // Otherwise it returns a plain StringBuilder with no spans.
            return sb.length() == end - start ? null : sb;
        }
    }
}
