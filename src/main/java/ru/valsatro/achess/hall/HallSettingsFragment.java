/*
 * Builds the hall settings screen from the hall_prefs resource and seeds every switch, list and
 * text preference from the shared PlayerConfig. While the fragment is resumed it listens for
 * shared-preference changes and copies each changed value back into PlayerConfig, refreshing the
 * summaries on the way. Seeding happens in onCreatePreferences, before the listener is registered
 * in onResume, so the initial setValue and setText calls are not written back. The config is
 * written out only once, in onStop. The activity title is replaced while the screen is resumed and
 * restored on pause.
 */
package ru.valsatro.achess.hall;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.PlayerConfig;
import ru.valsatro.dchess.R;

public class HallSettingsFragment extends BaseHallPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "HSF";

    /**
     * The same id is hidden in onPrepareOptionsMenu, so the settings action is not offered while
     * this screen is shown.
     */
    public static final int MENU_ID = R.id.action_hall_settings;
    /**
     * These keys must match the keys in the hall_prefs resource, because both findPreference and
     * the change listener look preferences up by these strings.
     */
    public static final String PREF_RATING = "pref_ratingType";
    public static final String PREF_PREMOVE = "pref_premove";
    public static final String PREF_CHAL_TC_MIN = "pref_chal_tcmin";
    public static final String PREF_CHAL_TC_ADD = "pref_chal_tcadd";
    public static final String PREF_MIN_OPP_RATING = "pref_min_opp_rating";
    public static final String PREF_MAX_OPP_RATING = "pref_max_opp_rating";
    public static final String PREF_MIN_OPP_BRATING = "pref_min_opp_brating";
    public static final String PREF_MAX_OPP_BRATING = "pref_max_opp_brating";
    public static final String PREF_TC_MIN_MIN = "pref_tcmin_min";
    public static final String PREF_TC_MIN_MAX = "pref_tcmin_max";
    public static final String PREF_TC_ADD_MIN = "pref_tcadd_min";
    public static final String PREF_TC_ADD_MAX = "pref_tcadd_max";
    public static final String PREF_NO_COMP = "pref_no_comp";
    public static final String PREF_NO_PREMOVE = "pref_no_premove";
    public static final String PREF_DEBUG = "pref_debug";
    public static final String PREF_SOUND = "pref_sound";
    public static final String PREF_POPUP = "pref_popup";

    private ListPreference mRating;
    private SwitchPreferenceCompat premove;
    private SwitchPreferenceCompat noComp;
    private SwitchPreferenceCompat noPremove;
    private SwitchPreferenceCompat debug;
    private SwitchPreferenceCompat sound;
    private SwitchPreferenceCompat popup;
    private ListPreference mTcMin;
    private ListPreference mTcAdd;
    private EditTextPreference mMinRating;
    private EditTextPreference mMaxRating;
    private EditTextPreference mMinBRating;
    private EditTextPreference mMaxBRating;

    private ListPreference mTcMinMin;
    private ListPreference mTcMinMax;
    private ListPreference mTcAddMin;
    private ListPreference mTcAddMax;
    /**
     * Activity title captured in onCreate and put back in onPause.
     */
    private CharSequence initialTitile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here, before onResume replaces the title with the settings title.
        initialTitile = getActivity().getTitle();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Each key looked up below must exist in this resource, because the result of
        // findPreference is used straight away without a null check.
        setPreferencesFromResource(R.xml.hall_prefs, rootKey);
        Config config = Config.getInstance();
        PlayerConfig playerConfig = config.getPlayerConfig();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        premove = preferenceScreen.findPreference(PREF_PREMOVE);
        premove.setChecked(playerConfig.isPremove());
        noComp = preferenceScreen.findPreference(PREF_NO_COMP);
        noComp.setChecked(playerConfig.isIgnoreComps());
        noPremove = preferenceScreen.findPreference(PREF_NO_PREMOVE);
        noPremove.setChecked(playerConfig.isNoPremove());
        mRating = preferenceScreen.findPreference(PREF_RATING);
        mTcMin = preferenceScreen.findPreference(PREF_CHAL_TC_MIN);
        // The number is stored as its string form, so a config value of 5 selects the list entry
        // whose value is "5".
        mTcMin.setValue(String.valueOf(playerConfig.getTimeControl().getMin()));
        // The summary shows the raw value, and a stored -1 shows as blank.
        updateTc(mTcMin);
        mTcAdd = preferenceScreen.findPreference(PREF_CHAL_TC_ADD);
        mTcAdd.setValue(String.valueOf(playerConfig.getTimeControl().getAdd()));
        updateTc(mTcAdd);
        mMinRating = preferenceScreen.findPreference(PREF_MIN_OPP_RATING);
        // updateRating clears text that is not a positive integer. For example, an unset value of
        // -1 becomes "-1" here, fails the check, and its text is emptied.
        mMinRating.setText(String.valueOf(playerConfig.getMinimalOpponentRating()));
        updateRating(mMinRating);
        mMaxRating = preferenceScreen.findPreference(PREF_MAX_OPP_RATING);
        mMaxRating.setText(String.valueOf(playerConfig.getMaximalOpponentRating()));
        updateRating(mMaxRating);
        mMinBRating = preferenceScreen.findPreference(PREF_MIN_OPP_BRATING);
        mMinBRating.setText(String.valueOf(playerConfig.getMinimalOpponentBlitzRating()));
        updateRating(mMinBRating);
        mMaxBRating = preferenceScreen.findPreference(PREF_MAX_OPP_BRATING);
        mMaxBRating.setText(String.valueOf(playerConfig.getMaximalOpponentBlitzRating()));
        updateRating(mMaxBRating);
        mTcMinMin = preferenceScreen.findPreference(PREF_TC_MIN_MIN);
        mTcMinMin.setValue(String.valueOf(playerConfig.getMinTcMin()));
        updateTc(mTcMinMin);
        mTcMinMax = preferenceScreen.findPreference(PREF_TC_MIN_MAX);
        mTcMinMax.setValue(String.valueOf(playerConfig.getMaxTcMin()));
        updateTc(mTcMinMax);
        mTcAddMin = preferenceScreen.findPreference(PREF_TC_ADD_MIN);
        mTcAddMin.setValue(String.valueOf(playerConfig.getMinTcAdd()));
        updateTc(mTcAddMin);
        mTcAddMax = preferenceScreen.findPreference(PREF_TC_ADD_MAX);
        mTcAddMax.setValue(String.valueOf(playerConfig.getMaxTcAdd()));
        updateTc(mTcAddMax);
        debug = preferenceScreen.findPreference(PREF_DEBUG);
        debug.setChecked(playerConfig.isDebug());
        sound = preferenceScreen.findPreference(PREF_SOUND);
        sound.setChecked(playerConfig.isSound());
        popup = preferenceScreen.findPreference(PREF_POPUP);
        popup.setChecked(playerConfig.isPopup());
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.action_settings);
        // The listener is attached only while resumed. Changes made while the screen is paused are
        // not copied into PlayerConfig.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().setTitle(initialTitile);
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Dispatches on the changed key, and keys not listed are ignored. Each branch reads the new
     * value from the preference field, refreshes its summary where it has one, and writes the
     * value into PlayerConfig.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Config config = Config.getInstance();
        PlayerConfig playerConfig = config.getPlayerConfig();

        if (PREF_RATING.equals(key)) {
            mRating.setSummary(mRating.getEntry());
            playerConfig.setShowRating(mRating.getValue());
        } else if (PREF_PREMOVE.equals(key)) {
            playerConfig.setPremove(premove.isChecked());
        } else if (PREF_CHAL_TC_MIN.equals(key)) {
            // The challenge time lists are parsed from the displayed entry rather than the stored
            // value. If no entry matches the value, getEntry gives null and getInt yields -1.
            CharSequence entry = mTcMin.getEntry();
            mTcMin.setSummary(entry);
            playerConfig.setTimeControlMin(getInt(entry));
        } else if (PREF_CHAL_TC_ADD.equals(key)) {
            CharSequence entry = mTcAdd.getEntry();
            mTcAdd.setSummary(entry);
            playerConfig.setTimeControlAdd(getInt(entry));
        } else if (PREF_MIN_OPP_RATING.equals(key)) {
            updateRating(mMinRating);
            playerConfig.setMinimalOpponentRating(getInt(mMinRating));
        } else if (PREF_MAX_OPP_RATING.equals(key)) {
            updateRating(mMaxRating);
            playerConfig.setMaximalOpponentRating(getInt(mMaxRating));
        } else if (PREF_MIN_OPP_BRATING.equals(key)) {
            updateRating(mMinBRating);
            playerConfig.setMinimalOpponentBlitzRating(getInt(mMinBRating));
        } else if (PREF_MAX_OPP_BRATING.equals(key)) {
            updateRating(mMaxBRating);
            playerConfig.setMaximalOpponentBlitzRating(getInt(mMaxBRating));
        } else if (PREF_TC_MIN_MIN.equals(key)) {
            updateTc(mTcMinMin);
            playerConfig.setMinTcMin(getInt(mTcMinMin));
        } else if (PREF_TC_MIN_MAX.equals(key)) {
            updateTc(mTcMinMax);
            playerConfig.setMaxTcMin(getInt(mTcMinMax));
        } else if (PREF_TC_ADD_MIN.equals(key)) {
            updateTc(mTcAddMin);
            playerConfig.setMinTcAdd(getInt(mTcAddMin));
        } else if (PREF_TC_ADD_MAX.equals(key)) {
            updateTc(mTcAddMax);
            playerConfig.setMaxTcAdd(getInt(mTcAddMax));
        } else if (PREF_NO_COMP.equals(key)) {
            playerConfig.setIgnoreComps(noComp.isChecked());
        } else if (PREF_NO_PREMOVE.equals(key)) {
            playerConfig.setNoPremove(noPremove.isChecked());
        } else if (PREF_DEBUG.equals(key)) {
            playerConfig.setDebug(debug.isChecked());
        } else if (PREF_SOUND.equals(key)) {
            playerConfig.setSound(sound.isChecked());
        } else if (PREF_POPUP.equals(key)) {
            playerConfig.setPopup(popup.isChecked());
        }
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return super.getDefaultViewModelCreationExtras();
    }

    /**
     * Trims the text and reads an empty text as -1. For example, " 1500 " gives 1500, "" gives -1
     * and "abc" gives -1.
     */
    private int getInt(EditTextPreference preference) {
        String value = preference.getText().trim();
        if (value.isEmpty()) {
            return -1;
        }
        return getInt(value);
    }

    /**
     * Same rule as the text variant, but applied to the list's stored value rather than its
     * displayed entry.
     */
    private int getInt(ListPreference preference) {
        String value = preference.getValue().trim();
        if (value.isEmpty()) {
            return -1;
        }
        return getInt(value);
    }

    /**
     * Any failure gives -1. That includes a null value, a non-numeric string such as "15m", and a
     * CharSequence that is not a String, because the cast throws and is caught.
     */
    private int getInt(CharSequence value) {
        int result;
        try {
            result = Integer.parseInt((String) value);
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    /**
     * Sets the summary to the first line of the trimmed text. If that line is not a positive
     * integer, the text is cleared so that getInt later reads it as -1, but the summary still
     * shows what was entered.
     */
    private void updateRating(EditTextPreference preference) {
        String oldText = preference.getText().trim();
        if (oldText.isEmpty()) {
            preference.setSummary("");
            return;
        }
        String newText = oldText.trim();
        int i = newText.indexOf('\n');
        if (i >= 0) {
            newText = newText.substring(0, i);
        }
        boolean bad;
        if (newText.isEmpty()) {
            bad = true;
        } else {
            try {
                int value = Integer.parseInt(newText);
                // Zero and negative numbers count as invalid, so "0" and "-1" are both cleared.
                bad = value <= 0;
            } catch (Exception e) {
                bad = true;
            }
        }
        if (bad) {
            preference.setText("");
        }
        preference.setSummary(newText);
    }

    private void updateTc(ListPreference preference) {
        String tc = preference.getValue();
        // "-1" marks an unset limit and is shown as an empty summary. Any other value is shown as
        // stored.
        preference.setSummary("-1".equals(tc) ? "" : tc);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Values changed on this screen only sit in PlayerConfig until this call writes them out.
        Config.getInstance().save();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The item may be absent from the menu, so a missing item is simply skipped.
        MenuItem item = menu.findItem(R.id.action_hall_settings);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean isDontInterrupt() {
        return true;
    }

}
