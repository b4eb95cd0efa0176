package de.obvetec.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells a ByteCounter how many bytes each read returned. The end of the stream is not reported.
 */
public class ByteCountingInputStream extends FilterInputStream {

	public interface ByteCounter {
		void inc(int count);
	}

	private final ByteCounter counter;

	public ByteCountingInputStream(InputStream in, ByteCounter counter) {
		super(in);
		this.counter = counter;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if(b != -1) {
			counter.inc(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = super.read(b, off, len);
		if(count > 0) {
			counter.inc(count);
		}
		return count;
	}

}
