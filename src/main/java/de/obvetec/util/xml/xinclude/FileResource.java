/*
 * Wraps a filesystem file as a data resource, so streams and URLs come straight from that file,
 * and navigation builds a new resource from the file's parent directory and the given path.
 */
package de.obvetec.util.xml.xinclude;

import de.obvetec.util.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implementation for a {@linkplain DataResource} pointing to a file on the filesystem.
 */
public class FileResource implements DataResource
{
	private final File file;

	public FileResource(File file)
	{
		this.file = file;
	}

	public FileResource(String filePath)
	{
		this(new File(filePath));
	}

	@Override
	public InputStream openStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}

	@Override
	public URL getUrl() throws FileNotFoundException {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException mue) {
			// A failed URL conversion is reported as a missing file, since that is the only
			// checked exception the interface allows here.
			throw new FileNotFoundException(mue.getMessage());
		}
	}

	@Override
	public boolean isAvailable()
	{
		// Directories and missing paths count as unavailable; only a regular file qualifies.
		return file.isFile();
	}

	@Override
	public FileResource navigate(String path)
	{
		return new FileResource(Files.getAbsoluteFileWithRelativePath(file.getParentFile(), path));
	}

	@Override
	public String toString() {return file.toString();}
}
