package com.torsavel.playday;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Display settings of the grid.
 */
public final class DisplayUtils {

    // whether the grid fits its column count to its width (the adaptive columns setting)
    public static boolean hasAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }

    // the width that the base columns of the grid share
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
