/*
 * Holds the app's runtime settings in one object built from an Android context: server values from
 * resources, metrics of the default display, and user settings and credentials from the default
 * shared preferences. The constructor must read the display metrics before it derives the row
 * height. Only then does it load preferences, and a stored row height there replaces the derived
 * one. The last object built is kept in a static field for the no-argument getInstance. The small
 * load and save helpers reach preferences through ApplicationContext, so it must be set up first,
 * and save only notifies a registered listener.
 */
package ru.valsatro.achess.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import java.util.UUID;

import ru.valsatro.achess.board.BoardImages;
import ru.valsatro.achess.hall.HallImages;
import ru.valsatro.achess.hall.IHallImages;
import ru.valsatro.achess.net.Uconfig;
import ru.valsatro.achess.util.DeviceUuidFactory;
import ru.valsatro.achess.util.TimeControl;
import ru.valsatro.dchess.R;

public class Config {
    private static final String ROW_HEIGHT = "rowHeight";
    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String DEFAULT_LOGIN = "guest";
    private static final String DEFAULT_APP_CODE = "achess";
    /**
     * Keys for the trial, reminder and subscription flags; each is stored as an int and turned
     * into a boolean when preferences are loaded.
     */
    private static final String TRIAL_EXPIRATION = "color_sub3";
    private static final String SUB_EXP_DONT_REMIND = "color_dnr2";
    private static final String SUBSCRIBED = "color_sb";

    /**
     * Builds a new object on every call; its constructor also replaces the shared instance.
     */
    public static Config getInstance(Context androidContext) {
        return new Config(androidContext);
    }

    /**
     * Returns the object most recently built, or null if none has been built yet.
     */
    public static Config getInstance() {
        return instance;
    }

    public interface IConfigUpdateListener {
        void configUpdated();
    }
    private volatile IConfigUpdateListener listener;
    private static final String TAG = "Config";
    private String appCode = DEFAULT_APP_CODE;


    /**
     * Fallback row height, used when the resource value is not positive; the unit is a
     * ten-thousandth of an inch, since checkRowHeightInches multiplies it by 0.0001 to compare it
     * with screen inches.
     */
    private final static int DEFAULT_ROW_HEIGHT = 2000;
    /**
     * Most rows the longer screen side may hold before the row height is enlarged to fit exactly
     * this many.
     */
    private final static int DEFAULT_ROWS_NUM = 22;
    private final String host;
    private final int port;
    private final int zone;
    private final String archieveProvider;
    private final String version;
    private final UUID uuid;
    private final int maxOpenGames;
    private PlayerConfig playerConfig;
    private final IHallImages hallImages;
    private final BoardImages boardImages;
    private final int xdpi;
    private final int ydpi;
    private final int heightPixels;
    private final int widthPixels;
    private final float dpToPxCoef;
    private Credentials cred;
    private int rowHeightInches;
    private int dbId;
    private String appFullName;
    public final static int FOLLOW_SERVICE = 1;
    private int[] allowedServices;
    private volatile boolean dnd;
    /**
     * Byte XORed into every password byte before storing and after reading; applying it twice
     * gives back the original bytes.
     */
    private static byte PWD_MASK = (byte)'V';
    private boolean trialExpired;
    private boolean subExpDontRemind;
    private boolean wasSubscribed;
    /**
     * Assigned as the last step of the constructor, so it always refers to the newest Config.
     */
    public static Config instance;
    private Config(Context ctx) {
        uuid = DeviceUuidFactory.getDeviceUuid(ctx);
        final Resources resources = ctx.getResources();
        appFullName = resources.getString(R.string.app_name);
        host = resources.getString(R.string.host);
        // The port is fixed here, unlike the host and zone, which come from resources.
        port = 8080;
        zone = resources.getInteger(R.integer.zone);
        archieveProvider = resources.getString(R.string.archieve_provider);
        maxOpenGames = resources.getInteger(R.integer.maxOpenGames);

        playerConfig = new PlayerConfig();
        hallImages = new HallImages(resources);

        boardImages = new BoardImages(resources);
        version = resources.getString(R.string.version);

        int row_height = ctx.getResources().getInteger(R.integer.row_height);
        if (row_height <= 0) {
            row_height = DEFAULT_ROW_HEIGHT;
        }

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        xdpi = (int)metrics.xdpi;
        ydpi = (int)metrics.ydpi;
        heightPixels = metrics.heightPixels;
        widthPixels = metrics.widthPixels;
        // Pixel size of 1000 dp; the three extra digits let dpToPx scale small integer sizes with
        // little rounding loss.
        dpToPxCoef = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1000, metrics);

        // Must follow the metrics assignments, since the check reads them; load then may replace
        // the result with a saved height.
        rowHeightInches = checkRowHeightInches(row_height);
        load(PreferenceManager.getDefaultSharedPreferences(ctx));
        instance = this;
    }

    public void set(Uconfig uc) {
        playerConfig.set(uc);
    }

    /**
     * Replaces the player config with a fresh one and clears the service list, so isServiceAllowed
     * returns false until setAllowedServices runs again; preferences are not reloaded here.
     */
    public void reset() {
        playerConfig = new PlayerConfig();
        allowedServices = null;
    }

    /**
     * Linear search of the id list; a null list, before setAllowedServices or after reset, allows
     * nothing.
     */
    public boolean isServiceAllowed(int gt) {
        if (allowedServices == null) {
            return false;
        }
        for(int s : allowedServices) {
            if (s == gt) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the height in memory and saves it under the row height key, which load reads back
     * and applies when it is positive.
     */
    public void setRowHeightInches(int rowHeightInches, SharedPreferences prefs) {
        this.rowHeightInches = rowHeightInches;
        saveInt(ROW_HEIGHT, rowHeightInches);
    }

    /**
     * A null credential changes nothing. Otherwise the id and credential are kept in memory, and
     * the login and masked password are written with apply, which commits asynchronously; a null
     * password is stored as an empty string.
     */
    public void setCredentials(int dbId, Credentials cred, SharedPreferences sp) {
        if (cred == null) {
            return;
        }
        this.dbId = dbId;
        this.cred = cred;
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(LOGIN, cred.getLogin());
        String password = cred.getPassword();
        if (password != null) {
            password = cipher(password);
        } else {
            password = "";
        }
        editor.putString(PASSWORD, password);
        editor.apply();
    }

    /**
     * Stores the default guest credential with database id 0; its password is null, so an empty
     * string is saved.
     */
    public void setGuestCredentials() {
        ApplicationContext ctx = ApplicationContext.getInstance();
        Context androidContext = ctx.getAndroidContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(androidContext);
        setCredentials(0, new Credentials(), sp);
    }

    /**
     * XORs each byte of the string's default-charset encoding with the mask; the same call both
     * masks and unmasks.
     */
    private String cipher(String s) {
        byte[] buf = s.getBytes();
        for(int i = 0; i < buf.length; ++i) {
            buf[i] = (byte)(buf[i] ^ PWD_MASK);
        }
        return new String(buf);
    }

    /**
     * These helpers look up the default preferences through ApplicationContext on each call, so
     * that context must already hold an Android context.
     */
    public long loadLong(String name, long dflt) {
        Context ctx = ApplicationContext.getInstance().getAndroidContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getLong(name, dflt);
    }

    public void saveLong(String name, long value) {
        Context ctx = ApplicationContext.getInstance().getAndroidContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(name, value);
        editor.apply();
    }
    public int loadInt(String name, int dflt) {
        Context ctx = ApplicationContext.getInstance().getAndroidContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getInt(name, dflt);
    }

    public void saveInt(String name, int value) {
        Context ctx = ApplicationContext.getInstance().getAndroidContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(name, value);
        editor.apply();
    }

    /**
     * Copies user preferences into the player config and this object; a missing entry takes the
     * default written in its call, such as no rating type, sound and popups on, premove off.
     */
    private void load(SharedPreferences sp) {

        playerConfig.setShowRating(sp.getString("pref_ratingType", null));
        playerConfig.setPremove(sp.getBoolean("pref_premove", false));
        playerConfig.setSound(sp.getBoolean("pref_sound", true));
        playerConfig.setPopup(sp.getBoolean("pref_popup", true));
        playerConfig.setIgnoreComps(sp.getBoolean("pref_no_comp", false));
        playerConfig.setNoPremove(sp.getBoolean("pref_no_premove", false));

        // Time control minutes and increment are stored as strings, so loadSInt parses them with
        // the TimeControl defaults as fallback.
        int minutes = loadSInt(sp, "pref_chal_tcmin", TimeControl.MIN_DEFAULT);
        int incr = loadSInt(sp, "pref_chal_tcadd", TimeControl.ADD_DEFAULT);
        playerConfig.setTimeControl(new TimeControl(minutes, incr));
        boolean digits = sp.getBoolean("pref_board_digits", false);
        playerConfig.setBoardShowDigits(digits);


        // Zero or a missing value keeps the height derived in the constructor.
        int rowHeight = sp.getInt(ROW_HEIGHT, 0);
        if (rowHeight > 0) {
            rowHeightInches = rowHeight;
        }

        // With no stored login the name is guest; a stored password is unmasked with the same XOR
        // used when it was saved.
        String login = sp.getString(LOGIN, DEFAULT_LOGIN);
        String password = sp.getString(PASSWORD, null);

        if (password != null) {
            password = cipher(password);
        }

        cred = new Credentials(login, password);

        // A missing trial value reads as 1, so the trial counts as running until setTrialExpired
        // has saved -1.
        int x = sp.getInt(TRIAL_EXPIRATION, 1);
        trialExpired = x <= 0;

        x = sp.getInt(SUB_EXP_DONT_REMIND, 0);
        subExpDontRemind = x > 0;

        x = sp.getInt(SUBSCRIBED, 0);
        wasSubscribed = x > 0;
    }
    /**
     * These setters only write preferences; the matching boolean fields pick up the new values
     * when load runs in a newly built Config.
     */
    public void setTrialExpired() {
        saveInt(TRIAL_EXPIRATION, -1);
    }

    public void setSubExpDontRemind() {
        saveInt(SUB_EXP_DONT_REMIND, 1);
    }

    public void setSubscribed() {
        saveInt(SUBSCRIBED, 1);
    }

    /**
     * Returns def for a missing key or text that is not an int; spaces are trimmed first, so " 15
     * " gives 15 and "abc" gives def.
     */
    private int loadSInt(SharedPreferences sp, String key, int def) {
        int v;
        String s = sp.getString(key, null);
        if (s == null) {
            return def;
        }
        s = s.trim();
        try {
            v = Integer.parseInt(s);
        } catch (Exception e) {
            v = def;
        }
        return v;
    }

    /**
     * Writes nothing itself; it only notifies the registered listener, if there is one.
     */
    public void save() {
        if (listener != null) {
            listener.configUpdated();
        }
    }

    /**
     * Counts how many rows of height rhp fit along the longer screen side, measured in inches with
     * that side's dpi. Example: 2000 pixels at 400 dpi is 5 inches; rhp 2000 is 0.2 inch, so 25
     * rows fit, more than 22, and the height becomes 10000*5/22, or 2272. With rhp 2500 only 20
     * rows fit and 2500 is returned.
     */
    private int checkRowHeightInches(int rhp) {
        int h,w;

        if (heightPixels > widthPixels) {
            h = heightPixels;
            w = ydpi;
        } else {
            h = widthPixels;
            w = xdpi;
        }
        float rh = h/(float)w;
        float r = (float) (0.0001*rhp);

        int rows = (int)(rh/r);

        if (rows > DEFAULT_ROWS_NUM) {
            return (int) (10000.0*rh/DEFAULT_ROWS_NUM);
        } else {
            return rhp;
        }
    }

    /**
     * Adds 0.5 before truncating, which rounds non-negative sizes; at density 1.5 the coefficient
     * is 1500, so n 7 gives 10.5 + 0.5, which becomes 11.
     */
    public int dpToPx(int n) {
        return (int) (dpToPxCoef*n/1000.0+0.5);
    }

    public String getAppFullName() {
        return appFullName;
    }

    public void setAppFullName(String appFullName) {
        this.appFullName = appFullName;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getAppName() {
        return appCode;
    }

    public String getArchiveProvider() {
        return archieveProvider;
    }

    public BoardImages getBoardImages() {
        return boardImages;
    }

    public Credentials getCredentials() {
        return cred;
    }

    public int getDbId() {
        return dbId;
    }

    public IHallImages getHallImages() {
        return hallImages;
    }

    public int getHeightPixels() {
        return heightPixels;
    }

    public String getHost() {
        return host;
    }

    public int getMaxOpenGames() {
        return maxOpenGames;
    }

    public PlayerConfig getPlayerConfig() {
        return playerConfig;
    }

    public int getPort() {
        return port;
    }

    public int getRowHeightInches() {
        return rowHeightInches;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getVersion() {
        return version;
    }

    public int getWidthPixels() {
        return widthPixels;
    }

    public int getXdpi() {
        return xdpi;
    }

    public int getYdpi() {
        return ydpi;
    }

    public int getZone() {
        return zone;
    }

    public void setAllowedServices(int[] allowedServices) {
        this.allowedServices = allowedServices;
    }

    public void setDnd(boolean dnd) {
        this.dnd = dnd;
    }

    public boolean isDnd() {
        return dnd;
    }

    public boolean isTrialExpired() {
        return trialExpired;
    }

    public boolean isSubExpDontRemind() {
        return subExpDontRemind;
    }

    public boolean wasSubscribed() {
        return wasSubscribed;
    }

    public void setConfigUpdateListener(IConfigUpdateListener listener) {
        this.listener = listener;
    }
}
