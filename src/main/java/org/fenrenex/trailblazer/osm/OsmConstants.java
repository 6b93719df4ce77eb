/*
 * Collects the OpenStreetMap tag keys, tag values and relation member roles the program compares
 * against, along with shared predicate instances that classify a tagged feature. OsmSupport reads
 * several keys directly and tests the filters in a fixed order to assign a region category. As
 * interface fields, all of these are static constants that are set up once.
 */
package org.fenrenex.trailblazer.osm;

import org.fenrenex.trailblazer.tag.Tagged;
import org.fenrenex.trailblazer.tag.filter.AdministrativeBoundaryFilter;
import org.fenrenex.trailblazer.tag.filter.TagFilter;
import org.fenrenex.util.predicate.Predicate;

public interface OsmConstants {

    String KEY_ACCESS = "access";
    String KEY_ADMIN_LEVEL = "admin_level";
    String KEY_AMENITY = "amenity";
    String KEY_ARCHITECT = "architect";
    String KEY_BUILDING = "building";
    String KEY_CASTLE_TYPE = "castle_type";
    String KEY_CRAFT = "craft";
    String KEY_GEOLOGICAL = "geological";
    String KEY_HISTORIC = "historic";
    String KEY_HERITAGE = "heritage";
    String KEY_IMAGE = "image";
    String KEY_INT_NAME = "int_name";
    String KEY_LANDUSE = "landuse";
    String KEY_LEISURE = "leisure";
    String KEY_MAN_MADE = "man_made";
    String KEY_MOBILE = "mobile";
    String KEY_NAME = "name";
    /**
     * Language-specific names follow the "name:<language>" pattern. OsmSupport.getName builds such
     * keys at run time by appending the locale's language to KEY_NAME.
     */
    String KEY_NAME_EN = "name:en";
    String KEY_OPENING_HOURS = "opening_hours";
    String KEY_PLACE = "place";
    String KEY_RELIGION = "religion";
    String KEY_SHOP = "shop";
    String KEY_SPORT = "sport";
    String KEY_START_DATE = "start_date";
    String KEY_TOWER_TYPE = "tower:type";
    String KEY_TOURISM = "tourism";
    String KEY_TOURISM_VISITORS = "tourism:visitors";
    String KEY_WEBSITE = "website";
    String KEY_WIKIDATA = "wikidata";
    String KEY_WIKIPEDIA = "wikipedia";

    String KEY_BOUNDARY = "boundary";

    String KEY_TYPE = "type";
    String KEY_BARRIER = "barrier";
    String KEY_NATURAL = "natural";
    String KEY_MUSEUM = "museum";

    /**
     * Same text as KEY_BOUNDARY, but used as the value of the "type" key, as on boundary
     * relations.
     */
    String VALUE_TYPE_BOUNDARY = "boundary";

    String VALUE_AMENITY_PLACE_OF_WORSHIP = "place_of_worship";
    String VALUE_HISTORIC_CHURCH = "church";
    String VALUE_PLACE_CITY = "city";
    String VALUE_PLACE_TOWN = "town";
    String VALUE_PLACE_VILLAGE = "village";
    String VALUE_PLACE_NEIGHBOURHOOD = "neighbourhood";
    String VALUE_PLACE_CONTINENT = "continent";

    String VALUE_BOUNDARY_ADMINISTRATIVE = "administrative";
    String VALUE_BOUNDARY_CIVIL = "civil";
    String VALUE_BOUNDARY_NATIONAL_PARK = "national_park";
    String VALUE_BOUNDARY_POSTAL_CODE = "postal_code";
    String VALUE_BOUNDARY_PROTECTED_AREA = "protected_area";

    String VALUE_TOURISM_LIBRARY = "library";
    String VALUE_TOURISM_MUSEUM = "museum";

    /**
     * Sets of accepted values for a single key. The leisure and tourism sets feed the multi-value
     * TagFilter constructors below.
     */
    String[] VALUES_LEISURE_INCLUDE = new String[] { "golf_course", "nature_reserve", "park", "water_park" };

    String[] VALUES_TOURISM_INCLUDE = new String[] { "theme_park", "zoo" };

    String[] VALUES_NATURAL_WATER = new String[] { "water", "bay", "wetland", "mud" };

    /**
     * Holds the same strings as VALUE_LANDUSE_MILITARY and VALUE_LANDUSE_LANDFILL, so a change to
     * one must be made in the other as well.
     */
    String[] VALUES_LANDUSE_INACCESSIBLE = new String[] { "military", "landfill" };

    String VALUE_ACCESS_PRIVATE = "private";

    String VALUE_LANDUSE_RESIDENTIAL = "residential";
    String VALUE_LANDUSE_MILITARY = "military";
    String VALUE_LANDUSE_LANDFILL = "landfill";
    String VALUE_LANDUSE_RECREATION_GROUND = "recreation_ground";

    String VALUE_NATURAL_COASTLINE = "coastline";

    /**
     * Member roles in multipolygon and boundary relations: outer rings bound the area and inner
     * rings cut holes out of it.
     */
    String ROLE_OUTER = "outer";
    String ROLE_INNER = "inner";

    /**
     * Each filter is one shared instance whose evaluate method gives a yes/no answer for a Tagged
     * feature. OsmSupport.determineCategory checks them in the order declared here, so a feature
     * that matches several filters gets the category of the first match.
     */
    Predicate<Tagged> ADMIN_BOUNDARY_FILTER = new AdministrativeBoundaryFilter(2, 10);

    Predicate<Tagged> CIVIL_BOUNDARY_FILTER = new TagFilter(KEY_BOUNDARY, VALUE_BOUNDARY_CIVIL);

    Predicate<Tagged> NEIGHBOURHOOD_FILTER = new TagFilter(KEY_PLACE, VALUE_PLACE_NEIGHBOURHOOD);

    Predicate<Tagged> RESIDENTIAL_FILTER = new TagFilter(KEY_LANDUSE, VALUE_LANDUSE_RESIDENTIAL);

    Predicate<Tagged> NATIONAL_PARK_FILTER = new TagFilter(KEY_BOUNDARY, VALUE_BOUNDARY_NATIONAL_PARK);

    Predicate<Tagged> LEISURE_FILTER = new TagFilter(KEY_LEISURE, VALUES_LEISURE_INCLUDE);

    Predicate<Tagged> TOURISM_FILTER = new TagFilter(KEY_TOURISM, VALUES_TOURISM_INCLUDE);

    Predicate<Tagged> POSTAL_CODE_FILTER = new TagFilter(KEY_BOUNDARY, VALUE_BOUNDARY_POSTAL_CODE);

}
