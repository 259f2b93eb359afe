// Stand-in for the Android Support Library's v7 CheckBoxPreference, which no reachable registry
// serves; builds on the Android framework's CheckBoxPreference and offers the onBindViewHolder
// hook this project overrides.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("deprecation")
public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * Empty here; in the support library this binds the checkbox.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
