package de.obvetec.parse;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.ParseException;

/**
 * Default-implementation of EnclosedTextProcessor in order to replace the enclosure-text of defined enclosure-types
 */
public abstract class EnclosedTextReplacer extends EnclosedTextProcessor {


	private String result;
	private final StringBuilder buffer = new StringBuilder();

	/**
	 * Reads the whole Reader-content.<br />
	 * The lines are joined with '\n' as line separator.
	 *
	 * @param reader the Reader to read from
	 * @throws java.io.IOException , if the Reader throws an IOException by reading
	 */
	protected EnclosedTextReplacer(Reader reader) throws IOException {
		super(reader);
	}

	/**
	 * see the super-constructors doc.
	 *
	 * @param stream
	 * @throws IOException
	 */
	protected EnclosedTextReplacer(final InputStream stream) throws IOException {
		super(stream);
	}

	/**
	 * see the super-constructors doc.
	 *
	 * @param stream
	 * @param charset
	 * @throws IOException
	 */
	protected EnclosedTextReplacer(final InputStream stream, final String charset) throws IOException {
		super(stream, charset);
	}

	protected EnclosedTextReplacer(String text) {
		super(text);
	}


	/**
	 * gets called, when text is discoved, between enclosures (normal text)
	 *
	 * @param text
	 */
	@Override
	protected void processNormalText(String text) {
		buffer.append(text);
	}

	@Override
	protected void processOpenerOnly(final EnclosedTextScanner.Enclosure enclosure) {
		// Opener-only enclosures reach replaceEnclosedText() with a null text.
		processEnclosedText(null, enclosure);
	}

	@Override
	protected void processEnclosedText(String text, EnclosedTextScanner.Enclosure enclosure) {
		String rtext = replaceEnclosedText(text, enclosure.getTypeID());
		// With no replacement, the enclosure is written back as scanned. Pattern enclosures use
		// the matched opener and closer, not the defaults.
		if (rtext == null) {
			buffer.append(enclosure.getCurrentOpenText());
			// opener-only enclosures have neither text nor close-tag
			if (text != null) {
				buffer.append(text);
				// Only reached for enclosures with a close tag. A pattern enclosure without a
				// close pattern has no close matcher.
				buffer.append(enclosure.getCurrentCloseText());
			}
		} else buffer.append(rtext);
	}


	@Override
	public synchronized void process() throws ParseException {
		// The buffer is shared instance state. It is emptied before each run so repeated calls,
		// also after a failed one, don't pile up output. result stays null until the first run.
		// reset buffer
		buffer.setLength(0);
		super.process();
		// save result
		result = buffer.toString();
	}



	/**
	 * processes the text and returns the text with all replacements.
	 * @return replacement text
	 * @throws ParseException
	 */
	public synchronized String replace() throws ParseException {
		// Each call rescans the whole text.
		process();
		return result;
	}

	/**
	 * gets called by discovering enclosures
	 *
	 * @param enclosure_text text between enclosures (tag free)
	 * @param enclosureTypeID enclosure-ID (tag-ID)
	 * @return NULL if no replacement was made, else the replacement
	 */
	protected abstract String replaceEnclosedText(String enclosure_text, String enclosureTypeID);
}
