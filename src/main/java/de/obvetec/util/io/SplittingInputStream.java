/*
 * Serves one source stream as consecutive segments of at most splitSize bytes. Reads, skips and
 * available are capped by the bytes counted in the current segment, and a full segment reads as
 * end of stream. Close starts the next segment, and closes the source only once it has ended or
 * finalClose was called.
 */
package de.obvetec.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SplittingInputStream extends FilterInputStream{
	
	private long splitSize;
	
	private long offset = 0;
	/**
	 * Bytes consumed in the current segment; close resets it to zero.
	 */
	private long currentRead = 0;
	/**
	 * Set when the source reports end of stream, turning the next close into a real one.
	 */
	private boolean doFinalClose = false;
	private boolean closeDone = false;	
        
	
	
	public SplittingInputStream(InputStream in, long splitSize) {
		super(in);
		this.splitSize = splitSize;
	}

	
	/**
	 * {@inheritDoc SplittingInputStream#available()}
	 */
	public int available() throws IOException {
		int available = super.available();
		if(available + currentRead > splitSize) {
			// Example: splitSize 10, currentRead 7 and 5 bytes available in the source give 3.
			available = (int) (splitSize - currentRead);
		}
		return available;
	}

	
	/**
	 * {@inheritDoc InputStream#read()}
	 */
	public int read() throws IOException {
		int read;
		
		if(currentRead >= splitSize) {
			read = -1;
		}
		else {
			read = super.read();
			if(read < 0) {
				doFinalClose = true;
			}
			else {
				currentRead++;					
			}
		}
		return read;
	}
	
	/**
	 * {@inheritDoc InputStream.read(byte[], int, int)}
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		
		// The request shrinks to what is left in the segment; a full segment answers -1 without
		// touching the source.
		if(currentRead + len > splitSize) {
			len = (int) (splitSize - currentRead);
			if(len == 0) {
				return -1;
			}
		}
		int read = super.read(b, off, len);
		if(read < 0) {
			doFinalClose = true;
		}
		else {
			currentRead += read;
		}
		
		return read;
	}	
	
	/**
	 * {@inheritDoc InputStream#skip(long)}
	 */
	public long skip(long n) throws IOException {
		long skipped = super.skip(currentRead + n > splitSize 
				? splitSize - currentRead
				: n);
		currentRead += skipped;
		return skipped;
	}
	
	
	/**
	 * {@inheritDoc InputStream#close()}
	 */
	public void close() throws IOException {
		if(doFinalClose) {
			if(!closeDone) {
				super.close();				
			}
			// Stays true, so later close calls never close the source a second time.
			closeDone = true;
		}
		else {
			// only the current split ends, the next one starts
			currentRead = 0;
		}
		
	}


	/**
	 * {@inheritDoc InputStream#markSupported()}
	 */
	public boolean markSupported() {
		return false;
	}


	public void finalClose() throws IOException {
		if(!closeDone) {
			doFinalClose = true;
			close();
		}		
	}


	public boolean isFinished() {
		return doFinalClose;
	}
	
	public boolean isClosed() {
		return closeDone;
	}
}
