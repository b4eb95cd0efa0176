/*
 * Wraps a 3000-byte stream in ByteCountingInputStream and checks through its callback that every
 * byte read is counted. Each call must pass a positive count, and reaching the end adds nothing.
 */
package de.obvetec.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ByteCountingInputStreamTest {

	/**
	 * These are fields rather than locals because the anonymous counter must change them.
	 */
	private int total = 0;

	private int calls = 0;

	@Test
	public void countsEveryByteReadAndNothingAtTheEnd() throws IOException {
		InputStream in = new ByteCountingInputStream(new ByteArrayInputStream(new byte[3000]), new ByteCountingInputStream.ByteCounter() {
			public void inc(int count) {
				assertTrue(count > 0);
				total += count;
				calls++;
			}
		});
		assertEquals(0, in.read());
		byte[] buffer = new byte[1024];
		while(in.read(buffer) != -1) {
		}
		assertEquals(-1, in.read());
		assertEquals(3000, total);
		// The single byte makes one call, and buffer reads of 1024, 1024 and 951 make three more.
		// The final -1 reads add no call.
		assertEquals(4, calls);
	}

}
