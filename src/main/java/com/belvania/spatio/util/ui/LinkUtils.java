package com.belvania.spatio.util.ui;

import java.util.regex.Pattern;

/**
 * Link helpers, companion of LinkSpan.
 */
public final class LinkUtils {
	/**
	 * A whole http:// or https:// URL, any case, up to the next white space. Punctuation at the
	 * end (as in "see http://a.com.") is left out of the match.
	 */
	public static final Pattern URL_PATTERN = Pattern.compile(
			"https?://[^\\s]*[^\\s.,;:!?'\")]", Pattern.CASE_INSENSITIVE);

	private LinkUtils() {
	}
}
