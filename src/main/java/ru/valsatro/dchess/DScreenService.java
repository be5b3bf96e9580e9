/*
 * Screen service that tries to show an interstitial through AdService on each service call and
 * runs the default screen service work only when no ad was shown.
 */
package ru.valsatro.dchess;

import android.app.Activity;

import ru.valsatro.achess.control.IApplicationContext;
import ru.valsatro.achess.control.ScreenService;

public class DScreenService extends ScreenService {
    private static final String TAG = "DScreenService";
    private AdService adService;

    @Override
    public void initService(IApplicationContext ctx) {
        super.initService(ctx);
        adService = ((AdApplicationContext) ctx).getAdService();
    }

    @Override
    public void service(Activity ctx) {
        if (!adService.showAd(ctx)) super.service(ctx);
    }
}
