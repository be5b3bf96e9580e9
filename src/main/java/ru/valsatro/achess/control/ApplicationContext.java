/*
 * Acts as the process-wide hub: it builds the hall, event, network, board and main controllers and
 * the screen service, hands itself to each through initService, and starts or stops them together.
 * Activity start and stop callbacks are counted to tell whether any screen is visible. When none
 * is, all services are stopped after a delay of at least STOP_DELAY and no shorter than the
 * running game's remaining time; a start within that delay cancels it. It also remembers the game
 * whose screen closed last, and holds a short-lived store of objects saved and later taken back by
 * int key.
 */
package ru.valsatro.achess.control;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.TimerTask;

import ru.valsatro.achess.MainActivity;
import ru.valsatro.achess.board.BoardController;
import ru.valsatro.achess.board.IGameProvider;
import ru.valsatro.achess.game.pager.GameActivity;
import ru.valsatro.achess.hall.HallController;
import ru.valsatro.achess.menu.MenuAction;
import ru.valsatro.achess.net.NetworkController;
import ru.valsatro.achess.util.Util;
import ru.valsatro.achess.util.Util25;
import ru.valsatro.achess.util.Util26;
import ru.valsatro.achess.util.XparseArray;
import ru.valsatro.dchess.R;

public class ApplicationContext implements IApplicationContext {

    /**
     * How long, in milliseconds, a saved context entry is kept before checkMessages discards it
     * when an activity is destroyed.
     */
    private static final long MESSAGES_LIFETIME= 5000;

    /**
     * Minimum delay, in milliseconds, between the last visible activity stopping and the services
     * being stopped.
     */
    private static final long STOP_DELAY= 30000;

    private static final String TAG = "Ctx";

    private Context androidContext;
    private MenuAction menuRequest;

    private BoardController boardController;
    private Config config;
    private Controller controller;
    private DrawerContext drawerContext;
    private EventController eventController;
    private HallController hall;
    private NetworkController net;
    private ScreenService screenService;
    private Activity lastActivity;
    /**
     * Id of the game whose screen was the last visible one to stop; zero means none.
     */
    private transient int lastGameId;
    /**
     * Both counters only grow; their difference is the number of started activities not yet
     * stopped.
     */
    private int activitiesStarted;
    private int activitiesStopped;
    private volatile boolean started;
    /**
     * Pending delayed stop, or null when none is scheduled.
     */
    private TimerTask stoppingTask;
    private Util util;

    private IGameProvider gameProvider;

    private static ApplicationContext instance;

    /**
     * Saved context objects keyed by the low 32 bits of the current time in milliseconds.
     */
    private XparseArray<Object> messages;

    public ApplicationContext(Context androidContext) {
        // Android 8.0 (API 26) and later get Util26; older versions get Util25.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            util= new Util26();
        } else {
            util= new Util25();
        }
        this.androidContext = androidContext;
        // The static instance is published before the services are built, so code run during their
        // construction can already reach it through getInstance.
        instance= this;
        // Writes the hall preference defaults only if they were never set, as the false argument
        // requests.
        PreferenceManager
                .setDefaultValues(androidContext, R.xml.hall_prefs, false);
        config= Config.getInstance(androidContext);
        hall= new HallController();
        eventController= new EventController();
        net= new NetworkController();
        boardController= new BoardController();
        controller= new Controller();
        messages= new XparseArray<>();
        screenService= createScreenService();
        drawerContext= new DrawerContext();
    }

    public ScreenService createScreenService() {
        return new ScreenService();
    }

    /**
     * Wiring runs only after every service exists, so a service can look up any other through this
     * context during initService.
     */
    public void init() {
        hall.initService(this);
        eventController.initService(this);
        net.initService(this);
        boardController.initService(this);
        controller.initService(this);
        screenService.initService(this);
    }

    /**
     * Start all services
     */
    public void start() {
        // The started flag makes repeated calls, one per activity start, do nothing while services
        // run; init runs again on each restart after stop.
        if (!started) {
            init();
            hall.startService();
            net.startService();
            boardController.startService();
            controller.startService();
            eventController.startService();
            screenService.startService();
            started= true;
        }
    }


    /**
     * Stop all services
     */
    public void stop() {
        net.stopService();
        eventController.stopService();
        hall.stopService();
        boardController.stopService();
        controller.stopService();
        screenService.stopService();
        // Also stops the shared timer and drops all saved context entries, so keys handed out
        // earlier no longer resolve.
        util.stopTimer();
        messages.clear();
        started= false;
    }

    public void debug() {
        if (!started) {
            return;
        }
        StringBuilder sb= new StringBuilder(256);
        debug(sb);
        showMessage(sb.toString());
    }

    public void debug(StringBuilder sb) {
        // An exception from any service is appended to the report, and the services after it are
        // skipped.
        try {
            net.debug(sb);
            eventController.debug(sb);
            hall.debug(sb);
            boardController.debug(sb);
            controller.debug(sb);
            screenService.debug(sb);
        } catch (Exception ex) {
            sb.append(ex);
        }
    }

    /**
     * Show message to User
     *
     * @param msg message to user
     */
    @Override
    public void showMessage(String msg) {
        // User messages become lines in the hall chat, so debug output appears there too.
        hall.getChatModel().addChatMsg(msg);
    }

    @Override
    public Context getAndroidContext() {
        return androidContext;
    }

    @Override
    public BoardController getBoardController() {
        return boardController;
    }

    @Override
    public boolean getBoolean(int id, boolean def) {
        try {
            return androidContext.getResources().getBoolean(id);
        } catch (Exception ex) {
            return def;
        }
    }

    @Override
    public boolean toBeTransliterated() {
        return getBoolean(R.bool.transliteration, true);
    }

    @Override
    public Config getConfig() {
        return config;
    }


    @Override
    public Controller getController() {
        return controller;
    }


    public DrawerContext getDrawerContext() {
        return drawerContext;
    }

    @Override
    public EventController getEventController() {
        return eventController;
    }

    public IGameProvider getGameProvider() {
        return gameProvider;
    }

    @Override
    public HallController getHallController() {
        return hall;
    }

    public Activity getLastActivity() {
        return lastActivity;
    }

    public int getLastGameId() {
        return lastGameId;
    }

    @Override
    public String getString(int id) {
        return androidContext.getResources().getString(id);
    }

    public MenuAction getMenuRequest() {
        return menuRequest;
    }

    @Override
    public NetworkController getNetworkController() {
        return net;
    }

    @Override
    public ScreenService getScreenService() {
        return screenService;
    }

    /**
     * Are the services started?
     *
     * @return true if the services are started
     */
    public boolean isActive() {
        return started;
    }

    /**
     * Is any activity started?
     *
     * @return true if more activities were started than stopped
     */
    public boolean isApplicationVisible() {
        return activitiesStarted > activitiesStopped;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * The pending stop is cancelled before the counter rises, so returning within the delay keeps
     * services running.
     */
    public void onActivityStarted(Activity activity) {
        this.lastActivity= activity;
        TimerTask task= stoppingTask;
        if (task != null) {
            task.cancel();
            stoppingTask= null;
        }
        activitiesStarted++;
        start();
        // The remembered game id survives only when this is the sole visible activity and it is a
        // MainActivity; any other start forgets it.
        if (!isFirstActivity() || !(activity instanceof MainActivity)) {
            lastGameId= 0;
        }
    }

    public void onActivityStopped(Activity activity) {
        activitiesStopped++;
        // Forgotten first, then set again only if this stop leaves nothing visible and the stopped
        // screen is a GameActivity.
        lastGameId= 0;
        if (!isApplicationVisible()) {
            if (activity instanceof GameActivity) {
                lastGameId= ((GameActivity) activity).getGameId();
            }
            if (stoppingTask == null) {
                // stop services after a delay, not earlier than the running game's time runs out
                long sd= boardController.getGameTimeLeft();
                if (sd < STOP_DELAY) {
                    sd= STOP_DELAY;
                }
                stoppingTask= new TimerTask() {
                    @Override
                    public void run() {
                        // Cleared first so a later stop can schedule a new task; visibility is
                        // checked again because an activity may have started since scheduling.
                        stoppingTask= null;
                        if (!isApplicationVisible()) {
                            ApplicationContext.this.stop();
                        }
                    }
                };
                util().getTimer().schedule(stoppingTask, sd);
            }
        }
    }

    public void onActivityDestroyed(Activity activity) {
        if (lastActivity == activity) {
            lastActivity= null;
        }
        checkMessages();
    }

    public boolean needToRepair() {
        return boardController.needToRepair();
    }

    private void checkMessages() {
        // The cutoff is now minus 5 000 ms, truncated to int like the keys saveContext makes.
        int t= (int)(System.currentTimeMillis() - MESSAGES_LIFETIME);
        messages.clearBelow(t);
    }

    public int saveContext(Object param) {
        // On a collision the key goes up by one until it is free, so two saves in the same
        // millisecond get distinct keys.
        int t= (int) System.currentTimeMillis();
        while (messages.get(t) != null) {
            t++;
        }
        messages.put(t, param);
        return t;
    }

    public Object getContext(int ix) {
        return messages.remove(ix);
    }

    public static ApplicationContext getInstance() {
        return instance;
    }

    private boolean isFirstActivity() {
        return (activitiesStarted - activitiesStopped) == 1;
    }

    public static void setInstance(ApplicationContext instance) {
        ApplicationContext.instance= instance;
    }

    public int clearLastGameId() {
        // Returns the remembered id and resets it to zero, so it is handed out once.
        int id= lastGameId;
        lastGameId= 0;
        return id;
    }

    public void setGameProvider(IGameProvider gameProvider) {
        this.gameProvider= gameProvider;
    }

    public void setLastGameId(int lastGameId) {
        this.lastGameId= lastGameId;
    }

    public void setMenuRequest(MenuAction menuRequest) {
        this.menuRequest= menuRequest;
    }

    @Override
    public boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager)
                androidContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = (cm != null)? cm.getActiveNetworkInfo(): null;
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public Util util() {
        return util;
    }
}
