// Stand-in name for a preference fragment: hands on to the framework's android.preference.PreferenceFragment.
package android.support.v4.f;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class a_2 extends PreferenceFragment {

    /** addPreferencesFromResource(xmlRes) */
    public void a(int preferencesResId) {
        addPreferencesFromResource(preferencesResId);
    }

    /** getPreferenceManager() */
    public PreferenceManager m() {
        return getPreferenceManager();
    }

    /** findPreference(key) */
    public Preference a(String key) {
        return findPreference(key);
    }
}
