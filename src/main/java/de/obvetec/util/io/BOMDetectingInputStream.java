package de.obvetec.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * As the name says, an {@link InputStream} implementation that is capable 
 * to detect BOM marks in streams. The stream currently understands UTF-8
 * and UTF-16 (big and little endian).<br>
 * <br>
 * This class implements forward reading only and is not meant for usage 
 * with buffered readers. This class does not support {@link #mark(int)} and
 * {@link #reset()} if those calls go further than the detection buffer.<br>
 * <br>
 * Do not use this class with {@link InputStream} implementations which 
 * return data already at {@link #read()} or {@link #read(byte[], int, int)} 
 * call which differs from the requested length. Readers implementations are
 * usually no good idea because they lose this information.
 * Wrap them into proper input streams.
 *
 */
public class BOMDetectingInputStream extends FilterInputStream{
	
	// that variable is initialized before any operations start; it implies, that the buffer is filled
	private byte[] detectionBuffer = null;
	// position of programatically read bytes; -1 means detection stream is finished
	private int bufferPosition = 0;
	
	// mark, and mark position
	private byte[] markedBuffer = null;
	private int markedBufferPosition = 0;
	
	private String detectedEncoding = null;
	
	
	/**
	 * Constructor comment.
	 * 
	 * @param in The input stream to operate on; must not be <code>null</code>
	 */
	protected BOMDetectingInputStream(InputStream in) {
		// The superclass call has to come first, so the null check can only follow it.
		super(in);
		if(in == null) {
			throw new NullPointerException("no input stream specified");
		}
	}


	/**
	 * Fetch the detected encoding
	 * 
	 * @return The encoding as a string or <code>NULL</code> if there's none
	 */
	public String getDetectedEncoding() throws IOException {
		// Without a BOM the encoding stays null. Later calls refill nothing because the buffer is
		// already set.
		if(detectedEncoding == null) {
			fillDetectionBuffer();
		}
		return detectedEncoding;
	}
	/**
	 * Fetch the detected encoding
	 * 
	 * @param defaultEncoding Fallback for <code>NULL</code> values
	 * @return The detected encoding or the default one
	 * @see #getDetectedEncoding()
	 */
	public String getDetectedEncoding(String defaultEncoding) throws IOException {
		String detectedEnc = getDetectedEncoding();		
		return detectedEnc != null ? detectedEnc : defaultEncoding;		
	}


	/**
	 * {@inheritDoc InputStream.read()}
	 */
	public int read() throws IOException {
		int read;
		
		if(bufferPosition < 0) {
			read = super.read();
		}
		else {
			fillDetectionBuffer();
			// Masking keeps the byte in the 0..255 range that read() promises, leaving -1 for end
			// of stream.
			read = bufferPosition < detectionBuffer.length ? detectionBuffer[bufferPosition++] & 0xFF : -1;
			
			// detection buffer exhausted?
			if(bufferPosition == detectionBuffer.length) {
				bufferPosition = -1;
			}
		}
		return read;
	}

	
	/**
	 * {@inheritDoc InputStream.read(byte[], int, int)}
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int read;
		
		if(bufferPosition < 0) {
			read = super.read(b, off, len);
		}
		else {
			fillDetectionBuffer();
			// A read spanning the buffer end stops there, so it may return fewer than len bytes.
			read = Math.min(len, detectionBuffer.length - bufferPosition);
			System.arraycopy(detectionBuffer, bufferPosition, b, off, read);
			bufferPosition += read;
			
			// detection buffer exhausted?
			if(bufferPosition == detectionBuffer.length) {
				bufferPosition = -1;				
			}
			if(read == 0 && len > 0) {
				read = -1;
			}
		}
		return read;
	}

	
	/**
	 * {@inheritDoc InputStream#skip(long)}
	 */
	public long skip(long n) throws IOException {
		long bufferSkipped;
		
		// no more data from the detection buffer?
		if(bufferPosition < 0) {
			bufferSkipped = super.skip(n);
		}
		else {
			fillDetectionBuffer();
			bufferSkipped = Math.min(n, detectionBuffer.length - bufferPosition);
			bufferPosition = (int) (bufferPosition + bufferSkipped);
			
			// detection buffer exhausted?
			if(bufferPosition == detectionBuffer.length) {
				bufferPosition = -1;				
			}
			
			// skip additional bytes in the source
			long skipMore = n - bufferSkipped;
			if(skipMore != 0) {
				bufferSkipped += super.skip(skipMore);
			}
		}
		
		return bufferSkipped;
	}
	
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#available()
	 */
	public int available() throws IOException {
		int available;
		
		if(bufferPosition < 0) {
			available = super.available();
		}
		else {
			fillDetectionBuffer();
			int availableInBuffer = detectionBuffer.length - bufferPosition;
			available = availableInBuffer + super.available();
		}
		
		return available;
	}
	
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#mark(int)
	 */
	public void mark(int readlimit) {
		// Saves the buffer state next to the wrapped stream's mark so reset() can restore both.
		markedBuffer = detectionBuffer;
		markedBufferPosition = bufferPosition;
		super.mark(readlimit);
	}


	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#reset()
	 */
	public void reset() throws IOException {
		detectionBuffer = markedBuffer;
		bufferPosition = markedBufferPosition;
		super.reset(); 
	}

	/**
	 * Fill the detection buffer
	 */
	private void fillDetectionBuffer() throws IOException {
		if(detectionBuffer == null) {
			detectionBuffer = new byte[4];
			for(int i=0; i<detectionBuffer.length; ) {
				// Uses the superclass read, which goes to the wrapped stream, so filling never
				// recurses into the buffered reads of this class. It loops because a read may
				// return fewer bytes than asked.
				int read = super.read(detectionBuffer, i, detectionBuffer.length - i);
				if(read < 0) {
					byte[] tmpBuffer = detectionBuffer;
					// End of stream before four bytes: the buffer shrinks to what was read. A
					// two-byte stream gives a buffer of length 2.
					detectionBuffer = new byte[i];
					System.arraycopy(tmpBuffer, 0, detectionBuffer, 0, i);
					break;
				}
				else {
					i += read;
				}
			}
			
			// detect encoding
			if(detectionBuffer.length >= 3 && (detectionBuffer[0] == ((byte)0xEF)) && (detectionBuffer[1] == ((byte)0xBB)) && (detectionBuffer[2] == ((byte)0xBF))) {
				detectedEncoding = "UTF-8";
				// Positions past the three BOM bytes so readers never see them. For EF BB BF 41
				// the first read returns 0x41.
				bufferPosition = 3;
			}
			// big endian UTF-16, FE FF
			else if(detectionBuffer.length >= 2 && (detectionBuffer[0] == ((byte)0xFE)) && (detectionBuffer[1] == ((byte)0xFF))) {
				// For UTF-16 the position stays 0, so read still returns the BOM bytes. The
				// "UTF-16" decoder consumes them itself.
				detectedEncoding = "UTF-16";
			}
			// little endian UTF-16, FF FE
			else if(detectionBuffer.length >= 2 && (detectionBuffer[0] == ((byte)0xFF)) && (detectionBuffer[1] == ((byte)0xFE))) {
				detectedEncoding = "UTF-16";
			}
		}
	}
}
