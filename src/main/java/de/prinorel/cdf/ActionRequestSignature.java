/*
 * Turns a parameter map into a URL query that carries an MD5 signature as the parameter rsi.
 * encodeParameters hashes the raw values sorted by key, followed by rsikey and the signature key.
 * buildSignedQuery writes the URL-encoded values in the map's own order and then appends the
 * signature. For {b=2, a=1} and key K, the hashed text is a=1&b=2&rsikey=K.
 */
package de.prinorel.cdf;

import de.obvetec.util.Codecs;
import de.obvetec.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Helper class to create signatures for action requests.
 */
public class ActionRequestSignature {

	/**
	 * This name is used only inside the hashed text and never appears in the built query.
	 */
	static final String PARAM_RSI_KEY = "rsikey";
	
	public static final String PARAM_RSI = "rsi";
	
	/**
	 * Builds a URL query from the given parameters and appends an MD5 signature,
	 * computed over the sorted parameters and the signature key, as PARAM_RSI.
	 * 
	 * @param parameters
	 * @param signatureKey key that is hashed together with the parameters
	 * @return
	 */
	public static String buildSignedQuery(Map<String, String> parameters, String signatureKey) {
		
			// The signature covers the unencoded values, so it matches the values after URL
			// decoding, not the encoded query text.
			String signature = encodeParameters(parameters, signatureKey);
			
			StringBuilder query = new StringBuilder();
        	for (Map.Entry<String, String> parameter : parameters.entrySet()) {
        		String value = Strings.emptyIfNull(parameter.getValue());
        		value = ActionRequestSignature.urlEncode(value);
        		
        		query.append(parameter.getKey()).append('=').append(value);
        		// Every parameter ends with '&', which lets rsi follow without a separator check;
        		// an empty map yields only rsi=....
        		query.append('&');
        	}

        	query.append(ActionRequestSignature.PARAM_RSI).append('=').append(ActionRequestSignature.urlEncode(signature));
			
        	return query.toString();
        	
	}
	
	private static String urlEncode(String value) {
		try {
			// If the JVM rejects the charset name in Strings.ENCODING_SYSTEM_DEFAULT, UTF-8 is
			// tried instead. Java requires UTF-8 support, so the RuntimeException is not expected
			// to be thrown.
			return URLEncoder.encode(value, Strings.ENCODING_SYSTEM_DEFAULT);
		} 
		catch (UnsupportedEncodingException e) {
			try {
				return URLEncoder.encode(value, "UTF-8");
			} 
			catch (UnsupportedEncodingException e1) {
				throw new RuntimeException(e1);
			}
		}
	}
	
	static String encodeParameters(Map<String, String> parameters, String signatureKey) {
		SortedMap<String, String> sortedParameters;
		// A SortedMap keeps its own comparator's order. Any other map is copied into a TreeMap
		// sorted by String.compareTo, where uppercase keys sort before lowercase ones.
		if(parameters instanceof SortedMap) {
			sortedParameters = (SortedMap<String, String>)parameters;
		}
		else {
			sortedParameters = new TreeMap<String, String>(parameters);
		}
        StringBuilder query = new StringBuilder();
        for(Map.Entry<String, String> sortedParameter : sortedParameters.entrySet()) {
            query.append(sortedParameter.getKey()).append('=').append(Strings.emptyIfNull(sortedParameter.getValue())).append('&');
        }
        // The signature key is appended after the final '&', so it always comes last in the hashed
        // text.
        query.append(PARAM_RSI_KEY).append('=').append(signatureKey);

        byte[] md5 = Codecs.calculateMD5(query.toString());
        // buildSignedQuery sends this hex form of the digest as rsi.
        return Codecs.toHexString(md5);    
    }
 
}
