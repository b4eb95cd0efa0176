package de.obvetec.parse;

import de.obvetec.util.Pair;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scanner, which returns text, enclosed by different defined tag-pairs.<br /><br />
 * enclosures:<br />
 * open+close: o=<?php c=?> typeID=php-scriptlet<br />
 * OR<br />
 * open-only: o=##<br />
 * no close defined!<br />
 * <br />
 * Enclosures are able to set a matchingstrategie!<br />
 * <ul>
 * <li>FIRST_OPEN_FIRST_CLOSE (default): the first matching close-tag ends the enclosure</li>
 * <li>LAST_OPEN_FIRST_CLOSE: an open enclosure will be returned as text, if a new open is found (only allowed with a single enclosure)</li>
 * <li>NESTED: openers inside an enclosure are counted, so nesting is able</li>
 * </ul>
 * <hr />
 * <strong>Be careful using a single character as open-string or close string, because this character can't be used elsewhere as normal-text or in others enclosures!</strong>
 * <br /><br />
 * <hr />
 * Enclosures are able to be combined with regular expressions (open-pattern and optional close-pattern).<br />
 * Escaping is done by the escape character (default '\\'), use: setEscapeChar('\\') or disableEscaping().<br />
 * <br /><br />
 * Usage:
 *<pre>
 *  EnclosedTextScanner scanner = new EnclosedTextScanner(text);
 *  scanner.addEnclosure("{","}","placeholder");
 *  scanner.addEnclosure("<?php","?>","php-scriptlet");
 *  scanner.reset();
 *  ...
 *  while (scanner.getTokentype() != Tokentype.EOS) {
 *  	scanner.nextToken();
 *  	...
 *  }
 *</pre>
 *
 * @see de.obvetec.parse.EnclosedTextReplacer for default-use of EnclosedTextScanner.
 */
public class EnclosedTextScanner {


	public final static char DEFAULT_ESCAPE = '\\';

	private Enclosure enclosure;

	/**
	 * Index and enclosure of the nearest upcoming open-pattern match. A null enclosure means no
	 * open pattern matches in the rest of the text.
	 */
	private Pair<Integer, Enclosure> minimalIndexPatternEnclosure;

	private Tokentype tokentype = Tokentype.NONE;
	protected Matchingstrategie matchingstrategie = Matchingstrategie.FIRST_OPEN_FIRST_CLOSE;
	private String value = "";
	char escapeChar = DEFAULT_ESCAPE;

	private List<Enclosure> stringEnclosures = new ArrayList<>();
	private List<Enclosure> patternEnclosures = new ArrayList<>();

	/**
	 * Index of the last consumed character. nextToken() increments before reading, so -1 starts at
	 * index 0.
	 */
	private int text_index = -1;

	boolean allowIncompleteEnclosures = false;
	protected boolean usingPatterns = false;

	private String text;

	public EnclosedTextScanner(String text) {
		this.text = text;
	}


	/**
	 * Must run before the first nextToken() and after setText(). It creates the placeholder
	 * enclosure and binds the pattern matchers to the current text.
	 */
	public void reset() {
		text_index = -1;
		enclosure = new Enclosure();
		for (Enclosure e : patternEnclosures) {
			e.openMatcher = e.openPattern.matcher(text);
			if (e.closePattern != null) e.closeMatcher = e.closePattern.matcher(text);
			// -1 marks "no cached match", so the first lookup runs find().
			e.nextOpenPatternMatchingIndizes = new Pair.Int(-1);
			e.nextClosePatternMatchingIndizes = new Pair.Int(-1);
		}
		// Index -1 lies behind any scan position, which forces a pattern search at index 0.
		minimalIndexPatternEnclosure = new Pair<>(-1, enclosure);
	}


	/**
	 * test end-of-line, expected: \n or \r
	 *
	 * @param value character to test
	 * @return is EOL
	 */
	public boolean isEOL(char value) {
		return value == '\n' || value == '\r';
	}


	/**
	 * parsing engine
	 */
	public void nextToken() throws ParseException {
		// Reads one token into value and tokentype. An enclosure may not span a line: a line break
		// or the text end inside it raises a ParseException. If incomplete enclosures are allowed,
		// the opener and text come back as TEXT instead.
		StringBuilder sbuffer = new StringBuilder();
		tokentype = Tokentype.NONE;
		Scanmode scanmode = Scanmode.NORMAL;
		Tokenstate tokenstate = Tokenstate.COMPLETE;
		value = "";
		Enclosure tmp_enclosure;
		int nesting_counter = 0;
		// Counts the characters visited for this token. A count of 0 at the text end means nothing
		// is left, giving EOS.
		int token_index = -1;

		do {
			text_index++;
			token_index++;
			// end tokenize, if text end was discovered
			if (text_index == text.length()) {
				// An escape character that is the last character of the text, alone in this token,
				// leaves type NONE and an empty value.
				if (token_index == 0) tokentype = Tokentype.EOS;
				else value = sbuffer.toString();
				// Step back so the next call stops at the end again and returns EOS.
				text_index--;
				if (tokenstate == Tokenstate.INCOMPLETE) {
					if (!allowIncompleteEnclosures)
						throw new ParseException("invalid syntax: " + enclosure.typeID + "-text-definition incomplete!", text_index + 1);
					else {
						value = enclosure.getSkippedOpenText() + value;
						tokentype = Tokentype.TEXT;
					}
				}
				break;
			}
			// a line break inside an enclosure ends the token as normal text
			if (tokentype == Tokentype.ENCLOSED && isEOL(text.charAt(text_index)) && scanmode != Scanmode.ESCAPED) {
				sbuffer.append(text.charAt(text_index));
				value = sbuffer.toString();
				tokentype = Tokentype.TEXT;
				if (tokenstate == Tokenstate.INCOMPLETE) {
					if (!allowIncompleteEnclosures)
						throw new ParseException("invalid syntax: " + enclosure.typeID + "-text-definition incomplete!", text_index + 1);
					else {
						value = enclosure.getSkippedOpenText() + value;
					}
				}
				break;
			}
			// test, if a new tag was discovered
			// (a)
			if ((tokentype != Tokentype.ENCLOSED && scanmode != Scanmode.ESCAPED) && (tmp_enclosure = getMatchingEnclosure(text_index)) != null) {
				enclosure = tmp_enclosure;
				// and test, if normal text was tokenized already
				if (token_index > 0) {
					// set text index backwards, to tokenize the right open-tag next time
					text_index--;
					value = sbuffer.toString();
					break;
				}
				else if (enclosure.getMode() == Enclosure.Mode.NORMAL) {
					// increase nesting counter
					if (matchingstrategie == Matchingstrategie.NESTED) nesting_counter++;
					// continue for enclosure-text!
					tokentype = Tokentype.ENCLOSED;
					// Example: opener "<?php" found at index 10 moves text_index to 14. The loop's
					// increment then reads index 15, the first enclosed character.
					tokenstate = Tokenstate.INCOMPLETE;
					// set to (n-1)th, because the loop increments it again by 1!
					text_index += enclosure.getSkippedOpenTextLength() - 1;
				} else if (enclosure.getMode() == Enclosure.Mode.OPENER_ONLY) {
					tokentype = Tokentype.ENCLOSED;
					// Opener-only enclosures end at once with an empty value.
					text_index += enclosure.getSkippedOpenTextLength() - 1;
					break;
				}
				continue;
			}
			// (b)
			// test, if closing tag for current enclosure found
			else if ((tokentype == Tokentype.ENCLOSED && scanmode != Scanmode.ESCAPED) && matches(enclosure, Enclosure.Tagtype.CLOSETAG, text_index)) {
				// Without NESTED the counter stays 0, so the first close tag ends the enclosure.
				if (matchingstrategie == Matchingstrategie.NESTED) nesting_counter--;
				if (nesting_counter != 0) {
					scanmode = Scanmode.NORMAL;
					sbuffer.append(text, text_index, text_index + enclosure.getSkippedCloseTextLength());
					text_index += enclosure.getSkippedCloseTextLength() - 1; // otherwise the length of the tag is appended to the sb
					// a close pattern looks for the enclosure's next close
					determineNextClosePatternMatch(enclosure, text_index + 1);
				} else {
					value = sbuffer.toString();
					// shift next text position to the end of closing tag,
					// otherwise the closetag is scanned again
					text_index += enclosure.getSkippedCloseTextLength() - 1; // otherwise the length of the tag is appended to the sb
					break;
				}
			}
			// (c)
			// LAST_OPEN_FIRST_CLOSE: a new opener returns the previous opener and its text as normal text
			else if (tokentype == Tokentype.ENCLOSED && scanmode != Scanmode.ESCAPED && (matchingstrategie == Matchingstrategie.LAST_OPEN_FIRST_CLOSE) && matches(enclosure, Enclosure.Tagtype.OPENTAG, text_index)) {
				// Example with "{" and "}": "{a{b}" yields TEXT "{a", then ENCLOSED "b".
				value = enclosure.getSkippedOpenText() + sbuffer.toString();
				// Step back so the new opener starts the next token.
				text_index--;
				tokentype = Tokentype.TEXT;
				break;
			}
			// NESTED: a nested opener increases the nesting counter
			else if (tokentype == Tokentype.ENCLOSED && scanmode != Scanmode.ESCAPED && (matchingstrategie == Matchingstrategie.NESTED) && matches(enclosure, Enclosure.Tagtype.OPENTAG, text_index)) {

				// A nested opener is kept as enclosed content.
				nesting_counter++;
				scanmode = Scanmode.NORMAL;
				sbuffer.append(text.charAt(text_index));
			}
			// escaping
			else if (text.charAt(text_index) == escapeChar && scanmode != Scanmode.ESCAPED) {
				scanmode = Scanmode.ESCAPED;
			}
			// normal text
			else {
				// Inside an enclosure the type stays ENCLOSED.
				if (tokentype == Tokentype.NONE) tokentype = Tokentype.TEXT;
				scanmode = Scanmode.NORMAL;
				sbuffer.append(text.charAt(text_index));
			}
		} while (true);
	}


	/**
	 * Pattern enclosures are checked before string enclosures. Among string enclosures, the first
	 * added one whose opener starts at index wins, so "{" added before "{{" shadows it.
	 */
	private Enclosure getMatchingEnclosure(final int index) {

		// pattern enclosures: use the nearest open-pattern match
		if (usingPatterns && minimalIndexPatternEnclosure.second != null) {
			// Matchers only run again once the scan has passed the cached nearest match, not at
			// every character.
			if (index > minimalIndexPatternEnclosure.first) determineNextPatternMatches(index);
			if (index == minimalIndexPatternEnclosure.first) {
				// The close pattern is searched from the opener's end, so its match is ready for
				// the close check and an opener cannot close itself.
				determineNextClosePatternMatch(minimalIndexPatternEnclosure.second, minimalIndexPatternEnclosure.second.nextOpenPatternMatchingIndizes.second);
				return minimalIndexPatternEnclosure.second;
			}
		}

		for (Enclosure e : stringEnclosures) {
			if (matches(e, Enclosure.Tagtype.OPENTAG, index)) {
				return e;
			}
		}
		return null;
	}

	private void determineNextPatternMatches(final int index) {

		// If no matcher finds an opener, the enclosure stays null and pattern checks stop until
		// reset().
		int minimalIndex = text.length();
		Enclosure minimalIndexEnclosure = null;

		for (Enclosure e : patternEnclosures) {
			int startIndex, endIndex;
			// Cached matches still ahead of index remain valid and are not searched again.
			if (e.nextOpenPatternMatchingIndizes.first < index) {
				if (e.openMatcher.find(index)) {
					startIndex = e.openMatcher.start();
					endIndex = e.openMatcher.end();
				} else {
					// length + 1 lies past any index the scan reaches and past the initial
					// minimum, so a pattern with no further match is never chosen.
					startIndex = endIndex = text.length() + 1;
				}
				e.nextOpenPatternMatchingIndizes = new Pair.Int(startIndex, endIndex);
			}
			// Because of <=, the later enclosure in the list wins a tie at the same index.
			if (e.nextOpenPatternMatchingIndizes.first <= minimalIndex) {
				minimalIndex = e.nextOpenPatternMatchingIndizes.first;
				minimalIndexEnclosure = e;
			}
		}

		this.minimalIndexPatternEnclosure = new Pair<>(minimalIndex, minimalIndexEnclosure);
	}

	private void determineNextClosePatternMatch(Enclosure enclosure, final int index) {
		if (enclosure.closeMatcher != null) {
			if (enclosure.closeMatcher.find(index)) enclosure.nextClosePatternMatchingIndizes = new Pair.Int(enclosure.closeMatcher.start(), enclosure.closeMatcher.end());
			else {
				// With no close match the close check never succeeds, so the enclosure ends as
				// incomplete at the next line break or the text end.
				enclosure.nextClosePatternMatchingIndizes = new Pair.Int(text.length() + 1);
			}
		}
	}

	private boolean matches(Enclosure enclosure, Enclosure.Tagtype tagtype, final int index) {

		boolean matches = true;
		if (enclosure.matchtype == Enclosure.Matchtype.PATTERN) {

			// An opener inside an enclosure (LAST_OPEN_FIRST_CLOSE, NESTED) is looked for with a
			// matcher of its own, so the open matcher keeps the match of the enclosure's opener.
			if (tagtype == Enclosure.Tagtype.OPENTAG) {
				Matcher opener = enclosure.openPattern.matcher(text).region(index, text.length());
				matches = opener.useTransparentBounds(true).useAnchoringBounds(false).lookingAt();
			} else {
				// A pattern closes at the start index of the match cached by
				// determineNextClosePatternMatch().
				matches = enclosure.closeMatcher != null && enclosure.nextClosePatternMatchingIndizes.first == index;
			}

		} else {
			String tag = tagtype == Enclosure.Tagtype.OPENTAG ? enclosure.open : enclosure.close;
			// An empty tag never matches, since startsWith() would accept it at every index. This
			// keeps the empty close of opener-only enclosures inert.
			matches = text.startsWith(tag, index) && tag.length() > 0;
		}

		return matches;
	}


	public String tokenToString() {
		return "[\"" + value + "\"," + tokentype.name() + "]";
	}

	public Tokentype getTokentype() {
		return tokentype;
	}

	public String getValue() {
		return value;
	}


	public void addEnclosure(char open, char close, String enclosureTypeID) {
		String openstr = String.valueOf(open);
		String closestr = String.valueOf(close);
		stringEnclosures.add(new Enclosure(openstr, closestr, enclosureTypeID));
		assertMatchingstrategiePolicy();
	}

	public void addEnclosure(String open, String close, String enclosureTypeID) {
		stringEnclosures.add(new Enclosure(open, close, enclosureTypeID));
		assertMatchingstrategiePolicy();
	}

	public void addEnclosure(String open, String enclosureTypeID) {
		stringEnclosures.add(new Enclosure(open, enclosureTypeID));
		assertMatchingstrategiePolicy();
	}

	public void addEnclosure(String defaultOpen, String defaultClose, Pattern openPattern, Pattern closePattern, String enclosureTypeID) {

		Enclosure e = new Enclosure(defaultOpen, defaultClose, openPattern, closePattern, enclosureTypeID);
		patternEnclosures.add(e);
		usingPatterns = true;
		assertMatchingstrategiePolicy();
	}

	public void addEnclosure(Pattern openPattern, Pattern closePattern, String enclosureTypeID) {

		Enclosure e = new Enclosure(null, null, openPattern, closePattern, enclosureTypeID);
		patternEnclosures.add(e);
		usingPatterns = true;
		assertMatchingstrategiePolicy();
	}

	public void addEnclosure(String defaultOpen, Pattern openPattern, String enclosureTypeID) {

		Enclosure e = new Enclosure(defaultOpen, openPattern, enclosureTypeID);
		patternEnclosures.add(e);
		usingPatterns = true;
		assertMatchingstrategiePolicy();
	}

	public void addEnclosure(Pattern openPattern, String enclosureTypeID) {

		Enclosure e = new Enclosure(null, openPattern, enclosureTypeID);
		patternEnclosures.add(e);
		usingPatterns = true;
		assertMatchingstrategiePolicy();
	}


	// --- exception handling

	protected void assertMatchingstrategiePolicy() throws RuntimeException {

		// Runs after the change, so when it throws, the new enclosure or strategy is already in
		// place.
		if (matchingstrategie == Matchingstrategie.LAST_OPEN_FIRST_CLOSE && !isSingleEnclosure()) {
			throw new RuntimeException("matchmode " + matchingstrategie + " only allowed by using a single enclosure!");
		}
	}

	protected boolean isSingleEnclosure() {
		// True for at most one enclosure in total, zero included.
		return stringEnclosures.size() <= 1 && patternEnclosures.size() <= 1 && !(stringEnclosures.size() > 0 && patternEnclosures.size() > 0);
	}


	/**
	 * allows line-breaks (LINE_EXCEED) without throwing an exception.
	 *
	 * @return line_exceed
	 */
	public boolean isAllowIncompleteEnclosures() {
		return allowIncompleteEnclosures;
	}

	/**
	 * allows line-breaks (LINE_EXCEED) without throwing an exception.
	 *
	 * @param line_exceed the line_exceed to set
	 */
	public void setAllowIncompleteEnclosures(boolean line_exceed) {
		this.allowIncompleteEnclosures = line_exceed;
	}


	/**
	 * sets the escaping character or disabled it by 0
	 *
	 * @param escapeChar
	 */
	public void setEscapeChar(char escapeChar) {
		this.escapeChar = escapeChar;
	}


	public Enclosure getEnclosure() {
		return enclosure;
	}


	public char getEscapeChar() {
		return escapeChar;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Matchingstrategie getMatchingstrategie() {
		return matchingstrategie;
	}

	/**
	 * sets the matchmode.<br />
	 * note: if mode is LAST_OPEN_FIRST_CLOSE AND more than one enclosure is set, a RuntimeException is thrown!<br />
	 * see {@link EnclosedTextScanner}.
	 *
	 * @param matchmode
	 * @throws RuntimeException
	 */
	public void setMatchingstrategie(Matchingstrategie matchmode) throws RuntimeException {
		this.matchingstrategie = matchmode;
		assertMatchingstrategiePolicy();
	}


	public static class Enclosure {


		protected Matcher closeMatcher;
		protected Pair.Int nextClosePatternMatchingIndizes;
		protected Pair.Int nextOpenPatternMatchingIndizes;
		protected Matcher openMatcher;
		private String open = "";
		private String close = "";
		protected String typeID = "";
		protected Mode mode = Mode.NORMAL;
		protected Matchtype matchtype = Matchtype.STRING;
		protected Pattern openPattern;
		protected Pattern closePattern;


		/**
		 * Placeholder used by reset() before any opener is found. Its typeID is empty.
		 */
		public Enclosure() {
		}

		public Enclosure(String open, String typeID) {
			this.open = open;
			this.typeID = typeID;
			mode = Mode.OPENER_ONLY;
		}

		public Enclosure(String open, String close, String typeID) {
			this.open = open;
			this.close = close;
			this.typeID = typeID;
		}

		public Enclosure(String defaultOpen, String defaultClose, Pattern openPattern, Pattern closePattern, String typeID) {

			// For pattern enclosures these defaults are only informational and may be null.
			// Matching uses the patterns.
			this.open = defaultOpen;
			this.close = defaultClose;
			this.openPattern = openPattern;
			this.closePattern = closePattern;
			this.typeID = typeID;
			// Without a close pattern, a pattern enclosure is opener-only.
			mode = closePattern == null ? Mode.OPENER_ONLY : Mode.NORMAL;
			matchtype = Matchtype.PATTERN;
		}

		public Enclosure(String defaultOpen, Pattern openPattern, String typeID) {

			this.open = defaultOpen;
			this.openPattern = openPattern;
			this.closePattern = null;
			this.typeID = typeID;
			mode = Mode.OPENER_ONLY;
			matchtype = Matchtype.PATTERN;
		}


		/**
		 * only an info-method about the enclosure
		 *
		 * @return default close (not matched close in text!)
		 */
		public String getClose() {
			return close;
		}

		/**
		 * only an info-method about the enclosure
		 *
		 * @return matched close
		 */
		public String getCurrentCloseText() {
			// For patterns this is the last close match. Opener-only pattern enclosures have no
			// close matcher and give their default close.
			return matchtype == Matchtype.PATTERN && closeMatcher != null ? closeMatcher.group() : close;
		}


		/**
		 * only an info-method about the enclosure
		 *
		 * @return default open (not matched open in text!)
		 */
		public String getOpen() {
			return open;
		}

		/**
		 * only an info-method about the enclosure
		 *
		 * @return matched open
		 */
		public String getCurrentOpenText() {
			return matchtype == Matchtype.PATTERN ? openMatcher.group() : open;
		}


		public String getTypeID() {
			return typeID;
		}

		public Mode getMode() {
			return mode;
		}

		public boolean isOpenerOnly() {
			return mode == Mode.OPENER_ONLY;
		}

		/**
		 * maybe null
		 *
		 * @return close pattern
		 */
		public Pattern getClosePattern() {
			return closePattern;
		}

		/**
		 * maybe null
		 *
		 * @return open pattern
		 */
		public Pattern getOpenPattern() {
			return openPattern;
		}

		/**
		 * only an info-method about the enclosure
		 * One should use getSkippedOpenText() instaed to get the skipped open-pattern-matching length
		 *
		 * @return open-tag length
		 * @see #getCurrentOpenText()
		 */
		public int getSkippedOpenTextLength() {
			return matchtype == Matchtype.STRING ? open.length() : nextOpenPatternMatchingIndizes.getSpread();
		}

		/**
		 * only an info-method about the enclosure<br />
		 * One should use getSkippedCloseText() instaed to get the skipped matching length!
		 *
		 * @return close-tag length
		 * @see #getCurrentCloseText()
		 */
		public int getSkippedCloseTextLength() {
			return matchtype == Matchtype.STRING ? close.length() : nextClosePatternMatchingIndizes.getSpread();
		}


		/**
		 * gets the skipped open-text, maybe the default open text, or for patterns, the matched text at the current parsing position
		 *
		 * @return text
		 */
		public String getSkippedOpenText() {
			return matchtype == Matchtype.STRING ? open : openMatcher.group();
		}

		/**
		 * gets the skipped close-text, maybe the default close text, or for patterns, the matched text at the current parsing position
		 *
		 * @return text
		 */
		public String getSkippedCloseText() {
			return matchtype == Matchtype.STRING ? close : closeMatcher != null ? closeMatcher.group() : "";
		}


		private enum Mode {
			NORMAL,
			OPENER_ONLY // placeholders
		}

		private enum Tagtype {
			OPENTAG,
			CLOSETAG
		}

		private enum Matchtype {
			STRING,
			PATTERN
		}
	}


	/**
	 * Describes, which matching-strategie is corresponding with the current enclosures.
	 */
	public enum Matchingstrategie {
		FIRST_OPEN_FIRST_CLOSE, // default
		LAST_OPEN_FIRST_CLOSE, // cannot identify nested enclosures!
		NESTED // careful: open and close tag should be unique
		;
	}

	/**
	 * Describes, which state the current token has: <em>complete</em> or <em>incomplete</em> (while scanning).
	 */
	private enum Tokenstate {
		/**
		 * complete token
		 */
		COMPLETE,
		/**
		 * incomplete token (exceeds line)
		 */
		INCOMPLETE
	}


	/**
	 * Describes, if the scanner has a escaped character
	 */
	private enum Scanmode {
		NORMAL,
		ESCAPED
	}

	/**
	 * Describes, which token is returned by {@link EnclosedTextScanner#getTokentype()}
	 */
	public enum Tokentype {
		/**
		 * empty state (before reading)
		 */
		NONE,
		/**
		 * normal text (none enclosed-text)
		 */
		TEXT,
		/**
		 * text, which is enclosed by tags
		 */
		ENCLOSED,
		/**
		 * end of string
		 */
		EOS;
	}


}
