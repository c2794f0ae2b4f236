/*
 * Converts between bytes and Base64 text, and decodes "=?charset?B?text?=" encoded words found
 * inside a string. encode walks the input one output character at a time, maps 6-bit groups
 * through enc, pads with '=' and can break lines with CRLF. decode maps each input byte back
 * through dec, skips bytes marked x and stops at padding. The String overloads and the ISO helpers
 * are thin wrappers over these two byte-array methods, and decodeIso logs each step through
 * Logger.debug.
 */
package com.fennovex.util;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Utility class to Base64-encode and -decode Strings and byte arrays.
 */
public class B64 {
    private B64() {
    }

    /**
     * Base64-encodes the ISO-8859-1 bytes of s and wraps them as an encoded word that decodeIso
     * can read back; because encode(byte[]) breaks lines, input of 57 bytes or more gets a CRLF
     * after the 76th character inside the word.
     */
    public static final String encodeIso(String s) throws UnsupportedEncodingException {
        return new StringBuffer("=?ISO-8859-1?B?").append(new String(B64.encode(s.getBytes("ISO-8859-1")))).append("?=").toString();
    }

    /**
     * Each pass decodes the first encoded word and rebuilds s as prefix, decoded text and rest,
     * then searches the new string again from its start; the loop ends when no "=?" is left, when
     * fewer than three tokens follow it, or at a non-B encoding, returning the text as far as it
     * was decoded.
     */
    public static final String decodeIso(String s) {
        int start;
        while ((start = s.indexOf("=?")) != (-1)) {
            StringBuffer result = new StringBuffer(s.substring(0, start));
            Logger.debug(new StringBuffer("Decoding: ").append(s).toString());
            String code = s.substring(start + 2);
            // Needs charset, encoding and text tokens after "=?"; with fewer, the text is left as
            // it is.
            StringTokenizer st = new StringTokenizer(code, "?");
            if (st.countTokens() < 3) {
                break;
            }
            String charset = st.nextToken();
            // The encoding letter is compared without regard to case, so a lower-case "b" is
            // accepted too.
            String encoding = st.nextToken().toUpperCase();
            if (encoding.equals("B")) {
                byte[] text = B64.decode(st.nextToken().getBytes());
                try {
                    // The bytes are text in the word's own charset
                    result.append(new String(text, charset));
                }
                catch (UnsupportedEncodingException exc) {
                    // An unknown charset name falls back to the platform default charset instead
                    // of failing.
                    result.append(new String(text));
                }
                // The word ends at the first "?=" after its start
                result.append(s.substring(s.indexOf("?=", start + 2) + 2));
                s = result.toString();
                Logger.debug(new StringBuffer("Decoded to: ").append(s).toString());
            }
            else {
                Logger.debug("Can't decode, not Base64!");
                break;
            }
        }
        return s;
    }

    /**
     * Byte-by-byte equality; a null on either side gives false, even when both are null.
     */
    static boolean compare(byte[] buf1, byte[] buf2) {
        if (buf1 == null || buf2 == null) {
            return false;
        }
        if (buf1.length != buf2.length) {
            return false;
        }
        for (int i = 0; i < buf1.length; i++) {
            if (buf1[i] != buf2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null or empty input gives null rather than an empty string; the string is turned into bytes,
     * and the result back into a String, with the platform default charset.
     */
    public static final String encode(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        byte[] in = s.getBytes();
        return new String(B64.encode(in));
    }

    public static final byte[] encode(byte[] in) {
        return encode(in, true);
    }

    /**
     * Encodes a byte-array to Base64-format.
     * If indent is set, a CRLF is inserted after every 76 steps.
     */
    public static final byte[] encode(byte[] in, boolean indent) {
        if (in == null) {
            return null;
        }
        int ip = 0;
        int iEnd = in.length;
        int op = 0;
        int lineLen = 0;
        // Every 3 input bytes, or a final partial group, become 4 characters: 5 bytes give
        // (5+2)/3*4 = 8.
        int oLen = ((iEnd + 2) / 3) * 4;
        if (indent) {
            // Room for one CRLF per full 76-character line: 57 bytes give 76 characters plus 2, so
            // 78 in all.
            oLen += (oLen / 76) * 2;
        }
        byte[] out = new byte[oLen];
        // i counts output characters within a 4-character group, while ip moves to the next input
        // byte after every character but the first, since cases 1 and 2 take bits from two
        // adjacent bytes.
        for (int i = 0; ip < iEnd; i++) {
            switch (i % 4) {
            case 0:
                out[op++] = (byte) enc[(in[ip] >> 2) & 0x3F];
                break;
            case 1:
                // Only one byte is left in the last group: its low 2 bits make the second
                // character, then two '=' follow, so 1 input byte gives 4 characters.
                if (ip + 1 >= iEnd) {
                    out[op++] = (byte) enc[((in[ip] << 4) & 0x30)];
                    out[op++] = '=';
                    out[op++] = '=';
                    lineLen += 2;
                }
                else {
                    out[op++] = (byte) enc[((in[ip] << 4) & 0x30) |
                                           ((in[ip + 1] >> 4) & 0x0F)];
                }
                ip++;
                break;
            case 2:
                // Two bytes are left in the last group: the low 4 bits of the second make the
                // third character and one '=' ends the group.
                if (ip + 1 >= iEnd) {
                    out[op++] = (byte) enc[((in[ip] << 2) & 0x3C)];
                    out[op++] = '=';
                    lineLen++;
                }
                else {
                    out[op++] = (byte) enc[((in[ip] << 2) & 0x3C) |
                                           ((in[ip + 1] >> 6) & 0x03)];
                }
                ip++;
                break;
            case 3:
                out[op++] = (byte) enc[in[ip] & 0x3F];
                ip++;
                break;
            }
            lineLen++;
            // Pad chars written in case 1 or 2 were counted there, so every full 76-char line
            // ends with a CRLF.
            if (lineLen == 76 && indent) {
                lineLen = 0;
                out[op++] = (byte) '\r';
                out[op++] = (byte) '\n';
            }
        }
        return out;
    }


    public static final String decode(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        byte[] in = s.getBytes();
        return new String(B64.decode(in));
    }

    /**
     * Decodes a Base-64 encoded byte array.
     */
    public static final byte[] decode(byte[] p_in) {
        // Null or empty input gives null, not an empty array.
        if (p_in == null || p_in.length == 0) {
            return null;
        }
        // Upper bound of 3 bytes per 4 characters; padding and skipped bytes make the real count
        // smaller, which the trim at the end handles.
        int inlen = (int) (p_in.length * 0.75);
        byte[] result = new byte[inlen];
        byte[] in = p_in;
        int ip = 0;
        int iEnd = in.length;
        int op = 0;

        // Each pass takes one character as i0 and only peeks at the next as i1, so that character
        // is read again as i0 in the following pass; for a group c0 c1 c2 c3, passes 0, 1 and 2
        // use (c0,c1), (c1,c2) and (c2,c3).
        for (int i = 0; ip < iEnd; i++) {
            int i0;
            do {
                i0 = dec[in[ip++]];
            } while (i0 == x && ip < iEnd);
            // A lone character with nothing after it cannot form a byte, so decoding ends here.
            if (ip >= iEnd) {
                break;
            }
            int i1;
            while ((i1 = dec[in[ip]]) == x) {
                if (++ip >= iEnd) {
                    // When only skipped bytes remain, i1 is set to the padding marker so decoding
                    // stops just below.
                    i1 = 99;
                    break;
                }
            }
            // 99 marks the '=' padding
            if (i0 == 99 || i1 == 99) {
                break;
            }
            // i counts bytes produced, so i % 3 picks which bits are joined: case 0 takes all 6
            // bits of i0 and the top 2 of i1, case 1 the low 4 of i0 and the top 4 of i1, case 2
            // the low 2 of i0 and all 6 of i1; the byte cast drops the higher bits.
            switch (i % 3) {
            case 0:
                result[op++] = (byte) (i0 << 2 | i1 >> 4);
                break;
            case 1:
                result[op++] = (byte) (i0 << 4 | i1 >> 2);
                break;
            case 2:
                result[op++] = (byte) (i0 << 6 | i1);
                // c3 was fully used as i1, so it is stepped over and the next pass starts at the
                // next group.
                ip++;
                break;
            }
        }
        // Shrinks the array to the bytes actually written: 4 characters ending in "==" allocate 3
        // bytes but write 1, so a 1-byte copy is returned.
        if (op < inlen) {
            byte[] b = new byte[op];
            System.arraycopy(result, 0, b, 0, op);
            return b;
        }
        else {
            return result;
        }
    }

    /**
     * Maps each 6-bit value from 0 to 63 to the byte written for it; decode relies on dec being
     * its inverse.
     */
    static final int enc[] = {
        0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x50,
        0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5A, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66,
        0x67, 0x68, 0x69, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0x70, 0x71, 0x72, 0x73, 0x74, 0x75, 0x76,
        0x77, 0x78, 0x79, 0x7A, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x2B, 0x2F
    };

    /**
     * Entries of dec equal to x mark input bytes that decode skips.
     */
    static final int x = -1;
    /**
     * Indexed by the input byte value, giving its 6-bit value, x for a skipped byte or 99 for
     * padding.
     */
    static final int dec[] = {
        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,

        x, x, x, x, x, x, x, x,
        x, x, x, 62, x, x, x, 63,
        52, 53, 54, 55, 56, 57, 58, 59,
        60, 61, x, x, x, 99, x, x,

        x, 0, 1, 2, 3, 4, 5, 6,
        7, 8, 9, 10, 11, 12, 13, 14,
        15, 16, 17, 18, 19, 20, 21, 22,
        23, 24, 25, x, x, x, x, x,

        x, 26, 27, 28, 29, 30, 31, 32,
        33, 34, 35, 36, 37, 38, 39, 40,
        41, 42, 43, 44, 45, 46, 47, 48,
        49, 50, 51, x, x, x, x, x,

        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,

        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,

        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,

        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x,
        x, x, x, x, x, x, x, x
    };
}
