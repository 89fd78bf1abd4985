/*
 * Stand-in for android.support.v7.preference.PreferenceViewHolder of com.android.support:preference-v7,
 * which no registry here serves: the view of a preference, whose child views it finds.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    private final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
