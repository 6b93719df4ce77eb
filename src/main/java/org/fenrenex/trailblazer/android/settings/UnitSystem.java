/*
 * Formats distances and areas in metric or imperial units, choosing the unit and precision from
 * the size of the value. It fills a string resource with a number formatted for the default
 * locale. Each constant supplies its own formatLength, formatLengthShort and formatArea. The
 * static helpers pick a constant from the country of the default locale, which Settings and
 * SettingsFragment use as the fallback for the unit setting.
 */
package org.fenrenex.trailblazer.android.settings;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.util.ResourcesUtil;

public enum UnitSystem {

    METRIC {

        @Override
        public String formatLengthShort(Context context, float meters) {
            float kilometers = meters / 1000;

            final Resources resources = context.getResources();
            if (kilometers >= 10) {
                return resources.getString(R.string.length_kilometer,
                        String.format(Locale.getDefault(), "%d",
                                (int) kilometers));
            } else if (kilometers >= 1) {
                return resources.getString(R.string.length_kilometer,
                        String.format(Locale.getDefault(), "%.1f",
                                kilometers));
            } else {
                return resources.getString(R.string.length_meter,
                        String.format(Locale.getDefault(), "%d", (int) meters));
            }
        }

        @Override
        public CharSequence formatLength(Context context, float meters) {
            float kilometers = meters / 1000;

            final Resources resources = context.getResources();
            if (kilometers >= 10) {
                return ResourcesUtil.fromHtml(resources, R.string.length_kilometer,
                        String.format(Locale.getDefault(), "%d",
                                (int) kilometers));
            } else if (kilometers >= 2) {
                return ResourcesUtil.fromHtml(resources, R.string.length_kilometer,
                        String.format(Locale.getDefault(), "%.1f",
                                kilometers));
            } else {
                return ResourcesUtil.fromHtml(resources, R.string.length_meter,
                        String.format(Locale.getDefault(), "%d", (int) meters));
            }
        }

        @Override
        public CharSequence formatArea(Context context, float metersSquare) {
            float kilometersSquare = metersSquare / 1000000;

            final Resources resources = context.getResources();
            if (kilometersSquare >= 10) {
                return ResourcesUtil.fromHtml(resources, R.string.area_kilometer,
                        String.format(Locale.getDefault(), "%d",
                                (int) (kilometersSquare)));
            } else {
                return ResourcesUtil.fromHtml(resources, R.string.area_kilometer,
                        String.format(Locale.getDefault(), "%.1f",
                                kilometersSquare));
            }
        }

    },
    IMPERIAL {

        @Override
        public String formatLengthShort(Context context, float meters) {
            return formatLength(context, meters).toString();
        }

        @Override
        public CharSequence formatLength(Context context, float meters) {
            float miles = meters * 0.00062137f;
            float feet = meters * 3.2808f;

            final Resources resources = context.getResources();
            // Shows whole miles from 10 miles up. From 1000 ft (about 305 m) it shows one decimal
            // of a mile, so 5000 m gives 3.1. Below that it shows whole feet, so 100 m gives 328.
            if (miles >= 10) {
                return ResourcesUtil.fromHtml(resources, R.string.length_mile,
                        String.format(Locale.getDefault(), "%d", (int) miles));
            } else if (feet >= 1000) {
                return ResourcesUtil.fromHtml(resources, R.string.length_mile,
                        String.format(Locale.getDefault(), "%.1f", miles));
            } else {
                return ResourcesUtil.fromHtml(resources, R.string.length_feet,
                        String.format(Locale.getDefault(), "%d", (int) feet));
            }
        }

        @Override
        public CharSequence formatArea(Context context, float metersSquare) {
            float milesSquare = metersSquare * 0.000000386102f;
            float feetSquare = metersSquare * 10.7639f;

            final Resources resources = context.getResources();
            // Uses the same thresholds as formatLength with squared units: 5000000 m² is about
            // 1.93 square miles and shows as 1.9, while 50 m² is about 538 square feet and shows
            // in whole square feet.
            if (milesSquare >= 10) {
                return ResourcesUtil.fromHtml(resources, R.string.area_mile,
                        String.format(Locale.getDefault(), "%d",
                                (int) milesSquare));
            } else if (feetSquare >= 1000) {
                return ResourcesUtil.fromHtml(resources, R.string.area_mile,
                        String.format(Locale.getDefault(), "%.1f",
                                milesSquare));
            } else {
                return ResourcesUtil.fromHtml(resources, R.string.area_feet,
                        String.format(Locale.getDefault(), "%d",
                                (int) feetSquare));
            }
        }

    };

    public abstract CharSequence formatLength(Context context, float meters);

    public abstract String formatLengthShort(Context context, float meters);

    public abstract CharSequence formatArea(Context context, float meters);

    public static UnitSystem getDefault() {
        return isMetricDefault() ? METRIC : IMPERIAL;
    }

    /**
     * Reads the country code of the default locale, whatever the variable is called. Only US, LR
     * and MM default to imperial; every other country gives metric.
     */
    public static boolean isMetricDefault() {
        String language = Locale.getDefault().getCountry();
        // get default units from locale
        return !("US".equals(language) || "LR".equals(language) || "MM"
                .equals(language));
    }
}
