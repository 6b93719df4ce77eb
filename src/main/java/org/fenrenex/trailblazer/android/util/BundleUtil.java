/*
 * Packs a list of WorldChange values into one int array in an Android Bundle under a caller-chosen
 * key, and reads it back using the same layout of three ints per change.
 */
package org.fenrenex.trailblazer.android.util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenrenex.trailblazer.worldmap.WorldChange;

public class BundleUtil {

	/**
	 * Each change fills three consecutive slots in x, y, top-resolution order, so two changes give
	 * [x0, y0, r0, x1, y1, r1].
	 */
	public static void bundleChangeList(Bundle bundle, String key, List<WorldChange> changes) {
		final int size = changes.size();

		final int[] values = new int[3 * size];

		int nextValueIndex = 0;
		for (int i = 0; i < size; i++) {
			final WorldChange change = changes.get(i);
			values[nextValueIndex++] = change.getX();
			values[nextValueIndex++] = change.getY();
			values[nextValueIndex++] = change.getTopResolution();
		}

		bundle.putIntArray(key, values);
	}

	public static List<WorldChange> unbundleChangeList(Bundle bundle, String key) {
		final int[] values = bundle.getIntArray(key);

		// A missing key yields an immutable empty list, never null.
		if (values == null) {
			return Collections.emptyList();
		}

		// Integer division drops a trailing partial group, so a 7-int array gives two changes.
		final int size = values.length / 3;
		final List<WorldChange> result = new ArrayList<WorldChange>();
		int nextValueIndex = 0;
		for (int i = 0; i < size; i++) {
			// Java evaluates arguments left to right, so the three increments read x, y and top
			// resolution in the order they were written.
			final WorldChange change = new WorldChange(values[nextValueIndex++], values[nextValueIndex++],
					values[nextValueIndex++]);

			result.add(change);
		}

		return result;
	}

}
