/*
 * Holds the category names and the fixed table PRIORITIES, which maps each known category and type
 * pair to a PoiPriority carrying an index and a priority, where a higher number means more
 * important. The helpers prio and aprio build those entries while the array initializer runs.
 * Index numbers are assigned in blocks with gaps, starting at 10 for the first element, so they
 * identify entries rather than give their positions in the array. Priorities in the table run from
 * 2 for a historic tower to 85 for a castle. PoiPriority.compareTo orders entries by priority
 * alone, ascending.
 */
package org.fenrenex.trailblazer.poi;

/**
 * Different priorities for the POIs in the map
 */
public interface PoiConstants {

	/**
	 * Category strings are matched with String.equals in PoiKind and PoiPriority.isCategory, so
	 * case and underscores must match the stored data exactly. The amenity block holds 29 entries
	 * at indices 10 to 58, from bench at 5 to townhall at 73.
	 */
	public static final String CAT_AMENITY = "amenity";
	/**
	 * Five barrier entries at indices 70 to 74, with city_wall highest at 59 and cattle_grid
	 * lowest at 16.
	 */
	public static final String CAT_BARRIER = "barrier";
	/**
	 * Only water_tower uses this category, at 34. man_made has its own water_tower at 51, and
	 * because PoiKind equality includes the category, the two are separate kinds.
	 */
	public static final String CAT_BUILDING = "building";
	/**
	 * Three craft entries, distillery, winery and brewery, all at priority 45.
	 */
	public static final String CAT_CRAFT = "craft";
	/**
	 * palaeontological_site at 84 ties with the historic archaeological entries, one below the
	 * table maximum; outcrop sits at 32.
	 */
	public static final String CAT_GEOLOGICAL = "geological";
	/**
	 * Holds both extremes of the table: tower at 2 and castle at 85. The two types
	 * archeological_site and archaeological_site share index 112 and priority 84, so an index
	 * alone does not pick out a single entry here. tower also appears under man_made at 29 as a
	 * distinct kind.
	 */
	public static final String CAT_HISTORIC = "historic";
	/**
	 * Runs from fishing at 6 to park at 78. swimming_pool at index 227 is the sole entry built
	 * with aprio, so it alone is marked as requiring access.
	 */
	public static final String CAT_LEISURE = "leisure";
	/**
	 * Entries span indices 240 to 290, from flagpole at 7 to lighthouse at 78.
	 */
	public static final String CAT_MAN_MADE = "man_made";
	/**
	 * Three natural entries: cave_entrance at 41, tree at 36 and peak at 51.
	 */
	public static final String CAT_NATURAL = "natural";
	/**
	 * Here the type is a religion name such as christian or muslim rather than a feature, and
	 * every entry shares PRIORITY_POW.
	 */
	public static final String CAT_POW = "place_of_worship";
	/**
	 * Only bicycle, at index 340 and priority 14, is listed under this category.
	 */
	public static final String CAT_SHOP = "shop";
	/**
	 * Every sport entry uses PRIORITY_SPORT, so sports differ only in type and in index, which
	 * runs from 350 to 519.
	 */
	public static final String CAT_SPORT = "sport";
	/**
	 * Fourteen entries at indices 530 to 553, with picnic_site lowest at 8 and theme_park highest
	 * at 71.
	 */
	public static final String CAT_TOURISM = "tourism";

	/**
	 * Shared by all twelve place-of-worship entries, so changing it moves them together. The value
	 * 61 equals historic building and zoo, so none of these outranks the others.
	 */
	public static final int PRIORITY_POW = 61;
	/**
	 * Shared by every sport entry; at 32 it ties with geological outcrop and sits below most
	 * tourism and historic entries.
	 */
	public static final int PRIORITY_SPORT = 32;

	/**
	 * Type of the sport entry at index 350, the only type in the table given through a named
	 * constant.
	 */
	public static final String MULTI_SPORT = "multi";

	/**
	 * Goes through the three-argument PoiPriority constructor, so requiresName and requiresAccess
	 * both stay false; all table entries but one are built this way.
	 */
	static PoiPriority prio(int index, String category, String type,
			int priority) {
		return new PoiPriority(index, new PoiKind(category, type), priority);
	}

	/**
	 * Leaves requiresName false and sets requiresAccess true; the table uses it only for
	 * swimming_pool.
	 */
	static PoiPriority aprio(int index, String category, String type,
			int priority) {
		return new PoiPriority(index, new PoiKind(category, type), priority,
				false, true);
	}

	/**
	 * The priorities mappings for all POI.
	 * 
	 * - The higher the number, the more important the POI
	 */
	PoiPriority[] PRIORITIES = {
			// Amenity
			prio(10, CAT_AMENITY, "bank", 52),
			prio(11, CAT_AMENITY, "bench", 5),
			prio(12, CAT_AMENITY, "bicycle_parking", 40),
			prio(13, CAT_AMENITY, "cinema", 58),
			prio(14, CAT_AMENITY, "clock", 30),
			prio(15, CAT_AMENITY, "community_centre", 40),
			prio(16, CAT_AMENITY, "courthouse", 55),
			prio(17, CAT_AMENITY, "dive_center", 51),
			prio(18, CAT_AMENITY, "drinking_water", 20),
			prio(19, CAT_AMENITY, "embassy", 60),

			prio(30, CAT_AMENITY, "ferry_terminal", 31),
			prio(31, CAT_AMENITY, "fire_station", 65),
			prio(32, CAT_AMENITY, "fountain", 29),
			prio(33, CAT_AMENITY, "hospital", 59),
			prio(34, CAT_AMENITY, "ice_cream", 21),
			prio(35, CAT_AMENITY, "hunting_stand", 35),
			prio(36, CAT_AMENITY, "library", 69),
			prio(37, CAT_AMENITY, "marketplace", 57),
			prio(38, CAT_AMENITY, "planetarium", 68),
			prio(39, CAT_AMENITY, "police", 54),

			prio(50, CAT_AMENITY, "post_office", 56),
			prio(51, CAT_AMENITY, "public_bath", 28),
			prio(52, CAT_AMENITY, "shelter", 39),
			prio(53, CAT_AMENITY, "table", 6),
			prio(54, CAT_AMENITY, "taxi", 41),
			prio(55, CAT_AMENITY, "theatre", 70),
			prio(56, CAT_AMENITY, "townhall", 73),
			prio(57, CAT_AMENITY, "watering_place", 21),
			prio(58, CAT_AMENITY, "water_point", 19),

			// Barrier
			prio(70, CAT_BARRIER, "city_wall", 59),
			prio(71, CAT_BARRIER, "border_control", 28),
			prio(72, CAT_BARRIER, "cattle_grid", 16),
			prio(73, CAT_BARRIER, "sally_port", 43),
			prio(74, CAT_BARRIER, "toll_booth", 19),

			// Building
			prio(80, CAT_BUILDING, "water_tower", 34),

			// Craft
			prio(90, CAT_CRAFT, "distillery", 45),
			prio(91, CAT_CRAFT, "winery", 45),
			prio(92, CAT_CRAFT, "brewery", 45),

			// Geological
			prio(100, CAT_GEOLOGICAL, "palaeontological_site", 84),
			prio(101, CAT_GEOLOGICAL, "outcrop", 32),

			// Historic
			prio(110, CAT_HISTORIC, "aircraft", 40),
			prio(111, CAT_HISTORIC, "aqueduct", 49),
			prio(112, CAT_HISTORIC, "archeological_site", 84),
			prio(112, CAT_HISTORIC, "archaeological_site", 84),
			prio(113, CAT_HISTORIC, "battlefield", 78),
			prio(114, CAT_HISTORIC, "boundary_stone", 25),
			prio(115, CAT_HISTORIC, "building", 61),
			prio(116, CAT_HISTORIC, "cannon", 62),
			prio(117, CAT_HISTORIC, "castle", 85),
			prio(118, CAT_HISTORIC, "castle_wall", 62),
			prio(119, CAT_HISTORIC, "church", 66),

			prio(130, CAT_HISTORIC, "city_gate", 79),
			prio(131, CAT_HISTORIC, "citywalls", 78),
			prio(132, CAT_HISTORIC, "farm", 4),
			prio(133, CAT_HISTORIC, "fort", 79),
			prio(134, CAT_HISTORIC, "gallows", 63),
			prio(135, CAT_HISTORIC, "highwater_mark", 24),
			prio(136, CAT_HISTORIC, "locomotive", 40),
			prio(137, CAT_HISTORIC, "manor", 30),
			prio(138, CAT_HISTORIC, "memorial", 67),
			prio(139, CAT_HISTORIC, "milestone", 21),

			prio(150, CAT_HISTORIC, "monastery", 52),
			prio(151, CAT_HISTORIC, "monument", 79),
			prio(152, CAT_HISTORIC, "optical_telegraph", 54),
			prio(153, CAT_HISTORIC, "pillory", 10),
			prio(154, CAT_HISTORIC, "railway_car", 42),
			prio(155, CAT_HISTORIC, "ruins", 78),
			prio(156, CAT_HISTORIC, "rune_stone", 70),
			prio(157, CAT_HISTORIC, "ship", 43),
			prio(158, CAT_HISTORIC, "tomb", 53),
			prio(159, CAT_HISTORIC, "tower", 2),

			prio(170, CAT_HISTORIC, "wayside_cross", 9),
			prio(171, CAT_HISTORIC, "wayside_shrine", 48),
			prio(172, CAT_HISTORIC, "wreck", 81),

			// Leisure
			prio(180, CAT_LEISURE, "adult_gaming_centre", 17),
			prio(181, CAT_LEISURE, "amusement_arcade", 18),
			prio(182, CAT_LEISURE, "beach_resort", 21),
			prio(183, CAT_LEISURE, "bandstand", 49),
			prio(184, CAT_LEISURE, "bird_hide", 35),
			prio(185, CAT_LEISURE, "dance", 11),
			prio(186, CAT_LEISURE, "disc_golf_course", 31),
			prio(187, CAT_LEISURE, "dog_park", 12),
			prio(188, CAT_LEISURE, "escape_game", 24),
			prio(189, CAT_LEISURE, "firepit", 9),

			prio(200, CAT_LEISURE, "fishing", 6),
			prio(201, CAT_LEISURE, "fitness_centre", 29),
			prio(202, CAT_LEISURE, "garden", 12),
			prio(203, CAT_LEISURE, "golf_course", 18),
			prio(204, CAT_LEISURE, "hackerspace", 22),
			prio(205, CAT_LEISURE, "horse_riding", 25),
			prio(206, CAT_LEISURE, "ice_rink", 28),
			prio(207, CAT_LEISURE, "marina", 33),
			prio(208, CAT_LEISURE, "miniature_golf", 45),
			prio(209, CAT_LEISURE, "nature_reserve", 64),

			prio(220, CAT_LEISURE, "park", 78),
			prio(221, CAT_LEISURE, "picnic_table", 8),
			prio(222, CAT_LEISURE, "playground", 34),
			prio(223, CAT_LEISURE, "sauna", 28),
			prio(224, CAT_LEISURE, "slipway", 37),
			prio(225, CAT_LEISURE, "summer_camp", 26),
			prio(226, CAT_LEISURE, "swimming_area", 45),
			aprio(227, CAT_LEISURE, "swimming_pool", 35),
			prio(228, CAT_LEISURE, "track", 70),
			prio(229, CAT_LEISURE, "water_park", 58),
			prio(230, CAT_LEISURE, "wildlife_hide", 36),

			// man_made
			prio(240, CAT_MAN_MADE, "adit", 55),
			prio(241, CAT_MAN_MADE, "beacon", 58),
			prio(242, CAT_MAN_MADE, "bridge", 28),
			prio(243, CAT_MAN_MADE, "bunker_silo", 15),
			prio(244, CAT_MAN_MADE, "campanile", 57),
			prio(245, CAT_MAN_MADE, "chimney", 22),
			prio(246, CAT_MAN_MADE, "communications_tower", 9),
			prio(247, CAT_MAN_MADE, "crane", 11),
			prio(248, CAT_MAN_MADE, "cross", 43),
			prio(249, CAT_MAN_MADE, "dovecote", 29),

			prio(260, CAT_MAN_MADE, "drinking_fountain", 14),
			prio(261, CAT_MAN_MADE, "flagpole", 7),
			prio(262, CAT_MAN_MADE, "kiln", 37),
			prio(263, CAT_MAN_MADE, "lighthouse", 78),
			prio(264, CAT_MAN_MADE, "mast", 8),
			prio(265, CAT_MAN_MADE, "mineshaft", 41),
			prio(266, CAT_MAN_MADE, "obelisk", 73),
			prio(267, CAT_MAN_MADE, "observatory", 64),
			prio(268, CAT_MAN_MADE, "reservoir_covered", 33),
			prio(269, CAT_MAN_MADE, "silo", 20),

			prio(280, CAT_MAN_MADE, "storage_tank", 20),
			prio(281, CAT_MAN_MADE, "street_cabinet", 13),
			prio(282, CAT_MAN_MADE, "survey_point", 54),
			prio(283, CAT_MAN_MADE, "telescope", 38),
			prio(284, CAT_MAN_MADE, "tower", 29),
			prio(285, CAT_MAN_MADE, "watermill", 59),
			prio(286, CAT_MAN_MADE, "water_tower", 51),
			prio(287, CAT_MAN_MADE, "water_well", 48),
			prio(288, CAT_MAN_MADE, "water_tap", 21),
			prio(289, CAT_MAN_MADE, "wildlife_crossing", 36),
			prio(290, CAT_MAN_MADE, "windmill", 59),

			// Natural
			prio(300, CAT_NATURAL, "cave_entrance", 41),
			prio(301, CAT_NATURAL, "tree", 36),
			prio(302, CAT_NATURAL, "peak", 51),

			// Place of worship
			prio(310, CAT_POW, "buddhist", PRIORITY_POW),
			prio(311, CAT_POW, "christian", PRIORITY_POW),
			prio(312, CAT_POW, "hindu", PRIORITY_POW),
			prio(313, CAT_POW, "jain", PRIORITY_POW),
			prio(314, CAT_POW, "jewish", PRIORITY_POW),
			prio(315, CAT_POW, "multifaith", PRIORITY_POW),
			prio(316, CAT_POW, "muslim", PRIORITY_POW),
			prio(317, CAT_POW, "pagan", PRIORITY_POW),
			prio(318, CAT_POW, "shinto", PRIORITY_POW),
			prio(319, CAT_POW, "sikh", PRIORITY_POW),
			prio(330, CAT_POW, "taoist", PRIORITY_POW),
			prio(331, CAT_POW, "zoroastrian", PRIORITY_POW),

			// shop
			prio(340, CAT_SHOP, "bicycle", 14),

			// sport
			prio(350, CAT_SPORT, MULTI_SPORT, PRIORITY_SPORT),
			prio(351, CAT_SPORT, "9pin", PRIORITY_SPORT),
			prio(352, CAT_SPORT, "10pin", PRIORITY_SPORT),
			prio(353, CAT_SPORT, "american_football", PRIORITY_SPORT),
			prio(354, CAT_SPORT, "aikido", PRIORITY_SPORT),
			prio(355, CAT_SPORT, "archery", PRIORITY_SPORT),
			prio(356, CAT_SPORT, "athletics", PRIORITY_SPORT),
			prio(357, CAT_SPORT, "australian_football", PRIORITY_SPORT),
			prio(358, CAT_SPORT, "badminton", PRIORITY_SPORT),
			prio(359, CAT_SPORT, "bandy", PRIORITY_SPORT),
			prio(370, CAT_SPORT, "base", PRIORITY_SPORT),
			prio(371, CAT_SPORT, "baseball", PRIORITY_SPORT),
			prio(372, CAT_SPORT, "basketball", PRIORITY_SPORT),
			prio(373, CAT_SPORT, "beachvolleyball", PRIORITY_SPORT),
			prio(374, CAT_SPORT, "billiards", PRIORITY_SPORT),
			prio(375, CAT_SPORT, "bmx", PRIORITY_SPORT),
			prio(376, CAT_SPORT, "bobsleigh", PRIORITY_SPORT),
			prio(377, CAT_SPORT, "boules", PRIORITY_SPORT),
			prio(378, CAT_SPORT, "bowls", PRIORITY_SPORT),
			prio(379, CAT_SPORT, "boxing", PRIORITY_SPORT),
			prio(390, CAT_SPORT, "canadian_football", PRIORITY_SPORT),
			prio(391, CAT_SPORT, "canoe", PRIORITY_SPORT),
			prio(392, CAT_SPORT, "chess", PRIORITY_SPORT),
			prio(393, CAT_SPORT, "cliff_diving", PRIORITY_SPORT),
			prio(394, CAT_SPORT, "climbing", PRIORITY_SPORT),
			prio(395, CAT_SPORT, "climbing_adventure", PRIORITY_SPORT),
			prio(396, CAT_SPORT, "cricket", PRIORITY_SPORT),
			prio(397, CAT_SPORT, "croquet", PRIORITY_SPORT),
			prio(398, CAT_SPORT, "curling", PRIORITY_SPORT),
			prio(399, CAT_SPORT, "cycling", PRIORITY_SPORT),
			prio(410, CAT_SPORT, "darts", PRIORITY_SPORT),
			prio(411, CAT_SPORT, "dog_racing", PRIORITY_SPORT),
			prio(412, CAT_SPORT, "equestrian", PRIORITY_SPORT),
			prio(413, CAT_SPORT, "fencing", PRIORITY_SPORT),
			prio(414, CAT_SPORT, "field_hockey", PRIORITY_SPORT),
			prio(415, CAT_SPORT, "free_flying", PRIORITY_SPORT),
			prio(416, CAT_SPORT, "futsal", PRIORITY_SPORT),
			prio(417, CAT_SPORT, "gaelic_games", PRIORITY_SPORT),
			prio(418, CAT_SPORT, "golf", PRIORITY_SPORT),
			prio(419, CAT_SPORT, "gymnastics", PRIORITY_SPORT),
			prio(430, CAT_SPORT, "handball", PRIORITY_SPORT),
			prio(431, CAT_SPORT, "hapkido", PRIORITY_SPORT),
			prio(432, CAT_SPORT, "horseshoes", PRIORITY_SPORT),
			prio(433, CAT_SPORT, "horse_racing", PRIORITY_SPORT),
			prio(434, CAT_SPORT, "ice_hockey", PRIORITY_SPORT),
			prio(435, CAT_SPORT, "ice_skating", PRIORITY_SPORT),
			prio(436, CAT_SPORT, "ice_stock", PRIORITY_SPORT),
			prio(437, CAT_SPORT, "judo", PRIORITY_SPORT),
			prio(438, CAT_SPORT, "karate", PRIORITY_SPORT),
			prio(439, CAT_SPORT, "karting", PRIORITY_SPORT),
			prio(450, CAT_SPORT, "kitesurfing", PRIORITY_SPORT),
			prio(451, CAT_SPORT, "korfball", PRIORITY_SPORT),
			prio(452, CAT_SPORT, "lacrosse", PRIORITY_SPORT),
			prio(453, CAT_SPORT, "model_aerodrome", PRIORITY_SPORT),
			prio(454, CAT_SPORT, "motocross", PRIORITY_SPORT),
			prio(455, CAT_SPORT, "motor", PRIORITY_SPORT),
			prio(456, CAT_SPORT, "netball", PRIORITY_SPORT),
			prio(457, CAT_SPORT, "obstacle_course", PRIORITY_SPORT),
			prio(458, CAT_SPORT, "orienteering", PRIORITY_SPORT),
			prio(459, CAT_SPORT, "paddle_tennis", PRIORITY_SPORT),
			prio(470, CAT_SPORT, "padel", PRIORITY_SPORT),
			prio(471, CAT_SPORT, "parachuting", PRIORITY_SPORT),
			prio(472, CAT_SPORT, "paragliding", PRIORITY_SPORT),
			prio(473, CAT_SPORT, "pelota", PRIORITY_SPORT),
			prio(474, CAT_SPORT, "racquet", PRIORITY_SPORT),
			prio(475, CAT_SPORT, "rc_car", PRIORITY_SPORT),
			prio(476, CAT_SPORT, "roller_skating", PRIORITY_SPORT),
			prio(477, CAT_SPORT, "rowing", PRIORITY_SPORT),
			prio(478, CAT_SPORT, "rugby_league", PRIORITY_SPORT),
			prio(479, CAT_SPORT, "rugby_union", PRIORITY_SPORT),
			prio(490, CAT_SPORT, "running", PRIORITY_SPORT),
			prio(491, CAT_SPORT, "sailing", PRIORITY_SPORT),
			prio(492, CAT_SPORT, "scuba_diving", PRIORITY_SPORT),
			prio(493, CAT_SPORT, "shooting", PRIORITY_SPORT),
			prio(494, CAT_SPORT, "skateboard", PRIORITY_SPORT),
			prio(495, CAT_SPORT, "soccer", PRIORITY_SPORT),
			prio(496, CAT_SPORT, "sumo", PRIORITY_SPORT),
			prio(497, CAT_SPORT, "surfing", PRIORITY_SPORT),
			prio(498, CAT_SPORT, "swimming", PRIORITY_SPORT),
			prio(499, CAT_SPORT, "table_tennis", PRIORITY_SPORT),
			prio(510, CAT_SPORT, "table_soccer", PRIORITY_SPORT),
			prio(511, CAT_SPORT, "taekwondo", PRIORITY_SPORT),
			prio(512, CAT_SPORT, "tennis", PRIORITY_SPORT),
			prio(513, CAT_SPORT, "toboggan", PRIORITY_SPORT),
			prio(514, CAT_SPORT, "volleyball", PRIORITY_SPORT),
			prio(515, CAT_SPORT, "water_polo", PRIORITY_SPORT),
			prio(516, CAT_SPORT, "water_ski", PRIORITY_SPORT),
			prio(517, CAT_SPORT, "weightlifting", PRIORITY_SPORT),
			prio(518, CAT_SPORT, "wrestling", PRIORITY_SPORT),
			prio(519, CAT_SPORT, "yoga", PRIORITY_SPORT),

			// tourism
			prio(530, CAT_TOURISM, "alpine_hut", 37),
			prio(531, CAT_TOURISM, "aquarium", 70),
			prio(532, CAT_TOURISM, "artwork", 54),
			prio(533, CAT_TOURISM, "attraction", 55),
			prio(534, CAT_TOURISM, "camp_site", 20),
			prio(535, CAT_TOURISM, "caravan_site", 11),
			prio(536, CAT_TOURISM, "gallery", 54),
			prio(537, CAT_TOURISM, "information", 49),
			prio(538, CAT_TOURISM, "museum", 63),
			prio(539, CAT_TOURISM, "picnic_site", 8),
			prio(550, CAT_TOURISM, "theme_park", 71),
			prio(551, CAT_TOURISM, "viewpoint", 59),
			prio(552, CAT_TOURISM, "wilderness_hut", 36),
			prio(553, CAT_TOURISM, "zoo", 61),

	};

}
