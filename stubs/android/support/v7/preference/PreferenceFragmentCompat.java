// Stand-in for the support library's preference fragment (preference-v7, served in no version):
// a plain Fragment with the one hook that the app overrides, which by default inflates nothing.
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {
    /**
     * Called to fill the preference screen; the base leaves it empty.
     */
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
