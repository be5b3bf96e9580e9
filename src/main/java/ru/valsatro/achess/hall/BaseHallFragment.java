package ru.valsatro.achess.hall;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ru.valsatro.achess.drawer.DrawerActivity;
import ru.valsatro.achess.drawer.IDrawerService;

/**
 * Base class for all game fragments.
 */
public abstract class BaseHallFragment extends Fragment {

    private static final String TAG = "BHF";

    /*
    * Signal the DrawerActivity that we are started.
    * */
    @Override
    public void onStart() {
        // The activity is told the interrupt policy before onFragmentStarted, so the flag is
        // already in place when it reacts to the start.
        super.onStart();
        FragmentActivity activity = getActivity();
        // Outside a DrawerActivity, or when detached and getActivity() is null, the fragment
        // starts without notifying anything.
        if (activity instanceof DrawerActivity) {
            DrawerActivity drawerActivity = (DrawerActivity) activity;
            drawerActivity.setDontInterrupt(isDontInterrupt());
            drawerActivity.onFragmentStarted(activity.getClass(), getClass());
        }
    }

    /**
     * Whether the DrawerActivity should not be interrupted while this fragment is started.
     * Subclasses may override it; false by default.
     */
    public boolean isDontInterrupt() {
        return false;
    }

    /**
     * Get accurate info from activity.
     */
    public boolean isDrawerOpen() {
        FragmentActivity activity = getActivity();
        if (activity instanceof IDrawerService)
            return ((IDrawerService) activity).isDrawerOpen();

        // Without an IDrawerService host, the drawer counts as closed.
        return false;
    }

}
