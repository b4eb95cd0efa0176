/*
 * Pins down how buildSignedQuery signs a parameter map. The digest is the hex MD5 of the pairs
 * sorted by name, joined with & and left unencoded, followed by the key as rsikey. The query
 * itself keeps the map's insertion order, form-encodes values (a space becomes +), and appends the
 * digest as rsi. A null value is sent as an empty value and signed the same way.
 */
package de.prinorel.cdf;

import static org.junit.Assert.assertEquals;

import de.obvetec.util.Codecs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ActionRequestSignatureTest {

	@Test
	public void queryIsSignedWithMD5OfSortedParametersAndKey() {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("b", "x y");
		parameters.put("a", "1");

		String query = ActionRequestSignature.buildSignedQuery(parameters, "secret");

		String rsi = Codecs.toHexString(Codecs.calculateMD5("a=1&b=x y&rsikey=secret"));
		assertEquals("b=x+y&a=1&rsi=" + rsi, query);
	}

	@Test
	public void nullValueIsSignedAsTheEmptyValueItSends() {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("a", null);

		String rsi = Codecs.toHexString(Codecs.calculateMD5("a=&rsikey=secret"));
		assertEquals("a=&rsi=" + rsi, ActionRequestSignature.buildSignedQuery(parameters, "secret"));
	}

}
