package de.bradera.util;

import java.net.URL;

/**
 * Gives the location of a named resource, such as an image.
 */
public interface URLProvider {
	/**
	 * @param name the resource name, e.g. "skybox/backtop.jpg"
	 * @return the URL of the resource
	 */
	public URL createURL(String name);
}
