/*
 * Decides when an interstitial may appear and keeps the pacing state. An ad is allowed only when
 * the screen is interruptible, the time in adToShow has passed and the count of board openings
 * left has reached zero. A shown ad resets both, and each change is saved to Config so pacing
 * survives restarts. DScreenService calls showAd, AdEngine reports back through the listener
 * methods, and the board listener is added in startService and removed in stopService.
 */
package ru.valsatro.dchess;

import android.app.Activity;

import ru.valsatro.achess.board.IBoardListener;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.IApplicationContext;
import ru.valsatro.achess.control.IService;
import ru.valsatro.achess.control.ScreenService;

public class AdService implements IService, IBoardListener, IAdEngineListener {
    private static final long MINUTE = 60 * 1000;
    private static final long SCREEN_AD_INTERVAL = 2 * MINUTE;
    private static final long AD_INTERVAL = 5 * MINUTE;
    private static final int AD_GAMES = 3;
    private static final String AD_SHOWED = "ad_showed";
    private static final String AD_GAMES_TO_SHOW = "ad_games_to_show";
    private ScreenService screenService;
    private AdEngine adEngine;
    private Activity lastActivity;

    private long adToShow;
    private int adGamesToShow;

    @Override
    public void initService(IApplicationContext ctx) {
        screenService = ctx.getScreenService();
        adEngine = new AdEngine(ctx.getAndroidContext(), this);
        Config config = ctx.getConfig();
        // The next ad comes AD_INTERVAL after the saved show time, but not before now plus
        // SCREEN_AD_INTERVAL. A show saved ten minutes ago gives a time five minutes past, so it
        // is raised to two minutes from now, while one saved a minute ago gives four minutes from
        // now and is kept. With nothing saved, the default 0 also yields two minutes from now.
        adToShow = config.loadLong(AD_SHOWED, 0) + AD_INTERVAL;
        long nowTime = System.currentTimeMillis() + SCREEN_AD_INTERVAL;
        if (adToShow < nowTime) {
            adToShow = nowTime;
        }
        adGamesToShow = config.loadInt(AD_GAMES_TO_SHOW, AD_GAMES);
    }

    @Override
    public void startService() {
        ApplicationContext.getInstance().getBoardController().addBoardListener(this);
    }

    @Override
    public void stopService() {
        ApplicationContext.getInstance().getBoardController().removeBoardListener(this);
        if (adEngine != null) {
            adEngine.stop();
            adEngine = null;
        }
    }

    public boolean showAd(Activity activity) {
        // Kept so onAdReady can retry on the same activity when a load finishes late, until that
        // activity is destroyed.
        lastActivity = activity;
        return toShowAd() && doShowAd(activity);
    }

    private boolean doShowAd(Activity activity) {
        // Pacing resets only when the engine actually shows an ad; a false result leaves the
        // counters as they are.
        if (!adEngine.showAd(activity)) return false;
        onAdShowed();
        return true;
    }

    private void debug(String message) {
        ApplicationContext.getInstance().showMessage("AdService: " + message);
    }

    private boolean toShowAd() {
        if (adEngine == null) return false;
        if (screenService.isUninterruptible()) return false;
        if (System.currentTimeMillis() < adToShow) return false;
        // The game counter starts at AD_GAMES, so after three boardOpened calls it reaches 0 and
        // ads are allowed; it may go below zero and still allows them.
        return adGamesToShow <= 0;
    }

    @Override
    public void debug(StringBuilder buf) {
        if (buf.length() > 0) buf.append(", ");
        buf.append("Ad: games=").append(adGamesToShow);
        buf.append(", time=").append((adToShow - System.currentTimeMillis()) / 1000);
        if (adEngine != null) {
            buf.append(", ");
            adEngine.debug(buf);
        }
    }

    @Override
    public void onAdShowed() {
        long time = System.currentTimeMillis();
        adToShow = time + AD_INTERVAL;
        adGamesToShow = AD_GAMES;
        ApplicationContext ctx = ApplicationContext.getInstance();
        ctx.getConfig().saveLong(AD_SHOWED, time);
        ctx.getConfig().saveInt(AD_GAMES_TO_SHOW, adGamesToShow);
    }

    public void activityDestroyed(Activity activity) {
        if (lastActivity == activity) lastActivity = null;
    }

    @Override
    public void onAdReady() {
        if (lastActivity != null) showAd(lastActivity);
    }

    @Override
    public void onError(String message) {
        ApplicationContext.getInstance().getEventController().serverLog("AdMain: showAd error: " + message);
    }

    @Override
    public void boardOpened(int boardId, String gameName) {
        adGamesToShow -= 1;
        ApplicationContext.getInstance().getConfig().saveInt(AD_GAMES_TO_SHOW, adGamesToShow);
    }

    @Override
    public void boardClosed(int boardId) {
    }
}
