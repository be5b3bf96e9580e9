/*
 * Base activity that drives sign-in and registration. Submitting the login dialog stores the
 * credentials in a UserRegModel and sends an AUTH_REQ event. The server's reply returns through
 * onAuthResponse: on success it records the allowed services and saves the credentials, and
 * otherwise it reopens the login dialog with an error. Submitting the registration form passes it
 * to the same model, whose observer turns the result code into a message and then shows activation
 * info or reopens the form. The model lives in a retained ContextFragment so it survives activity
 * recreation, while each activity instance registers its own observer.
 */
package ru.valsatro.achess.hall;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import ru.valsatro.achess.ContextFragment;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.Credentials;
import ru.valsatro.achess.control.LoadObserver;
import ru.valsatro.achess.control.LoadingState;
import ru.valsatro.achess.drawer.GameAwareDrawerActivity;
import ru.valsatro.achess.menu.ActivityType;
import ru.valsatro.achess.net.ProtoConsts;
import ru.valsatro.achess.util.IDialogListener;
import ru.valsatro.dchess.R;

public abstract class RegActivity extends GameAwareDrawerActivity implements IDialogListener, IAuthListener {

    private static final String TAG = "RA";

    /**
     * Result codes compared with RegContext.getResult in loadSucceeded. Any other value, or a
     * missing result, shows the generic error.
     */
    private static final int OK = 0;
    private static final int NO_EMAIL = 16;
    private static final int LOGIN_NOT_UNIQUE = 17;
    private static final int NO_PASSWORD = 18;
    private static final int NO_PASSWORD2 = 19;
    private static final int PASSWORDS_DIFFER = 20;
    private static final int NO_LOGIN = 21;
    private static final int NO_EMAIL2 = 33;
    private static final int EMAIL_NOT_UNIQUE = 31;
    private static final int EMAIL_INVALID = 30;
    private static final int EMAIL_SEND_ERROR = 39;
    private static final int EMAIL_DIFFER = 35;
    private static final int PASSWORD_TOO_SHORT = 47;
    private static final int PASSWORD_TOO_SIMPLE = 48;
    /**
     * Dialog ids passed into the dialogs and handed back to onDialogComplete. Only REG_DIALOG and
     * NEW_REG_DIALOG are acted on there.
     */
    protected static final int ACTIVATION_DIALOG = 3;
    protected static final int REG_DIALOG = 1;
    protected static final int NEW_REG_DIALOG = 2;
    protected static final int HELP_DIALOG = 4;

    private ApplicationContext ctx;
    private LoadObserver regListener;
    /**
     * Stays null until a retained model is found in onCreate or one is created on the first
     * submit.
     */
    private UserRegModel regModel;

    private static final String TAG_REG_CONTEXT = "regContext";

    public RegActivity(int creditsPosition, int titleId, ActivityType menuType) {
        super(creditsPosition, titleId, menuType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = ApplicationContext.getInstance();
        // With false, no model is created here. This only picks up a model retained from before
        // recreation, so a registration in progress keeps its state.
        regModel = findRegModel(false);
        // Has an effect only if a model already exists. Otherwise the observer is attached in
        // processNewReg.
        regListen();
    }

    @Override
    public void onStart() {
        // The auth listener is attached only between onStart and onStop, so replies arriving while
        // stopped are not delivered here. It is attached before super.onStart() starts the
        // services, so the reply to the first sign-in is not missed.
        ctx.getHallController().setAuthListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ctx.getHallController().clearAuthListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The model outlives this activity in the retained fragment; a recreated activity
        // registers its own observer.
        if (regListener != null) regModel.unregisterObserver(regListener);
    }

    /**
     * Returns the model held by the retained fragment with the regContext tag. If there is none,
     * it creates and adds such a fragment only when create is true, and otherwise returns null.
     * commit() runs later, so callers keep the returned model in the field, because an immediate
     * tag lookup could still miss it.
     */
    private UserRegModel findRegModel(boolean create) {
        ContextFragment contextFragment = (ContextFragment) getSupportFragmentManager().findFragmentByTag(TAG_REG_CONTEXT);
        if (contextFragment != null) {
            return (UserRegModel) contextFragment.getSavedContext();
        } else if (create) {
            UserRegModel regModel = new UserRegModel();
            ContextFragment<UserRegModel> fragment = new ContextFragment<>();
            fragment.setContext(regModel);
            fragment.setRetainInstance(true);
            getSupportFragmentManager().beginTransaction().add(fragment, TAG_REG_CONTEXT).commit();
            return regModel;
        } else {
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_reg) {
            reg();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void regListen() {
        // The null check on regListener keeps repeated calls from registering a second observer.
        if (regModel != null && regListener == null) {
            regListener = new LoadObserver() {

                @Override
                public void loadSucceeded() {
                    // Called first so the spinner reflects the finished state before any dialog
                    // opens.
                    updateProgressBar();
                    if (regModel == null) {
                        return;
                    }
                    int resultId = R.string.error;
                    boolean activation = false;

                    UserRegModel.RegContext context = regModel.getContext();
                    // A missing context or result leaves resultId at the generic error. For
                    // example, a result of 17 shows login_not_unique and reopens the form.
                    Integer mayBeRes = context != null ? context.getResult() : null;
                    if (mayBeRes != null) {
                        int res = mayBeRes;
                        switch (res) {
                            case OK:
                                resultId = R.string.success;
                                activation = true;
                                break;
                            case NO_EMAIL:
                                resultId = R.string.no_email;
                                break;
                            case NO_EMAIL2:
                                resultId = R.string.no_email2;
                                break;
                            case EMAIL_INVALID:
                                resultId = R.string.email_invalid;
                                break;
                            case EMAIL_NOT_UNIQUE:
                                resultId = R.string.email_not_unique;
                                break;
                            case EMAIL_SEND_ERROR:
                                resultId = R.string.email_send_error;
                                break;
                            case EMAIL_DIFFER:
                                resultId = R.string.email_diff;
                                break;
                            case LOGIN_NOT_UNIQUE:
                                resultId = R.string.login_not_unique;
                                break;
                            case NO_LOGIN:
                                resultId = R.string.no_login;
                                break;
                            case NO_PASSWORD:
                                resultId = R.string.no_password;
                                break;
                            case NO_PASSWORD2:
                                resultId = R.string.no_password2;
                                break;
                            case PASSWORDS_DIFFER:
                                resultId = R.string.password_diff;
                                break;
                            case PASSWORD_TOO_SHORT:
                                resultId = R.string.password_too_short;
                                break;
                            case PASSWORD_TOO_SIMPLE:
                                resultId = R.string.password_too_simple;
                                break;
                            default: // Failure
                                resultId = R.string.error;
                                break;
                        }
                    }

                    String message = getResources().getString(resultId);

                    Toast.makeText(getApplicationContext(), resultId, Toast.LENGTH_SHORT).show();
                    // Success opens the login dialog prefilled with the new account. Any other
                    // outcome reopens the registration form with the message, keeping the entered
                    // data.
                    if (activation) {
                        showActivationInfo(context);
                    } else {
                        newreg(message);
                    }
                }

                @Override
                public void loadFailed() {
                    String message = getResources().getString(R.string.error);
                    newreg(message);
                    updateProgressBar();
                    Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void loadStarted() {
                    updateProgressBar();
                }
            };
            regModel.registerObserver(regListener);
        }
    }

    private void updateProgressBar() {
        // The spinner is shown only while the model's state is STARTED. Each observer callback
        // calls this method to refresh it.
        setProgressBarIndeterminateVisibility(regModel != null && regModel.getLoadingState() == LoadingState.STARTED);
    }

    protected void reg() {
        reg(null);
    }

    /**
     * Prefers the credentials from the latest attempt held by the model, and falls back to the
     * saved config.
     */
    private Credentials getCredentials() {
        if (regModel != null) {
            Credentials credentials = regModel.getCredentials();
            if (credentials != null) {
                return credentials;
            }
        }
        return Config.getInstance().getCredentials();
    }

    private void reg(String message) {
        // Marked active before showing the dialog. It is cleared in onDialogComplete whatever the
        // outcome, and a dialog closed with ok false does nothing further.
        setDialogActive(true);
        RegDialog regDialog = RegDialog.create(REG_DIALOG, message, getCredentials(), this);
        regDialog.show(getSupportFragmentManager(), "Reg");
    }

    @Override
    public void onDialogComplete(int dialogId, boolean ok, Object result) {
        setDialogActive(false);
        if (ok) {
            if (dialogId == REG_DIALOG) {
                processReg((Credentials) result);
            } else if (dialogId == NEW_REG_DIALOG) {
                processNewReg((UserRegModel.RegContext) result);
            }
        }
    }

    private void processReg(Credentials result) {
        // A null result from the login dialog switches to the registration form.
        if (result == null) {
            newreg(null);
        } else {
            final ApplicationContext ctx = ApplicationContext.getInstance();
            if (regModel == null) {
                regModel = findRegModel(true);
            }
            if (regModel != null) {
                // The current hall member id is stored with the credentials, so onAuthResponse can
                // check that the reply belongs to this attempt before saving them.
                regModel.setCredentials(ctx.getHallController().getMemID(), result);
            }
            // The reply to this request comes back through onAuthResponse.
            ctx.getEventController().putEvent(ProtoConsts.AUTH_REQ, ProtoConsts.SEND, true, 0, result, 0);
        }
    }

    private void processNewReg(UserRegModel.RegContext result) {
        if (regModel == null) {
            regModel = findRegModel(true);
        }
        if (regModel != null) {
            // Starts the registration in the model, then attaches the observer if this is the
            // first model this activity holds.
            regModel.newreg(result);
            regListen();
        }
    }

    private void newreg(String message) {
        setDialogActive(true);
        UserRegModel.RegContext context = null;
        if (regModel != null) {
            context = regModel.getContext();
        }
        // Passing the model's context refills the form with what was entered before.
        NewRegDialog newRegDialog = NewRegDialog.create(NEW_REG_DIALOG, message, context, this);
        newRegDialog.show(getSupportFragmentManager(), NewRegDialog.TAG);
    }

    private void showActivationInfo(UserRegModel.RegContext regContext) {
        setDialogActive(true);
        // The activation message is formatted with the email that was registered.
        String message = getString(R.string.activation_info, regContext.getEmail());
        Credentials credentials = new Credentials(regContext.getLogin(), regContext.getPassword());
        RegDialog regDialog = RegDialog.create(REG_DIALOG, message, credentials, this);
        regDialog.showNow(getSupportFragmentManager(), RegDialog.TAG);
        // The dialog fills in only the login; the new password is filled in here.
        ((TextView) regDialog.getDialog().findViewById(R.id.password)).setText(credentials.getPassword());
    }

    /**
     * Maps the auth state to an error message, with AUTH_OK leaving it null. The three
     * activation-related states share one message. Errors reopen the login dialog through
     * runOnUiThread, while the success path runs on the calling thread.
     */
    @Override
    public void onAuthResponse(int memId, int state, int[] data) {
        String message = null;
        switch (state) {
            case ProtoConsts.AUTH_OK:
                break;
            case ProtoConsts.AUTH_INCR_STATE:
                message = getString(R.string.auth_inc_state_err);
                break;
            case ProtoConsts.AUTH_PSW_ERR:
                message = getString(R.string.auth_pwd_err);
                break;
            case ProtoConsts.AUTH_DB_ERR:
                message = getString(R.string.auth_db_err);
                break;
            case ProtoConsts.AUTH_NOT_ACTIVATED:
            case ProtoConsts.AUTH_ERR_TO_UPDATE_REGISTRATION:
            case ProtoConsts.AUTH_OK_TO_UPDATE_REGISTRATION:
                message = getString(R.string.auth_not_activatd_err);
                break;
            default:
                message = getString(R.string.auth_err);
        }
        if (message != null) {
            final String msg = message;
            runOnUiThread(() -> {
                reg(msg);
            });
        } else {
            Config.getInstance().setAllowedServices(data);
            // Credentials are saved only when the model's member id matches the current hall
            // member id, meaning they come from the attempt made on this connection. Otherwise
            // nothing is re-saved.
            if (regModel != null && regModel.getMemId() == ApplicationContext.getInstance().getHallController().getMemID()) {
                Credentials credentials = regModel.getCredentials();
                if (credentials != null) {
                    Config config = Config.getInstance();
                    config.setCredentials(memId, credentials, PreferenceManager.getDefaultSharedPreferences(this));
                }
            }
            authenticated();
        }

    }

    private void authenticated() {
        // When do-not-disturb is set in the config, that state is sent to the server again after
        // each successful sign-in.
        if (ctx.getConfig().isDnd()) {
            ctx.getEventController().putEvent(ProtoConsts.DND, ProtoConsts.SEND, false, 1, null, 0);
        }
    }
}
