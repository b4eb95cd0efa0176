/*
 * Checks conversion between UTM text and latitude and longitude, rejection of UTM with a square
 * identifier, distance and direction between two positions, and that every Format's output parses
 * back. The format test sets the German default locale and restores the old one in finally.
 */
package de.obvetec.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.util.Locale;

import org.junit.Test;

public class GlobalPositionTest {

  @Test
  public void utmTextConvertsToPositionAndBack() throws ParseException {
    // The comma in 691000,5 is read as the decimal separator. Zone 32U must land between 47.5 and
    // 49 degrees north and between 11 and 12 east.
    GlobalPosition position = UTMParser.parse("32U 691000,5 5335000").toGlobalPosition();
    assertTrue(position.getLatitude() > 47.5 && position.getLatitude() < 49);
    assertTrue(position.getLongitude() > 11 && position.getLongitude() < 12);

    // The round trip keeps the zone text and allows an error of 1 in easting and northing.
    String[] back = UTM.fromGlobalPosition(position).toString().split(" ");
    assertEquals("32U", back[0]);
    assertEquals(691000.5, Double.parseDouble(back[1]), 1);
    assertEquals(5335000, Double.parseDouble(back[2]), 1);
  }

  @Test(expected = ParseException.class)
  public void utmWithSquareIdentifierIsRejected() throws ParseException {
    UTMParser.parse("32UN 1 2");
  }

  @Test
  public void distanceAndDirectionOfPreferencesPositions() throws ParseException {
    GlobalPosition test = GlobalPosition.parseGlobalPosition("N52°33'04,1 E013°07'36,7");
    GlobalPosition standard = GlobalPosition.parseGlobalPosition("N52°30'59 E13°22'40");
    assertEquals(17.4, standard.distance(test), 0.1);
    // A direction of about 283 degrees points west of north-west from the standard position to the
    // test position.
    assertEquals(283, standard.direction(test), 1);
  }

  @Test
  public void everyFormatParsesBack() throws ParseException {
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      GlobalPosition position = GlobalPosition.parseGlobalPosition("N52°30'59 E13°22'40");
      // 30'59" is 30/60 + 59/3600 = 0.516389 of a degree. The output uses a dot and a comma even
      // under the German locale.
      assertEquals("52.516389,13.377778", position.toString(GlobalPosition.Format.DECIMAL_GOOGLE));
      assertFalse(position.toString().contains("/"));
      // The second position is south and west, so negative values are round-tripped too; every
      // format must parse back within 1e-4 degrees.
      for (GlobalPosition p : new GlobalPosition[] { position, new GlobalPosition(-33.86882, -70.5) }) {
        for (GlobalPosition.Format format : GlobalPosition.Format.values()) {
          GlobalPosition parsed = GlobalPosition.parseGlobalPosition(p.toString(format));
          assertEquals(format.name(), p.getLatitude(), parsed.getLatitude(), 1e-4);
          assertEquals(format.name(), p.getLongitude(), parsed.getLongitude(), 1e-4);
        }
      }
    } finally {
      Locale.setDefault(locale);
    }
  }
}
