package ru.valsatro.achess.util;

/**
 * Russian Cyrillic to Latin letters; other characters are left as they are. A capital letter gives
 * a capitalized group, e.g. "Щука" becomes "Shchuka".
 */
public class Transliterate {
	/**
	 * Latin groups for 'а'..'я', in alphabet order without 'ё'.
	 */
	private static final String[] LATIN = {
		"a", "b", "v", "g", "d", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
		"r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "\"", "y", "'", "e", "yu", "ya"
	};
	private static final String[] LATIN_UPPER = new String[LATIN.length];
	private static final String YO = "yo";
	private static final String YO_UPPER = "Yo";

	static {
		for (int i = 0; i < LATIN.length; i++) {
			String s = LATIN[i];
			LATIN_UPPER[i] = Character.toUpperCase(s.charAt(0)) + s.substring(1);
		}
	}

	/**
	 * Replaces the letters in place and returns the same builder.
	 */
	public static StringBuilder process(StringBuilder sb) {
		// Backwards, so a replacement longer than one char does not shift the chars still to do.
		for (int i = sb.length() - 1; i >= 0; i--) {
			String latin = latin(sb.charAt(i));
			if (latin != null)
				sb.replace(i, i + 1, latin);
		}
		return sb;
	}

	private static String latin(char c) {
		if (c >= 'а' && c <= 'я')
			return LATIN[c - 'а'];
		if (c >= 'А' && c <= 'Я')
			return LATIN_UPPER[c - 'А'];
		if (c == 'ё')
			return YO;
		if (c == 'Ё')
			return YO_UPPER;
		return null;
	}
}
