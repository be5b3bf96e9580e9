/*
 * Displays the time-control ranges a user accepts for challenges: the minimum and maximum minutes
 * and per-move seconds. It looks up its four text views when the view is created and registers
 * with the provider passed to the constructor. It then fills the views whenever the provider
 * delivers a UserInfo, and onDestroy unregisters it.
 */
package ru.valsatro.achess.dlg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.valsatro.achess.net.UserInfo;
import ru.valsatro.dchess.R;

public class Challenge2Fragment extends Fragment
        implements IUserInfoListener {

    private TextView maxAdd;
    private TextView maxTime;
    private TextView minAdd;
    private TextView minTime;

    /**
     * Supplies the user data; it is held from construction through onDestroy.
     */
    private IUserInfoProvider uiProvider;

    public Challenge2Fragment(IUserInfoProvider uiProvider) {
        this.uiProvider = uiProvider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.user_info_challenge_2, container, false);

        minTime = rootView.findViewById(R.id.user_info_min_time);
        maxTime = rootView.findViewById(R.id.user_info_max_time);
        minAdd = rootView.findViewById(R.id.user_info_min_add);
        maxAdd = rootView.findViewById(R.id.user_info_max_add);

        uiProvider.addUserInfoListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        uiProvider.removeUserInfoListener(this);
    }

    @Override
    public void setUserInfo(UserInfo info) {

        // A value of -1 leaves the view's current text untouched, so each of the four bounds is
        // shown only when the user has set it.
        if (info.minTcMin != -1) {
            minTime.setText(String.valueOf(info.minTcMin));
        }
        if (info.maxTcMin != -1) {
            maxTime.setText(String.valueOf(info.maxTcMin));
        }

        if (info.minTcSec != -1) {
            minAdd.setText(String.valueOf(info.minTcSec));
        }
        if (info.maxTcSec != -1) {
            maxAdd.setText(String.valueOf(info.maxTcSec));
        }
    }
}
