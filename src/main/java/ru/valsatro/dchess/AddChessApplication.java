/*
 * Builds AdApplicationContext as the application's context and sets its app code and full name,
 * the latter taken from the free app-name string resource.
 */
package ru.valsatro.dchess;

import ru.valsatro.achess.AChessApplication;
import ru.valsatro.achess.control.ApplicationContext;

public class AddChessApplication extends AChessApplication {
    private static final String APP_CODE = "dchess";

    @Override
    public ApplicationContext createContext() {
        AdApplicationContext context = new AdApplicationContext(getApplicationContext());
        context.getConfig().setAppCode(APP_CODE);
        context.getConfig().setAppFullName(context.getString(R.string.app_name_free));
        return context;
    }
}
