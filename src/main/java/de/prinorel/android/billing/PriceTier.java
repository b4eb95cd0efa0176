/*
 * Maps an Android Market price tier number and a locale to a price, either as a string or as a
 * float, in that locale's currency. getTiers picks one of five table and currency pairs from the
 * locale's country code. getPrice and getPriceAsFloat then both index the chosen table directly
 * with the tier number. All tables and pairs are static and built once when the class loads.
 */
package de.prinorel.android.billing;

import de.obvetec.util.Pair;

import java.util.Currency;
import java.util.Locale;

/**
 * Mapping scheme for Android Market billing tiers to 
 * local currencies.
 */
public class PriceTier {

	/*
	 * default (pattern) $0.99 - $999.99
	 * uk-en £0.59 - £599.99
	 * europe € 0.79 - € 799.99
	 * japan ¥ 115 - ¥ 115000
	 * australia $ 1.19 - $ 1199.99
	 * canada $0.99 - $999.99
	 */
	private final static String[] tiers_usd = new String[] {
		null, "0.99", "1.99", "2.99", "3.99", "4.99", "5.99", "6.99", "7.99", "8.99", "9.99", 
	"10.99", "11.99", "12.99", "13.99", "14.99", "15.99", "16.99", "17.99", "18.99", "19.99", 
	"20.99", "21.99", "22.99", "23.99", "24.99", "25.99", "26.99", "27.99", "28.99", "29.99", 
	"30.99", "31.99", "32.99", "33.99", "34.99", "35.99", "36.99", "37.99", "38.99", "39.99", 
	"40.99", "41.99", "42.99", "43.99", "44.99", "45.99", "46.99", "47.99", "48.99", "49.99",
	"54.99", "59.99", "64.99", "69.99", "74.99", "79.99", "84.99", "89.99", "94.99", "99.99",
	"109.99", "119.99", "129.99", "139.99", "149.99", "159.99", "169.99", "179.99", "189.99", "199.99", 
	"209.99", "219.99", "229.99", "239.99", "249.99", "299.99", "349.99", "399.99", "449.99", "499.99",
	"599.99", "699.99", "799.99", "899.99", "999.99"
	};
	/**
	 * Euro prices, used for every country that getTiers does not match. Index 0 is null so that
	 * the array index equals the tier number: tier 1 is 0.79 and tier 3 is 2.39.
	 */
	private final static String[] tiers_eur = new String[] {
		null, "0.79", "1.59", "2.39", "2.99", "3.99", "4.99", "5.49", "5.99", "6.99", "7.99", 
	"8.99", "9.99", "10.49", "10.99", "11.99", "12.99", "13.99", "14.49", "14.99", "15.99", 
	"16.99", "17.99", "18.49", "18.99", "19.99", "20.99", "21.49", "21.99", "22.99", "23.99", 
	"24.99", "25.49", "25.99", "26.99", "27.99", "28.99", "29.49", "29.99", "30.99", "31.99", 
	"32.99", "33.49", "33.99", "34.99", "35.99", "36.99", "37.49", "37.99", "38.99", "39.99", 
	"42.99", "44.99", "49.99",	"54.99", "59.99", "62.99", "64.99", "69.99", "74.99", "79.99", 
	"84.99", "89.99", "94.99", "99.99", "109.99", "119.99", "124.99", "129.99", "139.99", "149.99",
	"159.99", "169.99", "179.99", "189.99", "199.99", "239.99", "279.99", "319.99", "359.99", "399.99", 
	"479.99", "559.99", "639.99", "719.99", "799.99"
	};
	/**
	 * Pound prices for the country code GB, indexed by tier in the same way, so tier 1 is 0.59.
	 */
	private final static String[] tiers_uk = new String[] {
		null, "0.59", "1.19", "1.79", "2.39", "2.99", "3.49", "3.99", "4.99", "5.49", "5.99", 
	"6.49", "6.99", "7.49", "7.99", "8.99", "9.49", "9.99", "10.99", "11.49", "11.99",
	"12.49", "12.99", "13.99", "14.49", "14.99", "15.49", "15.99", "16.99", "17.49", "17.99", 
	"18.49", "18.99", "19.99", "20.49", "20.99", "21.49", "21.99", "22.99", "23.49", "23.99", 
	"24.49", "24.99", "25.99", "26.49", "26.99", "27.49", "27.99", "28.99", "29.49", "29.99", 
	"32.99", "34.99", "37.99", "39.99", "42.99", "44.99", "49.99", "52.99", "54.99", "59.99", 
	"64.99", "69.99", "74.99", "79.99", "84.99", "89.99", "94.99", "99.99", "109.99", "114.99", 
	"119.99", "124.99", "129.99", "139.99", "149.99", "179.99", "199.99", "239.99", "279.99",  
"299.99", "349.99", "399.99", "449.99", "499.99", "599.99"
	};
	/**
	 * Yen prices have no decimal part, which Float.parseFloat still reads: tier 2 gives 230.0.
	 */
	private final static String[] tiers_yen = new String[] {
		null, "115", "230", "350", "450", "600", "700", "800", "900", "1000", "1200",
	"1300", "1400", "1500", "1600", "1700", "1800", "2000", "2100", "2200", "2300",
	"2400", "2500", "2600", "2800", "2900", "3000", "3100", "3200", "3300", "3500", "3600",
	"3700", "3800", "3900", "4000", "4100", "4300", "4400", "4500", "4600", "4700", "4800",
	"4900", "5000", "5200", "5300", "5400", "5500", "5600", "5800", "6000", "7000", "7500",
	"8000", "8500", "9000", "10000", "10500", "11000", "11500", "13000", "14000", "15000", "16000", "18000",
	"19000", "20000", "21000", "22000", "23000", "24000", "25000", "26000", "27000", "29000", "35000", 
"40000", "45000", "50000", "58000", "70000", "80000", "90000", "100000", "115000" 	
	};
	/**
	 * Australian dollar prices, chosen only for the country code AU.
	 */
	private final static String[] tiers_aud = new String[] {
		null, "1.19", "2.49", "3.99", "4.99", "5.99", "7.99", "8.99", "9.99", "11.99", "12.99", 
	"13.99", "14.99", "15.99", "16.99", "17.99", "18.99", "19.99", "21.99", "22.99", "23.99", 
	"24.99", "26.99", "27.99", "28.99", "29.99", "31.99", "32.99", "33.99", "34.99", "36.99", 
	"37.99", "38.99", "39.99", "41.99", "42.99", "43.99", "44.99", "45.99", "46.99", "47.99", 
	"48.99", "49.99", "51.99", "52.99", "53.99", "54.99", "56.99", "57.99", "58.99", "59.99", 
	"69.99", "74.99", "79.99", "89.99", "94.99", "99.99", "104.99", "109.99", "114.99", "119.99", 
	"139.99", "149.99", "159.99", "169.99", "189.99", "199.99", "219.99", "229.99", "239.99", "249.99", 
	"259.99", "269.99", "279.99", "289.99", "299.99", "349.99", "399.99", "449.99", "499.99", "599.99", 
"699.99", "799.99", "899.99", "999.99", "1199.99"
	};
	
	/**
	 * Each pair binds a tier table to the ISO 4217 currency whose symbol getPrice appends. The USD
	 * pair also serves Canada, so Canadian prices carry the USD currency.
	 */
	private final static Pair<String[], Currency> pair_usd = new Pair<String[], Currency>(tiers_usd, Currency.getInstance("USD"));
	private final static Pair<String[], Currency> pair_eur = new Pair<String[], Currency>(tiers_eur, Currency.getInstance("EUR"));
	private final static Pair<String[], Currency> pair_uk = new Pair<String[], Currency>(tiers_uk, Currency.getInstance("GBP"));
	private final static Pair<String[], Currency> pair_yen = new Pair<String[], Currency>(tiers_yen, Currency.getInstance("JPY"));
	private final static Pair<String[], Currency> pair_aud = new Pair<String[], Currency>(tiers_aud, Currency.getInstance("AUD"));
	
	/**
	 * Returns the current price tier composed in just one string (e.g. 0.99$)
	 */
	public static String getPrice(int priceTier, Locale locale) {
		
		// Only the locale's country counts and its language is ignored, so any locale with country
		// US gives the USD table.
		Pair<String[], Currency> pair = getTiers(locale);
		String[] tiers = pair.getFirst();
		
		// A tier past the end of the table gives null instead of an exception. Otherwise the price
		// string comes first and the symbol second: tier 1 for Locale.US gives "0.99" followed by
		// the symbol from Currency.getSymbol(), which depends on the default locale.
		return (priceTier >= tiers.length ? null: tiers[priceTier] + pair.getSecond().getSymbol()); 
		
	}
	
	/**
	 * Returns the current price as float for calculation activity (e.g. 0.99)
	 */
	public static float getPriceAsFloat(int priceTier, Locale locale) {
		
		Pair<String[], Currency> pair = getTiers(locale);
		String[] tiers = pair.getFirst();
		
		// Parses the same table string. Tier 3 for Locale.GERMANY falls through to EUR and returns
		// 2.39f, and a tier past the end of the table returns 0.
		return (priceTier >= tiers.length ? 0: Float.parseFloat(tiers[priceTier])); 
	}
	
	private static Pair<String[], Currency> getTiers(Locale locale) {
		// A locale without a country gives an empty string, which matches none of the checks and
		// so lands on EUR.
		String country = locale.getCountry();
		
		// Locale.US and Locale.CANADA give the codes US and CA, and both share the USD table.
		if(country.equals(Locale.US.getCountry()) || country.equals(Locale.CANADA.getCountry())) return pair_usd;
		if(country.equals(Locale.UK.getCountry())) return pair_uk;
		if(country.equals(Locale.JAPAN.getCountry())) return pair_yen;
		// AU is compared as a literal because Locale has no constant for Australia.
		if(country.equals("AU")) return pair_aud;
		// any other country defaults to EUR
		return pair_eur;
	}
	
}
