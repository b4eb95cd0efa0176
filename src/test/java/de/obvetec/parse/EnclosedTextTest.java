/*
 * Checks EnclosedTextScanner tokenizing with string and pattern enclosures under each matching
 * strategy, escaped and incomplete enclosures, and the EnclosedTextReplacer and
 * EnclosedTextProcessor built on the scanner. Scanners and replacers are reused after reset or
 * setText, so the tests also show that a failed run leaves nothing for the next one.
 */
package de.obvetec.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

public class EnclosedTextTest {

	/**
	 * reset rewinds the scanner so that it can be listed again. Tokens are collected until EOS,
	 * each written by tokenToString as its quoted text and its type.
	 */
	private static String tokens(EnclosedTextScanner scanner) throws ParseException {
		StringBuilder sb = new StringBuilder();
		scanner.reset();
		for( scanner.nextToken(); scanner.getTokentype() != EnclosedTextScanner.Tokentype.EOS; scanner.nextToken() ) {
			sb.append(scanner.tokenToString());
		}
		return sb.toString();
	}

	private static EnclosedTextScanner scanner(String text, String open, String close, EnclosedTextScanner.Matchingstrategie strategie) {
		EnclosedTextScanner scanner = new EnclosedTextScanner(text);
		scanner.addEnclosure(open, close, "t");
		scanner.setMatchingstrategie(strategie);
		return scanner;
	}

	@Test
	public void scansStringEnclosuresUnderEachStrategie() throws ParseException {
		// FIRST_OPEN_FIRST_CLOSE splits a{b}c into text, enclosed and text.
		assertEquals("[\"a\",TEXT][\"b\",ENCLOSED][\"c\",TEXT]", tokens(scanner("a{b}c", "{", "}", EnclosedTextScanner.Matchingstrategie.FIRST_OPEN_FIRST_CLOSE)));
		// LAST_OPEN_FIRST_CLOSE pairs the closer with the nearest opener before it, so the first
		// brace stays in the text {a.
		assertEquals("[\"{a\",TEXT][\"b\",ENCLOSED]", tokens(scanner("{a{b}", "{", "}", EnclosedTextScanner.Matchingstrategie.LAST_OPEN_FIRST_CLOSE)));
		// NESTED counts inner pairs, so the outer [[ ]] encloses everything, inner pair included.
		assertEquals("[\"a [[b]] c\",ENCLOSED]", tokens(scanner("[[a [[b]] c]]", "[[", "]]", EnclosedTextScanner.Matchingstrategie.NESTED)));
		// A backslash escapes the opener and is dropped, giving a {b} c as one text token.
		assertEquals("[\"a {b} c\",TEXT]", tokens(scanner("a \\{b} c", "{", "}", EnclosedTextScanner.Matchingstrategie.FIRST_OPEN_FIRST_CLOSE)));
	}

	@Test
	public void scansPatternEnclosures() throws ParseException {
		EnclosedTextScanner scanner = new EnclosedTextScanner("a $x$ b #12");
		// Two patterns form an opener-closer pair. The single pattern is an opener-only enclosure,
		// which yields an ENCLOSED token with empty text; its matched opener, #12, is read through
		// getEnclosure.
		scanner.addEnclosure(Pattern.compile("\\$"), Pattern.compile("\\$"), "var");
		scanner.addEnclosure(Pattern.compile("#\\d+"), "number");
		assertEquals("[\"a \",TEXT][\"x\",ENCLOSED][\" b \",TEXT][\"\",ENCLOSED]", tokens(scanner));
		assertEquals("#12", scanner.getEnclosure().getCurrentOpenText());
		scanner = new EnclosedTextScanner("{a{b}");
		scanner.addEnclosure(Pattern.compile("\\{"), Pattern.compile("\\}"), "t");
		scanner.setMatchingstrategie(EnclosedTextScanner.Matchingstrategie.LAST_OPEN_FIRST_CLOSE);
		assertEquals("[\"{a\",TEXT][\"b\",ENCLOSED]", tokens(scanner));
		// setText swaps the input and keeps the enclosures; under NESTED the outer pair's content
		// a{b}c comes back whole.
		scanner.setText("{a{b}c}");
		scanner.setMatchingstrategie(EnclosedTextScanner.Matchingstrategie.NESTED);
		assertEquals("[\"a{b}c\",ENCLOSED]", tokens(scanner));
	}

	@Test
	public void incompleteEnclosuresAreRefusedOrGivenAsText() throws ParseException {
		// Without a closer the scan throws ParseException; with incomplete enclosures allowed, the
		// opener and the rest come back as TEXT.
		EnclosedTextScanner scanner = scanner("a {b", "{", "}", EnclosedTextScanner.Matchingstrategie.FIRST_OPEN_FIRST_CLOSE);
		try {
			tokens(scanner);
			fail();
		} catch (ParseException expected) {
		}
		scanner.setAllowIncompleteEnclosures(true);
		assertEquals("[\"a \",TEXT][\"{b\",TEXT]", tokens(scanner));
	}

	/**
	 * Each constructor registers the same brace enclosure after super, for a string, a Reader and
	 * a UTF-8 byte stream.
	 */
	private static class Replacer extends EnclosedTextReplacer {
		Replacer(String text) {
			super(text);
			getScanner().addEnclosure("{", "}", "placeholder");
		}

		Replacer(StringReader reader) throws IOException {
			super(reader);
			getScanner().addEnclosure("{", "}", "placeholder");
		}

		Replacer(ByteArrayInputStream stream) throws IOException {
			super(stream, "UTF-8");
			getScanner().addEnclosure("{", "}", "placeholder");
		}

		@Override
		protected String replaceEnclosedText(String text, String typeID) {
			return "name".equals(text) ? "World" : null;
		}
	}

	@Test
	public void replacesPlaceholdersFromStringReaderAndStream() throws Exception {
		String text = "Hello {name}, {unknown}!";
		assertEquals("Hello World, {unknown}!", new Replacer(text).replace());
		// The line break between lines is kept, but the trailing newline of the reader input is
		// not in the result.
		assertEquals("Hello World, {unknown}!\nBye", new Replacer(new StringReader(text + "\nBye\n")).replace());
		assertEquals("Hello World, {unknown}!", new Replacer(new ByteArrayInputStream(text.getBytes("UTF-8"))).replace());
		assertEquals("a {name} b", new Replacer("a \\{name} b").replace());
	}

	@Test
	public void aFailedReplaceLeavesNothingForTheNext() throws Exception {
		// The unclosed brace makes replace fail, and the next replace after setText must give only
		// its own result.
		Replacer replacer = new Replacer("Hello {name");
		try {
			replacer.replace();
			fail();
		} catch (ParseException expected) {
		}
		replacer.setText("ok {name}");
		assertEquals("ok World", replacer.replace());
	}

	@Test
	public void theProcessorCallsBackPerToken() throws ParseException {
		final List<String> calls = new ArrayList<String>();
		// The callbacks come in text order: normal text, the brace content, then the opener-only
		// hash with no text.
		EnclosedTextProcessor processor = new EnclosedTextProcessor("x{a}#") {
			protected void processNormalText(String text) {
				calls.add("text " + text);
			}

			protected void processEnclosedText(String text, EnclosedTextScanner.Enclosure enclosure) {
				calls.add(enclosure.getTypeID() + " " + text);
			}

			protected void processOpenerOnly(EnclosedTextScanner.Enclosure enclosure) {
				calls.add(enclosure.getTypeID());
			}
		};
		processor.getScanner().addEnclosure("{", "}", "brace");
		processor.getScanner().addEnclosure("#", "hash");
		processor.process();
		assertEquals("[text x, brace a, hash]", calls.toString());
	}
}
