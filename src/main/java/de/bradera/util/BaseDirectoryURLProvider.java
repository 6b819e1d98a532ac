package de.bradera.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves resource names against a base URL, e.g. "file:./data/" gives "file:./data/height.jpg"
 * for "height.jpg".
 */
public class BaseDirectoryURLProvider implements URLProvider {
	private final URL mBase;

	/**
	 * @param base the base URL; it should end with a slash so names go below it
	 */
	public BaseDirectoryURLProvider(String base) {
		mBase = toURL(null, base);
	}

	public URL createURL(String name) {
		return toURL(mBase, name);
	}

	private static URL toURL(URL context, String spec) {
		try {
			return new URL(context, spec);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Not a URL: " + spec, e);
		}
	}
}
