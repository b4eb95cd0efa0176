package de.obvetec.util.xml;

import de.obvetec.util.Base64;
import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import lombok.SneakyThrows;

/**
 * Utility class for writing XML.
 */
public class XMLWriter {

	private static final ErrorLogger logger = ErrorLogger.getLogger(XMLWriter.class);

	/** low level xml stream writer */
	private final XMLStreamWriter xmlWriter;

	private final String writerEncoding;
	final private OutputStream outStream;
	private final IndentState indentState;

	private static final XMLOutputFactory factory = XMLOutputFactory.newInstance();

	private boolean xmlFragmentsAllowed = false;

	/**
	 * Creates a writer sharing the stream writer, output stream and indentation state of the given one.
	 *
	 * @param writer
	 */
	XMLWriter(XMLWriter writer) {
		// The indent state is the same object as the source writer's, so depth and newline
		// decisions are shared between both writers.
		this.xmlWriter = writer.xmlWriter;
		this.writerEncoding = writer.writerEncoding;
		this.outStream = writer.outStream;
		this.indentState = writer.indentState;
	}

	/**
	 * @param outStream must be not <code>null</code>
	 * @param encoding If <code>null</code>, the default encoding of the stream writer is used.
	 * @throws XMLStreamException
	 * @param xmlFragmentsAllowed if set, multiple root tags in
	 *                      the xml stream are allowed
	 */
	public XMLWriter(OutputStream outStream, String encoding, boolean xmlFragmentsAllowed) throws XMLStreamException {

		// With fragments allowed, output goes through a filter that drops bytes until it is
		// activated. The stream writer then sees one hidden root, so several top-level elements
		// can follow it.
		OutputStream os = outStream;
		if (xmlFragmentsAllowed) {
			os = new BlindRootFilterStream(outStream);
			this.xmlFragmentsAllowed  = xmlFragmentsAllowed;
		}
		this.xmlWriter = (encoding == null ? factory.createXMLStreamWriter(os) : factory.createXMLStreamWriter(os, encoding));
		this.writerEncoding = encoding;
		this.outStream = os;
		this.indentState = new IndentState();

		// The hidden root start tag is written and flushed while the filter is still inactive, so
		// none of its bytes reach the caller's stream.
		if (xmlFragmentsAllowed) {
			xmlWriter.writeStartElement(BlindRootFilterStream.BLIND_ROOT);
			// Without this the '>' of the hidden root tag would be emitted later, after the filter
			// is switched on.
			xmlWriter.writeCharacters(""); // closes the pending start tag
			xmlWriter.flush();

			((BlindRootFilterStream) os).active = true;
		}
	}

	/**
	 * @param outStream
	 * @throws XMLStreamException
	 */
	public XMLWriter(OutputStream outStream) throws XMLStreamException {
		this(outStream, null, false);
	} 

	/**
	 * @param outStream must be not <code>null</code>
	 * @param encoding If <code>null</code>, the default encoding of the stream writer is used.
	 * @throws XMLStreamException
	 */
	public XMLWriter(OutputStream outStream, String encoding) throws XMLStreamException {
		this(outStream, encoding, false);
	}

	public void writeDTD(String dtd) throws XMLStreamException {
		// Closes a pending start tag and stops the next element from starting on a new line.
		writeCharacters("");
		xmlWriter.writeDTD(dtd);
	}

	private void newLine() throws XMLStreamException {
		xmlWriter.writeCharacters("\n");
	}

	/**
	 * Writes a newline plus one insertion per depth level, but only after markup. Text sets
	 * doIndent to false, so "<a>x</a>" stays on one line.
	 */
	private void indent() throws XMLStreamException {
		if (indentState.doIndent) {
			newLine();
			for (int i = 0; i < indentState.depth; i++) {
				xmlWriter.writeCharacters(indentState.insertion);
			}
		}
	}

	/**
	 * switch off indentation
	 */
	public void doNotIndent() {
		indentState.doIndent = false;
	}

	/**
	 * @throws XMLStreamException
	 */
	public void writeStartDocument() throws XMLStreamException {
		xmlWriter.writeStartDocument();
	}

	/**
	 * @param encoding may be <code>null</code>. Then just #writeStartDocument() (no params) is called.
	 * @param version
	 * @throws XMLStreamException
	 */
	public void writeStartDocument(String encoding, String version) throws XMLStreamException {
		if (encoding != null)
			xmlWriter.writeStartDocument(encoding, version);
		else {
			if (version == null)
				xmlWriter.writeStartDocument();
			else
				xmlWriter.writeStartDocument(version);
		}
	}

	/**
	 * @throws XMLStreamException
	 */
	public void writeEndDocument() throws XMLStreamException {
		xmlWriter.writeEndDocument();
	}

	/**
	 * @param name element name
	 * @throws XMLStreamException
	 */
	public void writeEmptyElement(String name) throws XMLStreamException {
		indent();
		xmlWriter.writeEmptyElement(name);
		indentState.doIndent = true;
	}

	/**
	 * @param name element name
	 * @throws XMLStreamException
	 */
	public void writeStartElement(String name) throws XMLStreamException {
		// Indent before incrementing, so a start tag lines up with its parent's children.
		indent();
		indentState.depth++;
		xmlWriter.writeStartElement(name);
		indentState.doIndent = true;
	}

	/**
	 * @throws XMLStreamException
	 */
	public void writeEndElement() throws XMLStreamException {
		// Decrement before indenting, so the end tag lines up with its matching start tag.
		indentState.depth--;

		indent();
		xmlWriter.writeEndElement();
		indentState.doIndent = true;
	}

	/**
	 * @param name attribute name
	 * @param value attribute value
	 * @throws XMLStreamException
	 */
	public void writeAttribute(String name, String value) throws XMLStreamException {
		// A null value becomes an empty attribute, name="".
		xmlWriter.writeAttribute(name, value == null ? "" : value);
	}

	/**
	 * With null content the end tag is still indented, so it goes on its own line below the start
	 * tag.
	 */
	public void writeSimpleElement(String name, String content) throws XMLStreamException {
		writeStartElement(name);
		if (content != null)
			writeCharacters(content);
		writeEndElement();
	}

	/**
	 * @param string whose characters to be written
	 * @throws XMLStreamException
	 */
	public void writeCharacters(String string) throws XMLStreamException {
		if (string != null)
			xmlWriter.writeCharacters(string);
		indentState.doIndent = false;
	}

	/**
	 * Note that usage of unescaped characters in XML can compromise the wellformedness of the
	 * XML.
	 *
	 * @param string to be written unescaped
	 * @throws XMLStreamException
	 */
	public void writeCharactersUnescaped(String string) throws XMLStreamException
	{
		// The text bypasses the stream writer. Flushing first keeps its buffered markup ahead of
		// the raw bytes.
		if (string != null) {
			writeCharacters("");
			xmlWriter.flush();

			byte[] strBytes = null;
			if (writerEncoding != null) {
				try {
					strBytes = string.getBytes(writerEncoding);
				} catch (UnsupportedEncodingException e) {
					logger.error(e.getMessage(), e);
				}
			}

			// If the encoding is null or unsupported, the platform default charset is used
			// instead.
			if (strBytes == null)
				strBytes = string.getBytes();

			try {
				outStream.write(strBytes);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				throw new XMLStreamException(e);
			}
		}

		indentState.doIndent = false;
	}

	/**
	 * @param comment
	 * @throws XMLStreamException
	 */
	public void writeComment(String comment) throws XMLStreamException {
		xmlWriter.writeComment(comment);
	}

	/**
	 * @param string
	 * @throws XMLStreamException
	 */
	public void writeEntityRef(String string) throws XMLStreamException {
		if (string != null)
			xmlWriter.writeEntityRef(string);
		indentState.doIndent = false;
	}

	/**
	 * @param data
	 * @throws XMLStreamException
	 */
	public void writeCData(String data) throws XMLStreamException {
		xmlWriter.writeCData(data);
	}

	/**
	 * If xml fragments are allowed closes the blind root tag, too.
	 *
	 * @throws XMLStreamException
	 * @see BlindRootFilterStream
	 */
	public void close() throws XMLStreamException {
		xmlWriter.writeCharacters(""); // closes a pending start tag

		xmlWriter.flush();

		// The hidden root end tag is written while the filter is inactive, so callers never see
		// it.
		if (xmlFragmentsAllowed) {
			((BlindRootFilterStream) outStream).active = false;
			xmlWriter.writeEndElement(); // BlindRoot

			xmlWriter.flush();
			((BlindRootFilterStream) outStream).active = true;
		}
		xmlWriter.close();

		// A failure while closing the underlying stream is only logged at debug level.
		try {
			outStream.close();
		} catch (Throwable t) {
			logger.debug(t.getMessage());
		}

	}

	/**
	 * @throws XMLStreamException
	 */
	public void flush() throws XMLStreamException {
		xmlWriter.flush();
	}

	/**
	 * Writes the content of the given stream Base64 encoded and closes the stream.
	 *
	 * @param inputStream
	 * @throws XMLStreamException
	 */
	@SneakyThrows
	public void writeAsBase64(final InputStream inputStream) throws XMLStreamException {
		// The pending tag is closed and flushed so the encoded bytes land after the existing
		// markup.
		this.writeCharacters("");
		this.flush();
		// This wrapper forwards writes but inherits a close() that does nothing, so outStream is
		// not closed through it.
		Base64.OutputStream out = new Base64.OutputStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				outStream.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				outStream.write(b, off, len);
			}
		});
		try {
			Streams.copy(inputStream, out);
			out.close(); // writes the last group and padding
		} catch (IOException e) {
			throw new XMLStreamException(e.getMessage(), e); 
		} finally {
			// The input stream is closed even if copying failed.
			try {
				outStream.flush();
				inputStream.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * xml escaping through xml writer. 
	 *
	 * @param str
	 * @param enc encoding used for the string
	 * @return an xml encoded String using given encoding.
	 * @throws XMLStreamException
	 * @throws UnsupportedEncodingException
	 */
	public static String xmlEncode(String str, String enc) throws XMLStreamException, UnsupportedEncodingException {
		// No document start is written, so the result is only the escaped text, e.g. "a<b" becomes
		// "a&lt;b".
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLWriter xml = new XMLWriter(baos, enc);
		xml.writeCharacters(str);
		xml.flush();
		return baos.toString(enc);
	}

	/**
	 * If the encoding is rejected, the unescaped input is returned.
	 */
	public static String xmlEncodeIso(String str) throws XMLStreamException {
		try {
			str = xmlEncode(str, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
		}
		return str;
	}

	public static String xmlEncodeUtf8(String str) throws XMLStreamException {
		try {
			str = xmlEncode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
		}
		return str;
	}

	/** 
	 * This OutputStream is used if an XMLWriter is created with
	 * xmlFragmentsAllowed is set. The filter stays locked until active is set true.
	 * When the XMLWriter creates the blind root tag it inactivates the filter on close.
	 */
	private class BlindRootFilterStream extends OutputStream
	{
		/**
		 * Element name used for the hidden root tag; it never appears in the output.
		 */
		static final String BLIND_ROOT = "root";

		private boolean active = false;
		private final OutputStream out;

		public BlindRootFilterStream(OutputStream outStream) {
			out = outStream;
		}

		/**
		 * Writes are dropped while inactive. Flush and close always pass through.
		 */
		@Override
		public void write(int b) throws IOException {
			if (active) out.write(b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			if (active) out.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (active) out.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {out.flush();}

		@Override
		public void close() throws IOException {
			out.close();
		}
	}

	/**
	 * Holds the depth and indent flag. Each level of depth adds one tab.
	 */
	static class IndentState
	{
		private int depth = 0;
		private String insertion = "\t";
		private boolean doIndent = false;
	}
}
