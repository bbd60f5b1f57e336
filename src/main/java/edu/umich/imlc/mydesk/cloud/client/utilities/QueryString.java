package edu.umich.imlc.mydesk.cloud.client.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a form body, {@code key1=value1&key2=value2}, with keys and values
 * URL-encoded as UTF-8.
 */
public class QueryString {
	private final StringBuilder query = new StringBuilder();

	public void add(String key, String value)
			throws UnsupportedEncodingException {
		// The '&' goes only between pairs: the first add gives "a=1", the second "a=1&b=2".
		if (query.length() > 0) {
			query.append('&');
		}
		// A null key or value throws, so callers must pass non-null strings.
		query.append(URLEncoder.encode(key, "UTF-8")).append('=')
				.append(URLEncoder.encode(value, "UTF-8"));
	}

	/** The encoded form, as ASCII bytes. */
	public byte[] toUrlSafeBytes() throws UnsupportedEncodingException {
		// URL-encoded text is pure ASCII, so US-ASCII loses nothing.
		return query.toString().getBytes("US-ASCII");
	}
}
