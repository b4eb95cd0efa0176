/*
 * Tests FileResource on files in a temporary folder. A resource whose own file does not exist
 * still resolves relative and absolute paths against its folder and reports whether the target
 * exists. NoCharArrayPool gives out a new buffer on every borrow and keeps none of them.
 */
package de.obvetec.util.xml.xinclude;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.obvetec.util.Streams;

public class FileResourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void opensNamesAndNavigatesRelativeToItsFile() throws IOException {
		File part = new File(folder.newFolder("inc"), "part.xml");
		FileWriter writer = new FileWriter(part);
		writer.write("<part/>");
		writer.close();
		FileResource main = new FileResource(new File(folder.getRoot(), "main.xml").getPath());
		// main.xml is never written, so the resource is unavailable, yet navigate below still
		// resolves paths from its folder.
		assertFalse(main.isAvailable());
		DataResource resource = main.navigate("inc/part.xml");
		assertTrue(resource.isAvailable());
		assertEquals(part.getAbsolutePath(), resource.toString());
		assertEquals(part.toURI().toURL(), resource.getUrl());
		assertEquals("<part/>", new String(Streams.getAsByteArray(resource.openStream()), "UTF-8"));
		// From inc/part.xml, ../inc leads back to the inc folder itself, and the test expects a
		// directory to count as unavailable.
		assertFalse(resource.navigate("../inc").isAvailable());
		// An absolute path is used as it stands instead of being joined to the folder of part.xml.
		assertTrue(resource.navigate(part.getAbsolutePath()).isAvailable());
	}

	@Test
	public void noCharArrayPoolLendsFreshBuffers() {
		CharArrayPool pool = NoCharArrayPool.INSTANCE;
		char[] buffer = pool.borrow();
		pool.release(buffer);
		assertTrue(pool.isEmpty());
		assertNotSame(buffer, pool.borrow());
		// A released buffer is not kept: the pool stays empty and the next borrow returns another
		// array. Each buffer holds 2048 chars.
		assertEquals(2048, buffer.length);
	}
}
