/*
 * Creates achievements by numeric type, with TYPE_MEDAL (0) the only one; getTypeCount sizes the
 * store's per-type tables, and createAchievement throws on any other type.
 */
package org.fenrenex.trailblazer.achievements;

import org.fenrenex.trailblazer.region.Region;

public class AchievementFactory {

	public final static int TYPE_MEDAL = 0;

	private static final int TYPES = 1;

	Achievement createAchievement(int type) {
		switch (type) {
		case TYPE_MEDAL:
			return new Medal();
		}
		throw new RuntimeException("unknown achievement type: " + type);
	}

	public int getTypeCount() {
		return TYPES;
	}

	public Medal getMedal(Region region, int kind, MedalColor color) {
		return new Medal(region, kind, color);
	}
}
