/*
 * Checks BOMDetectingInputStream and SplittingInputStream. decode turns int values into bytes and
 * lets the stream name the encoding, with ISO-8859-1 as fallback. It then decodes the rest with
 * that encoding and returns "encoding:text".
 */
package de.obvetec.util.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import de.obvetec.util.Streams;

public class InputStreamsTest {

	private static String decode(int... values) throws IOException {
		byte[] bytes = new byte[values.length];
		for(int i = 0; i < values.length; i++) {
			// Values above 127, such as 0xEF, wrap to negative bytes that keep their bit pattern.
			bytes[i] = (byte) values[i];
		}
		BOMDetectingInputStream in = new BOMDetectingInputStream(new ByteArrayInputStream(bytes));
		String encoding = in.getDetectedEncoding("ISO-8859-1");
		StringBuilder text = new StringBuilder(encoding).append(':');
		InputStreamReader reader = new InputStreamReader(in, encoding);
		for(int c; (c = reader.read()) != -1; ) {
			text.append((char) c);
		}
		return text.toString();
	}

	@Test
	public void detectsBOMs() throws IOException {
		assertEquals("UTF-8:A\u00e4", decode(0xEF, 0xBB, 0xBF, 'A', 0xC3, 0xA4));
		assertEquals("UTF-16:A", decode(0xFF, 0xFE, 'A', 0));
		assertEquals("UTF-16:A", decode(0xFE, 0xFF, 0, 'A'));
		// No BOM means the fallback, and empty input also gives the fallback with no text.
		assertEquals("ISO-8859-1:abcde", decode('a', 'b', 'c', 'd', 'e'));
		assertEquals("ISO-8859-1:", decode());
		assertEquals("UTF-8:", decode(0xEF, 0xBB, 0xBF));
		assertEquals(-1, new BOMDetectingInputStream(new ByteArrayInputStream(new byte[0])).read());
		// The UTF-8 BOM is not passed on: the first byte read is 'x'.
		BOMDetectingInputStream in = new BOMDetectingInputStream(new ByteArrayInputStream(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'x' }));
		assertEquals('x', in.read());
		assertEquals(-1, in.read());
	}

	@Test
	public void splitsIntoChunks() throws IOException {
		// Ten bytes go out in chunks of four. Each close ends the current chunk, and the loop runs
		// until the source is used up, giving 4, 4 and 2.
		SplittingInputStream in = new SplittingInputStream(new ByteArrayInputStream(new byte[10]), 4);
		List<Integer> sizes = new ArrayList<Integer>();
		while(!in.isFinished()) {
			sizes.add(Streams.getAsByteArray(in).length);
			in.close();
		}
		assertEquals(Arrays.asList(4, 4, 2), sizes);
		assertTrue(in.isClosed());
	}
}
