/*
 * Runs three toolkit jobs in turn and prints each result: adding a parsed duration to a start time
 * on the "de" business calendar, the great circle distance in kilometres between two positions,
 * and filling a placeholder in a template through an overridden replacement hook.
 */
import de.obvetec.calendar.BusinessCalendar;
import de.obvetec.calendar.DurationParser;
import de.obvetec.geo.GlobalPosition;
import de.obvetec.parse.EnclosedTextReplacer;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A few toolkit jobs: business time on the shipped calendar, a distance, a placeholder replaced.
 */
public class ToolkitExample {

	public static void main(String[] args) throws Exception {
		BusinessCalendar calendar = BusinessCalendar.getInstance("de");
		// GregorianCalendar counts months from 0, so the Calendar.MARCH constant is used rather
		// than 3.
		Calendar start = new GregorianCalendar(2024, Calendar.MARCH, 28, 16, 0);
		System.out.println("Thu 2024-03-28 16:00 + 1d 2h on " + calendar.getName() + ": "
				+ calendar.add(start, DurationParser.parse("1d 2h")).getTime());

		// Degrees, minutes and seconds: 52 + 30/60 + 59/3600 ≈ 52.5164 north and 13 + 22/60 +
		// 40/3600 ≈ 13.3778 east.
		GlobalPosition berlin = GlobalPosition.parseGlobalPosition("N52\u00b030'59 E13\u00b022'40");
		GlobalPosition munich = new GlobalPosition(48.137, 11.575);
		System.out.printf("Berlin - Munich: %.1f km%n", berlin.distance(munich));

		EnclosedTextReplacer replacer = new EnclosedTextReplacer("Hello {name}!") {
			@Override
			protected String replaceEnclosedText(String text, String typeID) {
				return "name".equals(text) ? "World" : null;
			}
		};
		// The enclosure is registered before replace() runs.
		replacer.getScanner().addEnclosure("{", "}", "placeholder");
		System.out.println(replacer.replace());
	}
}
