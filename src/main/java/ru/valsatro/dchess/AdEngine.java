/*
 * Wraps a Google Mobile Ads interstitial so that at most one ad is held ready. The constructor
 * starts SDK initialization, whose completion callback loads the first ad, and each dismissal of a
 * shown ad loads the next. showAd hands the held ad to an activity. When none is ready, it marks
 * that a show is waiting and starts a load, so that onAdLoaded can call the listener's onAdReady.
 * The volatile flags are shared between the SDK callbacks and callers of showAd and debug.
 */
package ru.valsatro.dchess;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Map;

import ru.valsatro.achess.control.ApplicationContext;

public class AdEngine {
    private static final String TAG = "AdEngine";
    private static final String PUBLISHER_KEY = "ca-app-pub-0000000000000000/0000000000";
    private Context androidCtx;
    private IAdEngineListener listener;

    private String initializationStatus = "NOT_INIT";
    /**
     * Set only by the SDK initialization callback; showAd starts a load only after this is true.
     */
    private volatile boolean initialized;
    private volatile boolean requesting;
    /**
     * True after a showAd call found no ad; it makes a later successful load notify the listener.
     */
    private volatile boolean waitingRequest;
    private InterstitialAdLoadCallback loadCallback;
    private FullScreenContentCallback adCallback;
    private InterstitialAd mInterstitialAd;

    public AdEngine(Context ctx, IAdEngineListener listener) {
        this.androidCtx = ctx;
        this.listener = listener;
        init(ctx);
    }

    private void init(Context ctx) {
        loadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                requesting = false;
                mInterstitialAd = ad;
                mInterstitialAd.setFullScreenContentCallback(adCallback);
                if (waitingRequest) listener.onAdReady();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Clearing the flag lets the next showAd start a new load; nothing retries here on
                // its own.
                requesting = false;
                debug("load error " + loadAdError);
                listener.onError(loadAdError.toString());
                mInterstitialAd = null;
            }
        };
        adCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                loadAdd();
            }
        };
        MobileAds.initialize(ctx, status -> {
            initialized = true;
            initializationStatus = status(status);
            loadAdd();
        });
    }

    /**
     * Reports READY if any adapter in the map is ready, and NOT_READY otherwise, including for an
     * empty map.
     */
    private String status(InitializationStatus status) {
        Map<String, AdapterStatus> statusMap = status.getAdapterStatusMap();
        for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
            AdapterStatus adapterStatus = entry.getValue();
            if (adapterStatus.getInitializationState() == AdapterStatus.State.READY) return "READY";
        }
        return "NOT_READY";

    }

    private void loadAdd() {
        // Skips the load while one is in flight or an ad is already held, so a second request is
        // not started and only one ad is cached.
        if (requesting || mInterstitialAd != null) return;
        requesting = true;
        InterstitialAd.load(androidCtx, PUBLISHER_KEY, new AdRequest.Builder().build(), loadCallback);
    }

    public boolean showAd(Activity activity) {
        InterstitialAd mInterstitialAd = this.mInterstitialAd;
        // The field is cleared before showing so the same ad is shown only once; the dismissal
        // callback then loads a replacement.
        this.mInterstitialAd = null;
        if (mInterstitialAd != null) {
            waitingRequest = false;
            mInterstitialAd.show(activity);
            return true;
        } else {
            waitingRequest = true;
            if (initialized && !requesting) loadAdd();
            return false;
        }
    }

    private void debug(String message) {
        ApplicationContext.getInstance().showMessage("AdEngine: " + message);
    }

    public void debug(StringBuilder buf) {
        buf.append("AdEngine: initialized=").append(initialized).append(",");
        buf.append(initializationStatus);
        buf.append(", requesting=").append(requesting);
        buf.append(", waitingToLoad=").append(waitingRequest);
        buf.append(", loaded=").append(mInterstitialAd != null);
    }

    public void stop() {
    }
}
