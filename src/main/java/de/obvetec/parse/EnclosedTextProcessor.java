package de.obvetec.parse;

import de.obvetec.util.Streams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * A processor for enclosed text, driven by an {@link EnclosedTextScanner}.
 *
 * @see EnclosedTextReplacer de.obvetec.parse.EnclosedTextReplacer for a default-implementation in order to replace tokens.
 */
public abstract class EnclosedTextProcessor {
	private EnclosedTextScanner scanner;
	private String text = "";

	public EnclosedTextProcessor() {
	}


	/**
	 * Reads the whole Reader-content.<br />
	 * The lines are joined with '\n' as line separator.
	 *
	 * @param reader the Reader to read from
	 * @throws IOException , if the Reader throws an IOException by reading
	 */
	public EnclosedTextProcessor(Reader reader) throws IOException {
		// readLine() drops each line terminator (\n, \r or \r\n), so every line break becomes '\n'
		// and a trailing line break is lost. An empty Reader yields an empty text.
		BufferedReader textreader = new BufferedReader(reader);
		StringBuilder sbuffer = new StringBuilder();
		boolean firstline = true;
		String line;
		while ((line = textreader.readLine()) != null) {
			if (!firstline) sbuffer.append('\n');
			sbuffer.append(line);
			firstline = false;
		}
		init(sbuffer.toString());
	}

	public EnclosedTextProcessor(String text) {
		init(text);
	}

	public EnclosedTextProcessor(final InputStream stream) throws IOException {
		// Decodes with the platform default charset, so the same bytes may give a different text
		// on another machine.
		this(new String(Streams.getAsByteArray(stream), Charset.defaultCharset().name()));
	}

	public EnclosedTextProcessor(final InputStream stream, String charset) throws IOException {
		this(new String(Streams.getAsByteArray(stream), charset));
	}

	/**
	 * inits the text to parse. (makes an own instance of EnclosedTextScanner);<br />
	 * the process must be started by calling process()
	 *
	 * @param text
	 * @see #process()
	 */
	protected void init(String text) {
		scanner = new EnclosedTextScanner(text);
		this.text = text;
	}

	/**
	 * adds following support:<br />
	 * text, enclosed by tags, can go beyond the line limit, else a ParseException is thrown, if the closing Tag can't be found
	 */
	public void allowLineExceed() {
		// With this set, an enclosure still open at a line break or at the text end is handed on
		// as normal text, opener included, instead of raising a ParseException.
		getScanner().setAllowIncompleteEnclosures(true);
	}

	/**
	 * starts the token scanning. resets the scanner and passes every token to the process-methods
	 *
	 * @throws ParseException
	 */
	public void process() throws ParseException {
		// A null text produces no callbacks at all.
		if (text == null) return;
		boolean finished = false;
		EnclosedTextScanner.Enclosure enclosure = null;
		// Rewinds the scanner and rebinds its pattern matchers to the current text, so process()
		// can run again and also sees text given to setText().
		scanner.reset();
		while (!finished) {
			scanner.nextToken();
			// A NONE token matches no case and is skipped. It comes from an escape character at
			// the very end of the text.
			switch (scanner.getTokentype()) {
				case TEXT: {
					processNormalText(scanner.getValue());
					break;
				}
				case ENCLOSED: {
					enclosure = scanner.getEnclosure();
					if (enclosure.isOpenerOnly()) processOpenerOnly(enclosure);
					else processEnclosedText(scanner.getValue(), enclosure);
					break;
				}
				case EOS: {
					finished = true;
					break;
				}
			}
		}
	}


	/**
	 * gets the scanner - then you can set the scanner e.g. more single char enclosures
	 *
	 * @return scanner
	 */
	public EnclosedTextScanner getScanner() {
		return scanner;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		scanner.setText(text);
	}


	/**
	 * <b>Disables escaping of text like \\*</b> (no effect on implemented enclosures)
	 */
	public void disableEscaping() {
		getScanner().setEscapeChar((char) 0);
	}


	/**
	 * gets called, when text is discoved, between enclosures (normal text)
	 *
	 * @param text
	 */
	protected abstract void processNormalText(String text);

	/**
	 * gets called, when text is discovered, between a enclosure-tag pair
	 *
	 * @param text      text between enclosures (tag free)
	 * @param enclosure enclosure (tag-info)
	 */
	protected abstract void processEnclosedText(String text, EnclosedTextScanner.Enclosure enclosure);

	/**
	 * gets called, when an opener-only enclosure was found
	 *
	 * @param enclosure
	 */
	protected abstract void processOpenerOnly(EnclosedTextScanner.Enclosure enclosure);
}
