// Stand-in for the Android Support Library's PreferenceViewHolder, which no reachable registry
// serves; holds only the members this project calls: the bound view and a lookup in it.
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {

    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
