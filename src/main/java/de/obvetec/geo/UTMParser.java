/*
 * Parses a UTM position written as zone number, latitude band letter, easting and northing, for
 * example "32U 456789 5432100", into a UTM value. parse reads the text from left to right: it
 * finds the first letter with getNextLetterIndex and reads the digits before it as the zone. It
 * then requires that the rest holds no letter and reads the two metre values from it; any
 * malformed part ends in a ParseException.
 */
package de.obvetec.geo;

import de.obvetec.util.Pair;
import de.obvetec.util.Strings;

import java.text.ParseException;

public class UTMParser {

  public static UTM parse(String string) throws ParseException {
    if(Strings.isWhite(string)) throw new ParseException("Got no value to parse.", 0);
    
    string = string.trim();
    int letterPos = getNextLetterIndex(string, 0);
    if(letterPos < 0) throw new ParseException("Found no latitude zone letter in '" + string + "'", 0);

    char   latZoneLetter = Character.toUpperCase(string.charAt(letterPos));
    int    longZone;
    try {
      longZone = Integer.parseInt(string.substring(0, letterPos).trim());
    } catch(NumberFormatException e) {
      throw new ParseException("Invalid value for longitude zone '" + string.substring(0, letterPos) + "'.", 0);
    }

    // Everything after the zone letter must be free of letters, so "32U MV 123 456" fails with
    // letterPos 0 and the MGRS hint, and "1E5" is rejected too. The error offset counts within
    // this trimmed remainder, not within the original text.
    string = string.substring(letterPos + 1).trim();
    letterPos = getNextLetterIndex(string, 0);
    if(letterPos > -1) {
      String msg = "Invalid letter after latitude zone (" + string + ").";
      if(letterPos == 0) msg += " MGRS format with square identifier not supported.";
      throw new ParseException(msg, letterPos);
    }
    
    Pair.Str meters = Strings.splitAtFirst(string, ' ', '\t');
    if(Strings.isWhite(meters.second)) throw new ParseException("Missing second value in UTM position.", 0);
    
    double easting, northing;
    try {
      // Commas become dots, so "456789,5" parses as 456789.5.
      easting  = Double.parseDouble(meters.first.trim().replace(',', '.'));
    } catch(NumberFormatException e) {
      throw new ParseException("Invalid value for easting value '" + meters.first + "'.", 0);
    }
    try {
      northing = Double.parseDouble(meters.second.trim().replace(',', '.'));
    } catch(NumberFormatException e) {
      throw new ParseException("Invalid value for northing value '" + meters.second + "'.", 0);
    }
    
    return new UTM(longZone, latZoneLetter, easting, northing);
  }
  
  private static int getNextLetterIndex(String string, int from) {
    int i=from;
    for(int n=string.length(); i<n; i++) {
      if(Character.isLetter(string.charAt(i))) return i;
    }
    return -1;
  }
 
}
