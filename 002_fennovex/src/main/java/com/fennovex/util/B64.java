package com.fennovex.util;

/**
 * Encoding / deocoding routines for Base64 encoding used in MIME file formats
 * to represent 8-bit octets using ASCII characters.
 * 
 */

public class B64 {
	/**
	 * Only static methods are offered, so no instance is ever needed.
	 */
	private B64() {
	}

	/*
	 * Compare the given bytes.
	 */
	static boolean compare(final byte[] b1, final byte[] b2) {
		// A null on either side counts as a mismatch, even when both are null.
		if (b1 == null || b2 == null) {
			return false;
		}
		// Arrays of different length never match, so the byte loop below can index both arrays
		// with the same i.
		if (b1.length != b2.length) {
			return false;
		}
		for (int i = 0; i < b1.length; i++) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}

	/******************************************************************************************************************
	 * Base64
	 *****************************************************************************************************************/
	/*
	 * Translation table (enc.length = 64).
	 */
	final static int[] enc = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
			'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
			'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
			'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
			'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', '+', '/' };

	/*
	 * Encode a string into Base 64 and return the result. Line breaks
	 * are added. Wrapper for encode().
	 */
	public final static String encode(final String ip) {
		// Null or empty input gives null rather than an empty string, so callers must check for
		// null.
		if (ip == null || ip.length() == 0) {
			return null;
		}
		// This uses the platform default charset, so the encoded bytes depend on the JVM's locale
		// settings.
		final byte[] b = ip.getBytes();
		return new String(encode(b));
	}

	/*
	 * Encode an array of bytes into Base 64 and return the result Line breaks
	 * are added.
	 */
	public final static byte[] encode(final byte[] b) {
		// This form always inserts CRLF line breaks.
		final byte[] op = encode(b, true);
		return op;
	}

	/*
	 * Encode an array of bytes into Base 64 and return the result
	 */
	public final static byte[] encode(final byte[] input,
			final boolean insertLineBreaks) {
		if (input == null) {
			return null;
		}
		// buffLen counts output characters on the current line; ode is the write position in
		// output; inp is the read position in input.
		int buffLen = 0;
		int inp = 0;
		final int ieLimit = input.length;
		int ode = 0;
		// Phase 0-3 selects which 6-bit slice of the current 3-byte group is emitted next.
		int phase = 0;
		/*
		 * Every 3 input bytes become 4 output characters; a trailing partial
		 * group is padded to 4 characters.
		 */
		int buffSize = ((ieLimit + 2) / 3) * 4;
		// Each full 76-character line gets two extra bytes for CRLF. For example, 100 input bytes
		// give 136 characters, and 136/76 = 1 break, so the buffer holds 138 bytes.
		if (insertLineBreaks == true) {
			final int numLineBreaks = (buffSize / 76);
			buffSize += numLineBreaks * 2;
		}
		final byte[] output = new byte[buffSize];

		while (inp < ieLimit) {
			switch (phase) {
			case 0:
				// The top 6 bits of the first byte are used. inp is not advanced because the low 2
				// bits are still needed in phase 1.
				output[ode++] = (byte) enc[(input[inp] >> 2) & 0x3f];
				break;
			case 1:
				// Only one byte remains, so its low 2 bits go out followed by two '=' signs. This
				// fills the 4-character group and ends the loop.
				if (inp + 1 >= ieLimit) {
					output[ode++] = (byte) enc[(input[inp] << 4) & 0x30];
					output[ode++] = (byte) '=';
					output[ode++] = (byte) '=';
					buffLen = buffLen + 2; // the pad characters fill the line too
				} else {
					output[ode++] = (byte) enc[((input[inp] << 4) & 0x30)
							| ((input[inp + 1] >> 4) & 0xf)];
				}
				inp++; // We used 1 word, so advance one more
				break;
			case 2:
				// Two bytes were present and this is the last one, so a single '=' pads the group
				// to 4 characters.
				if (inp + 1 >= ieLimit) {
					output[ode++] = (byte) enc[(input[inp] << 2) & 0x3c];
					output[ode++] = (byte) '=';
					buffLen = buffLen + 1; // the pad character fills the line too
				} else {
					output[ode++] = (byte) enc[((input[inp] << 2) & 0x3c)
							| ((input[inp + 1] >> 6) & 0x3)];
				}
				inp++; // We used 1 word, so advance one more
				break;
			case 3:
				// The low 6 bits of the third byte complete a 4-character group.
				output[ode++] = (byte) enc[input[inp] & 0x3f];
				inp++; // We used 1 word, so advance one more
				break;
			}
			// The phase always advances, even after padding was written. The loop still ends
			// because inp has reached ieLimit.
			phase = (phase + 1) % 4;
			buffLen = buffLen + 1;
			// Whenever we reach the maximum of 76 characters add a CRLF
			if (buffLen == 76) {
				// The line counter resets even without line breaks; when breaks are off, it has no
				// effect.
				buffLen = 0;
				if (insertLineBreaks == true) {
					output[ode++] = 0x0d;
					output[ode++] = 0x0a;
				}
			}
		} // Done encode loop
		// The buffer is sized exactly for complete groups, so no trimming is needed.
		return (output);

	}

	/*
	 * Convert the string to decode and pass as a byte array. Wrapper for
	 * decode().
	 */
	public final static String decode(final String ip) {
		// As with encode(String), null or empty input gives null.
		if (ip == null || ip.length() == 0) {
			return null;
		}
		final byte[] b = ip.getBytes();
		// The decoded bytes are turned into text with the platform default charset, to match
		// encode(String).
		return new String(decode(b));
	}

	/*
	 * Decode Base 64 data. Characters outside the alphabet are skipped and
	 * decoding stops at the first '='.
	 */
	public final static byte[] decode(final byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		// EOFND matches the 99 that dec holds for '='. Reaching it on either character of a pair
		// stops decoding.
		final int EOFND = 99;

		// Each step decodes a pair of adjacent characters: a and b. Three steps use four
		// characters and produce three bytes.
		int a = 0, b = 0;
		byte[] decodeArray;
		int ode = 0;
		int inp = 0;
		/*
		 * 4 characters of base64 yield at most 3 bytes, so make the
		 * largest buffer
		 */
		int buffLen = (int) ((bytes.length) * 0.75);
		final byte[] output = new byte[buffLen];
		final int ieLimit = bytes.length;
		int phase = 0;
		while (inp < ieLimit) {
			// Drop words that are outside the MIME ranges (e.g., \r, \n or space); bytes are
			// read unsigned, so those at or above 0x80 are dropped too
			while ((a = dec[bytes[inp++] & 0xff]) == -1 && inp < ieLimit) {
				/* Drop */
			}
			// The loop exits if no usable second character remains after skipping.
			if (inp >= ieLimit) {
				break;
			}
			// b is only looked at here, not consumed, because it becomes the next step's a unless
			// the phase ends a group.
			while ((b = dec[bytes[inp] & 0xff]) == -1 && ++inp < ieLimit) {
				/* Drop */
			}
			// Running out of input while looking for b is treated like padding, so the step ends
			// decoding.
			if (inp >= ieLimit) {
				b = EOFND;
			}
			if (a == EOFND || b == EOFND) {
				break;
			}

			switch (phase) {
			// We create 3 output words for each 4 Base64 words.
			case 0: {
				// This byte is 6 bits of a followed by the top 2 bits of b.
				output[ode++] = (byte) (a << 2 | b >> 4);
				break;
			}
			case 1: {
				// This byte is the low 4 bits of a followed by the top 4 bits of b.
				output[ode++] = (byte) (a << 4 | b >> 2);
				break;
			}
			case 2: {
				// This byte is the low 2 bits of a followed by all 6 bits of b. b is then consumed
				// so the next group starts fresh.
				output[ode++] = (byte) (a << 6 | b);
				inp++; // We used 1 word, so advance one more in the input set
				break;
			}
			}
			// How many of the 3 have we output?
			phase = (phase + 1) % 3;
		} // End while loop
		// Resize as needed
		if (ode < buffLen) {
			decodeArray = new byte[ode];
			System.arraycopy(output, 0, decodeArray, 0, ode);
		} else {
			decodeArray = output;
		} 
		return (decodeArray);

	}

	/**
	 * INVALID entries are skipped by decode(byte[]).
	 */
	final static int INVALID = -1;
	/*
	 * Reverse translation table; 99 marks the '=' padding character.
	 */
	final static int dec[] = {
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 0
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 8
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 16
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 24
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 32
			INVALID, INVALID, INVALID, 62, INVALID, INVALID, INVALID, 63, // 40 (+ /)
			52, 53, 54, 55, 56, 57, 58, 59, // 48 (0 1 2 3 4 5 6 7)
			60, 61, INVALID, INVALID, INVALID, 99, INVALID, INVALID, // 56 (8 9 =)
			INVALID, 0, 1, 2, 3, 4, 5, 6, // 64 (A B C D E F G)
			7, 8, 9, 10, 11, 12, 13, 14, // 72 (H I J K L M N O)
			15, 16, 17, 18, 19, 20, 21, 22, // 80 (P Q R S T U V W)
			23, 24, 25, INVALID, INVALID, INVALID, INVALID, INVALID, // 88 (X Y Z)
			INVALID, 26, 27, 28, 29, 30, 31, 32, // 96 (a b c d e f g)
			33, 34, 35, 36, 37, 38, 39, 40, // 104 (h i j k l m n o)
			41, 42, 43, 44, 45, 46, 47, 48, // 112 (p q r s t u v w)
			49, 50, 51, INVALID, INVALID, INVALID, INVALID, INVALID, // 120 (x y z)
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 128
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 136
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 144
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 152
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 160
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 168
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 176
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 184
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 192
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 200
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 208
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 216
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 224
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 232
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 240
			INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, // 248
	};

} // End class
