/*
 * Extends the shared application context with an ad service whose lifecycle follows the context.
 * The service is created in the constructor, which also sets a protocol extension, initialized in
 * init, started once in start, stopped in stop, and told of destroyed activities. It also supplies
 * DScreenService, which reaches the ad service through getAdService.
 */
package ru.valsatro.dchess;

import android.app.Activity;
import android.content.Context;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.ScreenService;
import ru.valsatro.dchess.net.ProtoExtension;

public class AdApplicationContext extends ApplicationContext {
    private AdService adService;

    public AdApplicationContext(Context androidCtx) {
        super(androidCtx);
        adService = new AdService();
        getNetworkController().setProtoExtension(new ProtoExtension());
    }

    @Override
    public void init() {
        super.init();
        adService.initService(this);
    }

    @Override
    public void start() {
        // Read before super.start() changes it, so a repeated start does not add the ad service's
        // board listener a second time.
        boolean defer = isStarted();
        super.start();
        if (defer) return;
        adService.startService();
    }

    @Override
    public void stop() {
        super.stop();
        adService.stopService();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        adService.activityDestroyed(activity);
    }

    @Override
    public void debug(StringBuilder buf) {
        super.debug(buf);
        if (isStarted()) {
            adService.debug(buf);
        }
    }

    @Override
    public ScreenService createScreenService() {
        return new DScreenService();
    }

    public AdService getAdService() {
        return adService;
    }
}
