/*
 * Shows a sign-in dialog with user name and password fields and a guest checkbox, pre-filled from
 * the credentials passed to create. Each of its three buttons reports to an IDialogListener with
 * the request code given at creation. The neutral button reports success with no credentials, and
 * cancel reports failure. OK reports the credentials read from the fields, with success meaning
 * they could be built.
 */
package ru.valsatro.achess.hall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.valsatro.achess.control.Credentials;
import ru.valsatro.achess.control.LoadObserver;
import ru.valsatro.achess.util.IDialogListener;
import ru.valsatro.dchess.R;

public class RegDialog extends DialogFragment {
    private LoadObserver regListener;
    private UserRegModel regModel;
    private Credentials cred;
    private TextView pwdView;
    private TextView loginView;
    private CheckBox guestBtn;
    private IDialogListener listener;
    /**
     * Request code echoed back to the listener so the caller can tell which dialog finished.
     */
    int code;
    private String msg;
    public static final String TAG = "Reg";

    /**
     * Code, message and credentials go through arguments, so they survive the fragment being
     * recreated by the system; the listener is then the activity.
     */
    public static RegDialog create(int code, String msg, Credentials cred, IDialogListener listener) {
        RegDialog regDialog = new RegDialog();
        Bundle args = new Bundle();
        args.putInt("code", code);
        args.putString("msg", msg);
        args.putParcelable("cred", cred);
        regDialog.setArguments(args);
        regDialog.listener = listener;
        return regDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        code = requireArguments().getInt("code");
        msg = requireArguments().getString("msg");
        cred = requireArguments().getParcelable("cred");
        // The listener is not kept in the arguments, so after the system recreates the fragment it
        // is null here and the host activity must implement IDialogListener, or this cast throws.
        if (listener == null) listener = (IDialogListener) activity;
        LayoutInflater li = LayoutInflater.from(activity);
        View v = li.inflate(R.layout.dialog_reg, null);
        pwdView = v.findViewById(R.id.password);
        loginView = v.findViewById(R.id.username);
        guestBtn  = v.findViewById(R.id.reg_guest);
        // Guest login needs neither user name nor password
        guestBtn.setOnCheckedChangeListener((CompoundButton button, boolean isGuest) -> {
                loginView.setEnabled(!isGuest);
                pwdView.setEnabled(!isGuest);
        });
        // The cred argument must be non-null; checking the box here also disables both fields
        // through the listener set just above.
        if (cred.isGuest()) guestBtn.setChecked(true);
        else loginView.setText(cred.getLogin());

        final AlertDialog.Builder adb = new android.app.AlertDialog.Builder(activity)
                .setView(v)
                .setNeutralButton(R.string.newPlayer, (DialogInterface di, int which) ->
                            listener.onDialogComplete(code, true, null))
                        .setNegativeButton(R.string.cancel, (DialogInterface di, int which) -> listener.onDialogComplete(code,false,null) )
                        .setPositiveButton(R.string.OK, (DialogInterface di, int which) -> {
                            // This local shadows the cred field; a null result, from a blank name
                            // or password, is reported as failure with no credentials.
                            Credentials cred = cred();
                            listener.onDialogComplete(code, cred != null, cred);
                        }
                   );
        if (msg != null) adb.setMessage(msg);
        else adb.setMessage(R.string.sign_in);

        return adb.create();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

    public void onPrepareOptionsMenu(Menu menu) {}

    /**
     * Guest wins over anything typed. The name is trimmed but the password is not, so "  bob "
     * with "pw" gives login "bob", while a name of only spaces gives null.
     */
    private Credentials cred() {
        if (guestBtn.isChecked()) return Credentials.GUEST;
        else {
            String login = loginView.getText().toString().trim();
            String pwd = pwdView.getText().toString();
            if (login.isEmpty() || pwd.isEmpty()) return null;
            return new Credentials(login, pwd);
        }
    }

}
