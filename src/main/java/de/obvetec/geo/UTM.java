package de.obvetec.geo;

/**
 * A WGS84 UTM position: longitude zone (1-60), latitude zone letter (C-X without I and O),
 * easting and northing in metres. The text form is "32U 691000 5335000", as UTMParser reads it.
 */
public class UTM {

  private static final String LATITUDE_ZONE_LETTERS = "CDEFGHJKLMNPQRSTUVWX";

  private static final double A  = 6378137.0;
  private static final double F  = 1 / 298.257223563;
  private static final double K0 = 0.9996;
  private static final double FALSE_EASTING  = 500000.0;
  private static final double FALSE_NORTHING_SOUTH = 10000000.0;

  // Krüger's series in the third flattening n, as given by Karney (2011).
  private static final double N  = F / (2 - F);
  private static final double E  = Math.sqrt(F * (2 - F));
  private static final double RECTIFYING_RADIUS = A / (1 + N) * (1 + N * N / 4 + N * N * N * N / 64);
  private static final double[] ALPHA = {
    N / 2 - 2 * N * N / 3 + 5 * N * N * N / 16,
    13 * N * N / 48 - 3 * N * N * N / 5,
    61 * N * N * N / 240 };
  private static final double[] BETA = {
    N / 2 - 2 * N * N / 3 + 37 * N * N * N / 96,
    N * N / 48 + N * N * N / 15,
    17 * N * N * N / 480 };
  private static final double[] DELTA = {
    2 * N - 2 * N * N / 3 - 2 * N * N * N,
    7 * N * N / 3 - 8 * N * N * N / 5,
    56 * N * N * N / 15 };

  private final int    longitudeZone;
  private final char   latitudeZoneLetter;
  private final double easting;
  private final double northing;

  /**
   * @throws IllegalArgumentException for a zone outside 1-60 or a letter outside the UTM bands
   */
  public UTM(int longitudeZone, char latitudeZoneLetter, double easting, double northing) {
    if(longitudeZone < 1 || longitudeZone > 60) throw new IllegalArgumentException("Invalid longitude zone " + longitudeZone + ".");
    if(LATITUDE_ZONE_LETTERS.indexOf(latitudeZoneLetter) < 0) throw new IllegalArgumentException("Invalid latitude zone letter '" + latitudeZoneLetter + "'.");
    this.longitudeZone = longitudeZone;
    this.latitudeZoneLetter = latitudeZoneLetter;
    this.easting = easting;
    this.northing = northing;
  }

  /**
   * Projects the position into its UTM zone, including the exceptions for Norway and Svalbard.
   * @throws IllegalArgumentException for latitudes outside -80 to 84 (polar regions use UPS)
   */
  public static UTM fromGlobalPosition(GlobalPosition position) {
    double lat = position.getLatitude();
    double lon = position.getLongitude();
    if(lat < -80 || lat > 84) throw new IllegalArgumentException("Latitude " + lat + " is outside the UTM range.");

    char letter = LATITUDE_ZONE_LETTERS.charAt(Math.min((int) Math.floor((lat + 80) / 8), 19));
    int zone = (int) Math.floor((lon + 180) / 6) % 60 + 1;
    if(letter == 'V' && zone == 31 && lon >= 3) zone = 32;
    if(letter == 'X' && zone >= 32 && zone <= 37) zone = (lon < 9) ? 31 : (lon < 21) ? 33 : (lon < 33) ? 35 : 37;

    double phi = Math.toRadians(lat);
    double dLambda = Math.toRadians(lon - centralMeridian(zone));
    double t = Math.sinh(atanh(Math.sin(phi)) - E * atanh(E * Math.sin(phi)));
    double xi = Math.atan2(t, Math.cos(dLambda));
    double eta = atanh(Math.sin(dLambda) / Math.sqrt(1 + t * t));
    double x = eta, y = xi;
    for(int j=1; j<=3; j++) {
      x += ALPHA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
      y += ALPHA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
    }
    double northing = K0 * RECTIFYING_RADIUS * y;
    if(lat < 0) northing += FALSE_NORTHING_SOUTH;
    return new UTM(zone, letter, FALSE_EASTING + K0 * RECTIFYING_RADIUS * x, northing);
  }

  /**
   * Letters from N on lie in the northern hemisphere.
   */
  public GlobalPosition toGlobalPosition() {
    double y = northing;
    if(latitudeZoneLetter < 'N') y -= FALSE_NORTHING_SOUTH;
    double xi = y / (K0 * RECTIFYING_RADIUS);
    double eta = (easting - FALSE_EASTING) / (K0 * RECTIFYING_RADIUS);
    double xi1 = xi, eta1 = eta;
    for(int j=1; j<=3; j++) {
      xi1  -= BETA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
      eta1 -= BETA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
    }
    double chi = Math.asin(Math.sin(xi1) / Math.cosh(eta1));
    double phi = chi;
    for(int j=1; j<=3; j++) {
      phi += DELTA[j - 1] * Math.sin(2 * j * chi);
    }
    double lon = centralMeridian(longitudeZone) + Math.toDegrees(Math.atan2(Math.sinh(eta1), Math.cos(xi1)));
    return new GlobalPosition(Math.toDegrees(phi), lon);
  }

  private static double centralMeridian(int zone) {
    return zone * 6 - 183;
  }

  private static double atanh(double x) {
    return 0.5 * Math.log((1 + x) / (1 - x));
  }

  /**
   * Easting and northing in whole metres, e.g. "32U 691000 5335000".
   */
  @Override
  public String toString() {
    return longitudeZone + "" + latitudeZoneLetter + " " + Math.round(easting) + " " + Math.round(northing);
  }

}
