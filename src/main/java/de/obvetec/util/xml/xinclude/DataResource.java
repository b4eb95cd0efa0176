package de.obvetec.util.xml.xinclude;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A resource whose data can be read and from which related resources can be reached.
 */
public interface DataResource
{
	/**
	 * Resolves a path relative to this resource and returns the resource it points to.
	 */
	DataResource navigate(String relativePath) throws FileNotFoundException;

	boolean isAvailable();

	URL getUrl() throws FileNotFoundException;

	InputStream openStream() throws FileNotFoundException, IOException;
}
