/*
 * Checks that XMLWriter turns a sequence of write calls into exact text. The first test drives a
 * whole document through the declaration, DTD, nested elements, escaping, CDATA, an entity
 * reference, unescaped characters and Base64. The second test covers writing without a document
 * start and the two static encoders.
 */
package de.obvetec.util.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class XMLWriterTest {

	@Test
	public void writesADocument() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLWriter xml = new XMLWriter(out, "UTF-8");
		xml.writeStartDocument("UTF-8", "1.0");
		xml.writeDTD("<!DOCTYPE a>");
		xml.writeStartElement("a");
		xml.writeAttribute("x", "1<2\"");
		xml.writeSimpleElement("b", "c&d");
		xml.writeEmptyElement("e");
		xml.writeComment("note");
		xml.writeStartElement("f");
		xml.writeCData("<raw>");
		xml.writeEntityRef("amp");
		xml.writeCharactersUnescaped("<u/>\u00e4");
		xml.writeEndElement();
		xml.writeStartElement("g");
		xml.writeAsBase64(new ByteArrayInputStream("abcd".getBytes("UTF-8")));
		xml.writeEndElement();
		xml.writeEndElement();
		xml.writeEndDocument();
		xml.close();
		// Attribute values escape both < and the double quote, and element text escapes &. CDATA,
		// the entity reference and writeCharactersUnescaped pass through unchanged. Each child
		// element starts a new line indented by one tab per level, while the comment stays on the
		// line of the empty element before it. The four bytes abcd encode to YWJjZA== in Base64.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE a><a x=\"1&lt;2&quot;\">\n\t<b>c&amp;d</b>\n\t<e/><!--note-->"
				+ "\n\t<f><![CDATA[<raw>]]>&amp;<u/>\u00e4</f>\n\t<g>YWJjZA==</g>\n</a>", out.toString("UTF-8"));
	}

	@Test
	public void writesFragmentsAndEncodes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With the third argument true, the writer takes several top-level elements without
		// writeStartDocument, and the expected text puts each of them on a new line.
		XMLWriter xml = new XMLWriter(out, "UTF-8", true);
		xml.writeSimpleElement("a", "1");
		xml.writeStartElement("b");
		// A null text still writes both tags, with the end tag on its own indented line and no
		// text between them.
		xml.writeSimpleElement("c", null);
		xml.writeEndElement();
		xml.close();
		assertEquals("<a>1</a>\n<b>\n\t<c>\n\t</c>\n</b>", out.toString("UTF-8"));
		// xmlEncodeIso keeps ä, which ISO-8859-1 holds, but writes the euro sign, which it lacks,
		// as a hex character reference. xmlEncodeUtf8 keeps both characters and escapes only <, &
		// and >.
		assertEquals("a&lt;b&amp;\u00e4&#x20ac;&gt;", XMLWriter.xmlEncodeIso("a<b&\u00e4\u20ac>"));
		assertEquals("a&lt;b&amp;\u00e4\u20ac&gt;", XMLWriter.xmlEncodeUtf8("a<b&\u00e4\u20ac>"));
	}
}
