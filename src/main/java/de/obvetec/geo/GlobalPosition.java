package de.obvetec.geo;

import de.obvetec.util.Strings;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Locale;

/**
 * An immutable WGS84 position in decimal degrees, north and east positive.
 */
public class GlobalPosition implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Mean earth radius in kilometres. */
  private static final double EARTH_RADIUS = 6371.0088;

  /**
   * The text forms of a position, each readable by parseGlobalPosition.
   */
  public static enum Format {
    /** "N52.516389° E13.377778°" */
    DECIMAL,
    /** "52.516389,13.377778", as google.navigation: and geo: URIs take it */
    DECIMAL_GOOGLE,
    /** "33U 389923 5819712" */
    UTM,
    /** "N52°30'59,0 E013°22'40,0" */
    DEGREES_MINUTES_SECONDS
  }

  private final double latitude;
  private final double longitude;

  public GlobalPosition(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  /**
   * Great circle distance in kilometres.
   */
  public double distance(GlobalPosition other) {
    double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(other.latitude);
    double sinDLat = Math.sin((lat2 - lat1) / 2);
    double sinDLon = Math.sin(Math.toRadians(other.longitude - longitude) / 2);
    double h = sinDLat * sinDLat + Math.cos(lat1) * Math.cos(lat2) * sinDLon * sinDLon;
    return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
  }

  /**
   * Initial bearing towards other in degrees from north, clockwise (0 to below 360).
   */
  public double direction(GlobalPosition other) {
    double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(other.latitude);
    double dLon = Math.toRadians(other.longitude - longitude);
    double y = Math.sin(dLon) * Math.cos(lat2);
    double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
    return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
  }

  /**
   * Reads every Format's text: UTM ("32U 691000 5335000"), or latitude and longitude, each as
   * decimal degrees or degrees, minutes and seconds, with ',' or '.' decimals, a hemisphere letter
   * (N, S, E, W) before or after, or a sign, and separated by blanks or ','. Without letters
   * the latitude comes first.
   */
  public static GlobalPosition parseGlobalPosition(String string) throws ParseException {
    if(Strings.isWhite(string)) throw new ParseException("Got no position to parse.", 0);

    string = string.trim();
    if(string.matches("\\d{1,2}\\s*[A-Za-z]\\s[^A-Za-z]*")) {
      try {
        return UTMParser.parse(string).toGlobalPosition();
      } catch(IllegalArgumentException e) {
        throw new ParseException(e.getMessage(), 0);
      }
    }

    int[] pos = { 0 };
    char[] letters = new char[2];
    double[] values = new double[2];
    for(int i=0; i<2; i++) {
      if(i == 1) {
        skipBlanks(string, pos);
        if(pos[0] < string.length() && string.charAt(pos[0]) == ',') pos[0]++;
      }
      letters[i] = readHemisphere(string, pos);
      values[i] = readCoordinate(string, pos);
      if(letters[i] == 0) letters[i] = readHemisphere(string, pos);
    }
    skipBlanks(string, pos);
    if(pos[0] < string.length()) throw new ParseException("Unexpected text after position in '" + string + "'.", pos[0]);

    boolean swapped = letters[0] == 'E' || letters[0] == 'W' || letters[1] == 'N' || letters[1] == 'S';
    int latIndex = swapped ? 1 : 0, lonIndex = 1 - latIndex;
    if(letters[latIndex] == 'E' || letters[latIndex] == 'W' || letters[lonIndex] == 'N' || letters[lonIndex] == 'S') {
      throw new ParseException("Need one latitude and one longitude in '" + string + "'.", 0);
    }
    double lat = (letters[latIndex] == 'S') ? -values[latIndex] : values[latIndex];
    double lon = (letters[lonIndex] == 'W') ? -values[lonIndex] : values[lonIndex];
    if(Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new ParseException("Position out of range in '" + string + "'.", 0);
    return new GlobalPosition(lat, lon);
  }

  /** Reads an optional hemisphere letter and answers it in upper case, or 0. */
  private static char readHemisphere(String string, int[] pos) {
    skipBlanks(string, pos);
    if(pos[0] < string.length()) {
      char c = Character.toUpperCase(string.charAt(pos[0]));
      if(c == 'N' || c == 'S' || c == 'E' || c == 'W') {
        pos[0]++;
        return c;
      }
    }
    return 0;
  }

  /** Reads degrees with optional sign, then optional minutes (') and seconds (") after a '°'. */
  private static double readCoordinate(String string, int[] pos) throws ParseException {
    skipBlanks(string, pos);
    boolean negative = false;
    if(pos[0] < string.length() && (string.charAt(pos[0]) == '-' || string.charAt(pos[0]) == '+')) {
      negative = string.charAt(pos[0]++) == '-';
    }
    double value = readNumber(string, pos);
    if(skipMark(string, pos, "°") && startsWithDigit(string, pos)) {
      double minutes = readNumber(string, pos);
      if(!skipMark(string, pos, "'")) throw new ParseException("Missing ' after minutes in '" + string + "'.", pos[0]);
      double seconds = 0;
      if(startsWithDigit(string, pos)) {
        seconds = readNumber(string, pos);
        if(!skipMark(string, pos, "\"")) skipMark(string, pos, "''");
      }
      if(minutes >= 60 || seconds >= 60) throw new ParseException("Minutes and seconds must be below 60 in '" + string + "'.", pos[0]);
      value += minutes / 60 + seconds / 3600;
    }
    return negative ? -value : value;
  }

  /** Reads digits with at most one '.' or ',' between digits. */
  private static double readNumber(String string, int[] pos) throws ParseException {
    int start = pos[0], i = start, n = string.length();
    while(i < n && Character.isDigit(string.charAt(i))) i++;
    if(i == start) throw new ParseException("Expected a number at position " + start + " in '" + string + "'.", start);
    if(i + 1 < n && (string.charAt(i) == '.' || string.charAt(i) == ',') && Character.isDigit(string.charAt(i + 1))) {
      i++;
      while(i < n && Character.isDigit(string.charAt(i))) i++;
    }
    pos[0] = i;
    return Double.parseDouble(string.substring(start, i).replace(',', '.'));
  }

  private static boolean skipMark(String string, int[] pos, String mark) {
    skipBlanks(string, pos);
    if(!string.startsWith(mark, pos[0])) return false;
    pos[0] += mark.length();
    return true;
  }

  private static boolean startsWithDigit(String string, int[] pos) {
    skipBlanks(string, pos);
    return pos[0] < string.length() && Character.isDigit(string.charAt(pos[0]));
  }

  private static void skipBlanks(String string, int[] pos) {
    while(pos[0] < string.length() && Character.isWhitespace(string.charAt(pos[0]))) pos[0]++;
  }

  /**
   * The DECIMAL form, "N52.516389° E13.377778°".
   */
  @Override
  public String toString() {
    return toString(Format.DECIMAL);
  }

  /**
   * Separates latitude and longitude by ',' for DECIMAL_GOOGLE, else by a blank.
   */
  public String toString(Format format) {
    return toString(format, (format == Format.DECIMAL_GOOGLE) ? "," : " ");
  }

  /**
   * The separator goes between latitude and longitude. The UTM form ignores it, its last blank
   * separates easting and northing.
   */
  public String toString(Format format, String separator) {
    char latLetter = (latitude < 0) ? 'S' : 'N', lonLetter = (longitude < 0) ? 'W' : 'E';
    switch(format) {
      case DECIMAL_GOOGLE:
        return String.format(Locale.ROOT, "%.6f%s%.6f", latitude, separator, longitude);
      case UTM:
        return UTM.fromGlobalPosition(this).toString();
      case DEGREES_MINUTES_SECONDS:
        return latLetter + toDegreesMinutesSeconds(latitude, 2) + separator + lonLetter + toDegreesMinutesSeconds(longitude, 3);
      default:
        return String.format(Locale.ROOT, "%c%.6f°%s%c%.6f°", latLetter, Math.abs(latitude), separator, lonLetter, Math.abs(longitude));
    }
  }

  /** "52°30'59,0" with the seconds rounded to tenths. */
  private static String toDegreesMinutesSeconds(double degrees, int degreeDigits) {
    long tenths = Math.round(Math.abs(degrees) * 36000);
    return String.format(Locale.ROOT, "%0" + degreeDigits + "d°%02d'%02d,%d", tenths / 36000, tenths / 600 % 60, tenths / 10 % 60, tenths % 10);
  }

}
