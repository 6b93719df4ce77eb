/*
 * Maps a country name to the names of its administrative levels 3 through 11, used to describe
 * regions by their admin_level tag. The constructor fills one nine-slot array per country, with
 * slot 0 holding level 3 and slot 8 holding level 11, and getLevels returns that array for a realm
 * name. Each non-null slot is one of the constants below, which the localizer turns into a bundle
 * key by prefixing "place_". A null slot means that level gets no description.
 */
package org.fenrenex.trailblazer.locale;

import java.util.HashMap;
import java.util.Map;

/**
 * Package-private; TrailblazerLocalizer builds it once as a static field, and the map is only
 * written by the constructor.
 */
class AdminLevels {
	/**
	 * Each constant is the suffix of a bundle key, so OBLAST becomes place_oblast. The regions
	 * bundle therefore needs an entry for every constant used in the table, or
	 * ResourceBundle.getString throws MissingResourceException.
	 */
	public static final String OBLAST = "oblast";

	public static final String SOVIET = "soviet";

	public static final String TOWN = "town";

	public static final String COMMUNE = "commune";

	public static final String STATE = "state";

	public static final String MUNICIPALITY = "municipality";

	public static final String PROVINCE = "province";

	public static final String ARRONDISSEMENT = "arrondissement";

	public static final String DIVISION = "division";

	public static final String SUBDISTRICT = "subdistrict";

	public static final String COUNTY = "county";

	public static final String REGION = "region";

	public static final String SECTION = "section";

	public static final String SUBURB = "suburb";

	public static final String HAMLET = "hamlet";

	public static final String DEPARTMENT = "department";

	public static final String VILLAGE = "village";

	public static final String CANTON = "canton";

	public static final String LOCALITY = "locality";

	public static final String GOVERNORATE = "governorate";

	public static final String PARISH = "parish";

	public static final String BOROUGH = "borough";

	public static final String DISTRICT = "district";

	public static final String CITY = "city";

	public static final String NEIGHBOURHOOD = "neighbourhood";

	public static final String TERRITORY = "territory";

	public static final String SETTLEMENT = "settlement";

	/**
	 * Keyed by lowercase names with hyphens between words, matched exactly and case-sensitively
	 * against a region's realm. The arrays are returned as they are, so a caller that writes into
	 * one changes it for every later lookup.
	 */
	private Map<String, String[]> levelsPerCountry = new HashMap<>();

	/**
	 * Every call below passes nine levels in the order 3 to 11; a country name used twice would
	 * keep only its last call.
	 */
	public AdminLevels() {
		// afghanistan: admin_level 4 is a province and 6 a district, and every other level maps to
		// null and yields no description.
		country("afghanistan", null, PROVINCE, null, DISTRICT, null, null, null, null, null);
		country("albania", null, REGION, null, COUNTY, DISTRICT, MUNICIPALITY, SUBDISTRICT, null, null);
		country("algeria", null, DEPARTMENT, null, DISTRICT, null, COMMUNE, null, null, null);
		country("andorra", null, null, null, null, COMMUNE, MUNICIPALITY, null, null, null);
		country("antigua-and-barbuda", null, PARISH, null, null, null, null, null, null, null);
		country("argentina", null, PROVINCE, DEPARTMENT, DISTRICT, MUNICIPALITY, CITY, NEIGHBOURHOOD, null, null);
		country("aruba", null, null, null, null, null, DISTRICT, null, null, null);
		country("australia", null, STATE, null, null, REGION, null, SUBURB, LOCALITY, null);
		country("austria", null, STATE, null, DISTRICT, null, MUNICIPALITY, CITY, SUBURB, null);
		country("azerbaijan", null, STATE, REGION, null, null, MUNICIPALITY, null, null, null);
		country("bahamas", null, null, null, REGION, null, DISTRICT, null, null, null);
		country("bahrein", null, GOVERNORATE, null, MUNICIPALITY, null, null, NEIGHBOURHOOD, null, null);
		// bangladesh names level 3, so its admin_level 3 resolves to slot 0, DIVISION, giving the
		// key place_division.
		country("bangladesh", DIVISION, null, DISTRICT, SUBDISTRICT, CITY, MUNICIPALITY, null, null, null);
		country("barbados", null, null, null, PARISH, null, null, VILLAGE, NEIGHBOURHOOD, null);
		country("belarus", null, OBLAST, null, REGION, null, SOVIET, SUBURB, MUNICIPALITY, null);
		country("belgium", null, REGION, null, PROVINCE, null, ARRONDISSEMENT, MUNICIPALITY, SECTION, null);
		country("belize", null, DISTRICT, null, null, null, CITY, null, null, null);
		country("benin", null, DEPARTMENT, null, COMMUNE, null, null, null, null, null);
		// bhutan has a row, but all nine slots are null. Any level from 3 to 11 therefore returns
		// an empty description, without the missing-country warning that an unlisted country gets.
		country("bhutan", null, null, null, null, null, null, null, null, null);
		// bolivia names levels 9, 10 and 11 all NEIGHBOURHOOD, so all three produce the same text.
		country("bolivia", null, DEPARTMENT, REGION, PROVINCE, null, MUNICIPALITY, NEIGHBOURHOOD, NEIGHBOURHOOD,
				NEIGHBOURHOOD);
		country("bosnia-herzegovina", null, DISTRICT, CANTON, CITY, MUNICIPALITY, VILLAGE, LOCALITY, null, null);
		// brazil: level 3 region, 4 state, 8 municipality, 9 district and 10 suburb; levels 5 to 7
		// stay blank.
		country("brazil", REGION, STATE, null, null, null, MUNICIPALITY, DISTRICT, SUBURB, null);
		country("brunei", null, null, null, DISTRICT, CITY, SUBDISTRICT, TOWN, VILLAGE, null);
		country("bulgaria", null, null, null, REGION, MUNICIPALITY, CITY, DISTRICT, NEIGHBOURHOOD, null);
		country("burkina-faso", null, REGION, PROVINCE, DEPARTMENT, ARRONDISSEMENT, TOWN, SECTION, null, null);
		country("burundi", null, PROVINCE, null, COMMUNE, null, null, null, null, null);
		// canada: level 4 province, 6 municipality and 10 neighbourhood, so a level 8 region there
		// gets no description.
		country("canada", null, PROVINCE, null, MUNICIPALITY, null, null, null, NEIGHBOURHOOD, null);
		country("cameroon", null, REGION, null, DEPARTMENT, ARRONDISSEMENT, COMMUNE, null, null, null);
		country("central-african-republic", null, null, null, null, COMMUNE, ARRONDISSEMENT, null, null, null);
		country("chad", null, REGION, null, DEPARTMENT, null, CANTON, VILLAGE, null, null);
		country("colombia", REGION, DEPARTMENT, PROVINCE, MUNICIPALITY, null, LOCALITY, BOROUGH, null, null);
		country("costa-rica", null, PROVINCE, null, CANTON, null, DISTRICT, null, BOROUGH, null);
		country("chile", null, REGION, null, PROVINCE, null, COMMUNE, null, null, null);
		country("croatia", null, null, null, COUNTY, MUNICIPALITY, SETTLEMENT, SUBURB, NEIGHBOURHOOD, null);
		country("china", null, PROVINCE, DEPARTMENT, COUNTY, null, TOWN, null, VILLAGE, null);
		country("cuba", null, PROVINCE, null, MUNICIPALITY, null, CITY, null, BOROUGH, null);
		country("cyprus", null, null, null, DISTRICT, null, MUNICIPALITY, null, null, null);
		country("czechia", null, null, null, REGION, DISTRICT, TOWN, null, null, null);
		// congo-democratic-republic uses PROVINCE for both levels 4 and 5 and leaves level 8
		// unnamed.
		country("congo-democratic-republic", null, PROVINCE, PROVINCE, CITY, SECTION, null, VILLAGE, NEIGHBOURHOOD,
				null);
		country("denmark", null, REGION, null, null, MUNICIPALITY, null, null, PARISH, null);
		country("dominican-republic", null, PROVINCE, null, MUNICIPALITY, null, DISTRICT, null, null, null);
		country("ecuador", null, PROVINCE, null, CANTON, CITY, PARISH, BOROUGH, null, null);
		// egypt names only level 3, GOVERNORATE, so a region tagged admin_level 4 or deeper there
		// gets an empty description.
		country("egypt", GOVERNORATE, null, null, null, null, null, null, null, null);
		country("el-salvador", null, DEPARTMENT, DISTRICT, MUNICIPALITY, CANTON, BOROUGH, null, null, null);
		country("equatorial-guinea", REGION, PROVINCE, null, DISTRICT, null, null, null, null, null);
		country("estonia", null, null, null, COUNTY, MUNICIPALITY, DISTRICT, SETTLEMENT, null, null);
		country("ethiopia", null, null, null, null, null, null, null, VILLAGE, null);
		country("finland", null, PROVINCE, null, REGION, null, MUNICIPALITY, VILLAGE, SUBURB, null);
		// france, traced: admin_level 6 gives slot 3, DEPARTMENT; 7 gives ARRONDISSEMENT; 8 gives
		// COMMUNE. Level 5 and levels 9 to 11 give no description.
		country("france", null, REGION, null, DEPARTMENT, ARRONDISSEMENT, COMMUNE, null, null, null);
		country("french-polynesia", null, null, null, null, null, COMMUNE, DISTRICT, VILLAGE, null);
		country("gabon", null, PROVINCE, null, DEPARTMENT, null, null, null, null, null);
		country("gambia", null, REGION, null, DISTRICT, null, null, null, null, null);
		country("georgia", null, REGION, null, DISTRICT, null, null, null, null, null);
		country("germany", null, STATE, null, COUNTY, null, MUNICIPALITY, PARISH, null, null);
		country("ghana", null, REGION, null, DISTRICT, null, null, null, null, null);
		country("guinea", null, REGION, null, null, null, COMMUNE, VILLAGE, NEIGHBOURHOOD, null);
		// greece maps both levels 7 and 8 to MUNICIPALITY, so the two render alike.
		country("greece", null, null, REGION, null, MUNICIPALITY, MUNICIPALITY, COMMUNE, null, null);
		country("guatemala", null, DEPARTMENT, null, MUNICIPALITY, null, CITY, null, null, null);
		country("haiti", null, DEPARTMENT, DISTRICT, null, null, COMMUNE, null, SUBURB, null);
		country("honduras", null, DEPARTMENT, null, MUNICIPALITY, null, REGION, CITY, NEIGHBOURHOOD, null);
		// hungary likewise uses DISTRICT for both levels 8 and 9.
		country("hungary", null, null, REGION, COUNTY, null, DISTRICT, DISTRICT, null, null);
		country("iceland", null, null, REGION, MUNICIPALITY, null, null, null, SUBURB, null);
		// india names levels 3, 4, 5, 8 and 10, as DIVISION, STATE, DISTRICT, MUNICIPALITY and
		// VILLAGE.
		country("india", DIVISION, STATE, DISTRICT, null, null, MUNICIPALITY, null, VILLAGE, null);
		country("indonesia", null, PROVINCE, CITY, SUBDISTRICT, VILLAGE, HAMLET, COMMUNE, NEIGHBOURHOOD, null);
		country("iraq", null, GOVERNORATE, null, DISTRICT, SUBDISTRICT, BOROUGH, NEIGHBOURHOOD, null, null);
		country("iran", null, PROVINCE, null, COUNTY, DISTRICT, CITY, VILLAGE, NEIGHBOURHOOD, null);
		country("ireland", null, null, PROVINCE, COUNTY, CITY, BOROUGH, null, null, null);
		country("isle-of-man", null, null, null, null, null, TOWN, null, null, null);
		country("israel", null, DISTRICT, SUBDISTRICT, REGION, null, CITY, BOROUGH, NEIGHBOURHOOD, null);
		country("italy", null, REGION, null, PROVINCE, null, MUNICIPALITY, null, DISTRICT, null);
		country("ivory-coast", null, DISTRICT, REGION, DEPARTMENT, COUNTY, COMMUNE, VILLAGE, NEIGHBOURHOOD, null);
		// japan starts at level 6 with COUNTY and uses NEIGHBOURHOOD for both levels 9 and 10.
		country("japan", null, null, null, COUNTY, MUNICIPALITY, SUBURB, NEIGHBOURHOOD, NEIGHBOURHOOD, null);
		country("jordan", null, GOVERNORATE, null, DISTRICT, SUBDISTRICT, null, null, null, null);
		country("kosovo", null, null, null, MUNICIPALITY, null, VILLAGE, null, null, null);
		country("laos", null, PROVINCE, null, DISTRICT, VILLAGE, null, null, null, null);
		country("latvia", null, null, null, null, TOWN, PARISH, VILLAGE, SUBURB, null);
		country("lebanon", GOVERNORATE, null, null, MUNICIPALITY, null, null, null, null, null);
		country("lesotho", null, DISTRICT, null, null, null, COMMUNE, null, null, null);
		country("liberia", null, COUNTY, null, DISTRICT, null, null, null, null, null);
		country("libya", null, DISTRICT, null, null, null, null, null, null, null);
		country("lithuania", null, COUNTY, MUNICIPALITY, null, null, CITY, null, SUBURB, null);
		country("luxembourg", null, DISTRICT, CANTON, COMMUNE, null, CITY, SUBURB, null, null);
		country("macedonia", null, null, null, null, MUNICIPALITY, CITY, SUBURB, NEIGHBOURHOOD, null);
		country("madagascar", PROVINCE, REGION, null, DISTRICT, null, COMMUNE, null, NEIGHBOURHOOD, null);
		country("malaysia", null, STATE, DIVISION, DISTRICT, SUBDISTRICT, COUNTY, null, null, null);
		country("malawi", REGION, DISTRICT, null, null, null, null, null, VILLAGE, null);
		country("mali", null, REGION, null, SECTION, null, COMMUNE, null, null, null);
		country("mauritania", null, REGION, null, DEPARTMENT, null, ARRONDISSEMENT, COMMUNE, null, null);
		country("mexico", null, STATE, null, MUNICIPALITY, null, CITY, DISTRICT, NEIGHBOURHOOD, null);
		country("moldova", null, null, null, REGION, SECTION, CITY, VILLAGE, SUBURB, null);
		country("morocco", null, REGION, PROVINCE, DISTRICT, null, MUNICIPALITY, ARRONDISSEMENT, null, null);
		country("mozambique", REGION, PROVINCE, DISTRICT, null, null, NEIGHBOURHOOD, null, null, null);
		country("myanmar", null, null, null, CITY, DISTRICT, null, null, VILLAGE, null);
		country("nepal", PROVINCE, REGION, null, DISTRICT, MUNICIPALITY, CITY, null, null, null);
		// netherlands, like bolivia and poland, names level 11, here NEIGHBOURHOOD in the last
		// slot.
		country("netherlands", null, PROVINCE, null, null, null, MUNICIPALITY, DISTRICT, SETTLEMENT, NEIGHBOURHOOD);
		// new-zealand describes only level 4, as a region.
		country("new-zealand", null, REGION, null, null, null, null, null, null, null);
		country("nicaragua", null, DEPARTMENT, null, MUNICIPALITY, null, CITY, DISTRICT, BOROUGH, null);
		country("niger", null, REGION, null, DEPARTMENT, null, COMMUNE, null, null, null);
		country("nigeria", null, STATE, null, null, null, null, null, null, null);
		// As with bhutan, every slot is null here and in the rows for russia and ukraine.
		country("north-korea", null, null, null, null, null, null, null, null, null);
		country("norway", null, COUNTY, null, null, MUNICIPALITY, null, BOROUGH, null, null);
		country("paraguay", null, STATE, null, null, null, MUNICIPALITY, null, SUBURB, null);
		country("peru", null, DEPARTMENT, null, REGION, null, COUNTY, null, SUBURB, null);
		country("philippines", REGION, PROVINCE, null, MUNICIPALITY, DISTRICT, null, null, null, null);
		country("poland", null, REGION, null, COUNTY, MUNICIPALITY, CITY, DISTRICT, null, NEIGHBOURHOOD);
		country("portugal", null, REGION, null, DISTRICT, MUNICIPALITY, PARISH, LOCALITY, NEIGHBOURHOOD, null);
		country("romania", PROVINCE, COUNTY, null, MUNICIPALITY, null, null, null, null, null);
		country("russia", null, null, null, null, null, null, null, null, null);
		country("serbia", null, PROVINCE, null, DISTRICT, MUNICIPALITY, SETTLEMENT, null, null, null);
		country("senegal", REGION, null, null, DEPARTMENT, ARRONDISSEMENT, COMMUNE, MUNICIPALITY, NEIGHBOURHOOD,
				null);
		country("sierra-leone", null, PROVINCE, null, null, null, null, null, null, null);
		// slovakia uses REGION for both levels 3 and 4.
		country("slovakia", REGION, REGION, null, null, null, DISTRICT, TOWN, null, null);
		country("slovenia", null, null, REGION, null, null, MUNICIPALITY, null, SUBURB, null);
		country("south-africa", null, PROVINCE, null, DISTRICT, null, MUNICIPALITY, null, null, null);
		country("south-korea", null, PROVINCE, null, COUNTY, DISTRICT, null, null, null, null);
		// south-sudan has REGION at level 3 and STATE at both levels 4 and 5.
		country("south-sudan", REGION, STATE, STATE, COUNTY, null, null, VILLAGE, NEIGHBOURHOOD, null);
		country("spain", null, null, null, PROVINCE, COUNTY, MUNICIPALITY, DISTRICT, null, null);
		country("swaziland", null, REGION, null, null, null, null, null, null, null);
		country("switzerland", null, CANTON, REGION, DISTRICT, null, MUNICIPALITY, SUBURB, NEIGHBOURHOOD, null);
		country("sweden", REGION, COUNTY, null, null, MUNICIPALITY, null, null, NEIGHBOURHOOD, null);
		country("syria", null, GOVERNORATE, DISTRICT, SUBDISTRICT, null, CITY, null, NEIGHBOURHOOD, null);
		// taiwan uses DISTRICT at both levels 5 and 7, with COUNTY in between.
		country("taiwan", null, PROVINCE, DISTRICT, COUNTY, DISTRICT, CITY, VILLAGE, NEIGHBOURHOOD, null);
		country("tajikistan", null, REGION, null, DISTRICT, null, null, null, VILLAGE, null);
		country("tanzania", null, REGION, DISTRICT, DIVISION, null, null, VILLAGE, null, null);
		country("thailand", null, PROVINCE, null, DISTRICT, null, null, null, COMMUNE, null);
		country("togo", null, REGION, null, null, COMMUNE, ARRONDISSEMENT, NEIGHBOURHOOD, VILLAGE, null);
		country("tunisia", null, GOVERNORATE, DISTRICT, null, null, null, null, null, null);
		country("turkey", REGION, PROVINCE, null, DISTRICT, null, null, null, null, null);
		country("turkmenistan", null, PROVINCE, DISTRICT, null, null, CITY, BOROUGH, null, null);
		country("uganda", REGION, DISTRICT, null, COUNTY, null, null, PARISH, null, null);
		country("ukraine", null, null, null, null, null, null, null, null, null);
		country("united-kingdom", null, null, REGION, null, null, DISTRICT, null, NEIGHBOURHOOD, null);
		// united-states, traced: admin_level 4 gives slot 1, STATE; 5 gives CITY; 6 gives COUNTY;
		// 8 gives MUNICIPALITY; 10 gives NEIGHBOURHOOD. Levels 3, 7, 9 and 11 stay blank.
		country("united-states", null, STATE, CITY, COUNTY, null, MUNICIPALITY, null, NEIGHBOURHOOD, null);
		country("uruguay", null, DEPARTMENT, null, MUNICIPALITY, null, CITY, null, NEIGHBOURHOOD, null);
		// venezuela uses DISTRICT for both levels 4 and 5.
		country("venezuela", REGION, DISTRICT, DISTRICT, MUNICIPALITY, null, null, PARISH, null, null);
		country("vietnam", null, PROVINCE, null, DISTRICT, null, COMMUNE, null, null, null);

	}

	/**
	 * Stores the arguments as one array in parameter order, so slot i holds level i + 3. The
	 * localizer reads it back as levels[level - 3], so level 11 reads slot 8. Moving an argument
	 * shifts which level it names.
	 */
	private void country(String country, String level3, String level4, String level5, String level6, String level7,
			String level8, String level9, String level10, String level11) {
		String[] levels = new String[] { level3, level4, level5, level6, level7, level8, level9, level10, level11 };
		levelsPerCountry.put(country, levels);
	}

	/**
	 * Returns null for a country with no row, which the localizer logs as a warning.
	 */
	public String[] getLevels(String country) {
		return levelsPerCountry.get(country);
	}

}
