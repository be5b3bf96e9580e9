/*
 * Preference screen base that, on each start, hands its don't-interrupt flag to the hosting
 * activity when that activity is a DrawerActivity.
 */
package ru.valsatro.achess.hall;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import ru.valsatro.achess.drawer.DrawerActivity;

public abstract class BaseHallPreferenceFragment extends PreferenceFragmentCompat {

    private static final String TAG = "BPF";

    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        if (activity instanceof DrawerActivity) {
            ((DrawerActivity) activity).setDontInterrupt(isDontInterrupt());
        }
    }

    /**
     * The value passed to setDontInterrupt on each start; subclasses override it.
     */
    public boolean isDontInterrupt() {
        return false;
    }

}
