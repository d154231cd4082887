package com.jaltatia.clientservices.base;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.CharacterIterator;
import java.text.Normalizer;
import java.text.StringCharacterIterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtils {
	
	/** Matches combining diacritical marks */
	static final Pattern REMOVE_DIACRITICALS_PATTERN = Pattern.compile("\\p{InCOMBINING_DIACRITICAL_MARKS}+"); 
	
	
	/**
     * @param text
     * Returns the character with letters smashed into basic English letters
	 */
	public static String NormalizeString(String text) {
		// Convert characters that can't be decomposed
		final StringBuilder preprocessedString = new StringBuilder(text.length());
		final CharacterIterator iterator = new StringCharacterIterator(text);
		for (char ch = iterator.first(); ch != CharacterIterator.DONE; ch = iterator.next()) {
			switch(ch) {
				case '\u00d8': preprocessedString.append('O'); break; 		// Ø
				case '\u0141': preprocessedString.append('L'); break; 		// Ł CAPITAL LETTER L WITH STROKE
				// These letters do not decompose under NFKD, so they are mapped by hand before
				// normalizing.
				case '\u1e9e': preprocessedString.append("Ss"); break; 		// ẞ LATIN CAPITAL LETTER SHARP S
				case '\u00f8': preprocessedString.append('o'); break; 		// ø
				case '\u0142': preprocessedString.append('l'); break; 		// ł
				case '\u00df': preprocessedString.append("ss"); break; 		// ß
				default: preprocessedString.append(ch); break;
			}
		}
		
		// Decompose Unicode characters into simpler forms
		final String normalizedString = java.text.Normalizer.normalize(preprocessedString.toString(), Normalizer.Form.NFKD);

		// Remove the combining diacritical marks
		return REMOVE_DIACRITICALS_PATTERN.matcher(normalizedString).replaceAll("");
	}

	/**
	 * @param in input string to be converted to lowercase.
	 * @return input string converted to lowercase
	 */
	public static String stringToLowerCase(String in) {
		return in.toLowerCase();
	}

	/**
	 * @return display name of the device owner's profile contact
	 */
	private static String getOSContactUsername() {
		ContentResolver cr = App.getContext().getContentResolver();
		Cursor cursor = cr.query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
		try {
			cursor.moveToFirst();
			// The profile cursor may be null or empty, and then this throws or fails to return a
			// name.
			return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		} finally {
			cursor.close();
		}
	}

	/**
	 * @return decoded query parameters of the url, in their original order
	 */
	public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
		final Map<String, String> query_pairs = new LinkedHashMap<>();
		final String query = url.getQuery();
		// A URL without a query has no parameters; a pair without "=" is a key with an empty
		// value.
		if (query == null) {
			return query_pairs;
		}
		final String[] pairs = query.split("&");
		for (String pair : pairs) {
			final int idx = pair.indexOf("=");
			// A repeated key keeps the position of its first appearance but takes the value of its
			// last.
			query_pairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"),
					idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		}
		return query_pairs;
	}

	/**
	 * Determines if the input string begins with one of the prefixes
	 * 
	 * @return true if it starts with one of the prefixes
	 */
	public static boolean startsWith(String input, List<String> list) {
		// An empty prefix matches every input, and an empty list always gives false.
		for (String prefix : list) {
			if (input.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
