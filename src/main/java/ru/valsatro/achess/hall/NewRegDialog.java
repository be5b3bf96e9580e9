package ru.valsatro.achess.hall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.valsatro.achess.util.IDialogListener;
import ru.valsatro.dchess.R;

/**
 * Registration form for a new player; its answer is a RegContext with the values entered.
 */
public class NewRegDialog extends DialogFragment {
    private UserRegModel.RegContext rctx;
    private TextView loginView;
    private TextView pwdView;
    private TextView emailView;
    private CheckBox maleBtn;
    private CheckBox compBtn;
    private IDialogListener listener;
    int code;
    private String msg;
    public static final String TAG = "NewReg";

    /**
     * Like RegDialog, code and message go through arguments and the listener is the activity after
     * the system recreates the fragment; a failed registration passes its context, so the form
     * opens again with what was entered.
     */
    public static NewRegDialog create(int code, String msg, UserRegModel.RegContext rctx, IDialogListener listener) {
        NewRegDialog newRegDialog = new NewRegDialog();
        Bundle args = new Bundle();
        args.putInt("code", code);
        args.putString("msg", msg);
        newRegDialog.setArguments(args);
        newRegDialog.rctx = rctx;
        newRegDialog.listener = listener;
        return newRegDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        code = requireArguments().getInt("code");
        msg = requireArguments().getString("msg");
        if (listener == null) listener = (IDialogListener) activity;
        LayoutInflater li = LayoutInflater.from(activity);
        View v = li.inflate(R.layout.dialog_newreg, null);
        loginView = v.findViewById(R.id.reg_login);
        pwdView = v.findViewById(R.id.reg_password);
        emailView = v.findViewById(R.id.reg_email);
        maleBtn = v.findViewById(R.id.reg_male);
        compBtn = v.findViewById(R.id.reg_comp);
        if (rctx != null) {
            loginView.setText(rctx.getLogin());
            pwdView.setText(rctx.getPassword());
            emailView.setText(rctx.getEmail());
            maleBtn.setChecked(rctx.isMale());
            compBtn.setChecked(rctx.isComp());
        }

        final AlertDialog.Builder adb = new AlertDialog.Builder(activity)
                .setView(v)
                .setNegativeButton(R.string.cancel, (DialogInterface di, int which) -> listener.onDialogComplete(code, false, null))
                .setPositiveButton(R.string.OK, (DialogInterface di, int which) ->
                        listener.onDialogComplete(code, true, new UserRegModel.RegContext(
                                loginView.getText().toString(), pwdView.getText().toString(),
                                emailView.getText().toString(), maleBtn.isChecked(), compBtn.isChecked())));
        // A caller-supplied message, such as the reason a registration failed, replaces the
        // default prompt.
        if (msg != null) adb.setMessage(msg);
        else adb.setMessage(R.string.new_reg);

        return adb.create();
    }

}
