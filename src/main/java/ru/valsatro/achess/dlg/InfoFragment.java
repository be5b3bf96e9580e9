/*
 * Shows how the current player relates to a displayed user, with follow, friend and ignore check
 * boxes and a ping readout. onCreateView enables the boxes only for a different user under the
 * conditions below, wires the ping button and registers with the provider. setUserInfo then checks
 * the boxes and remembers their states. On destroy, the boxes are compared with the remembered
 * states, and a FOLLOW_USER or USER_UPD event is posted only for what the user changed.
 */
package ru.valsatro.achess.dlg;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.net.ProtoConsts;
import ru.valsatro.achess.net.UserInfo;
import ru.valsatro.achess.ui.UiDispatcher;
import ru.valsatro.dchess.R;

/**
 * Отображает информацию о пользователе.
 */
public class InfoFragment extends Fragment implements IUserInfoListener {

    private static final String TAG = "UIF";

    private CheckBox follow;
    private CheckBox friend;

    private CheckBox ignore;

    private TextView pingLabel;

    private ImageButton pingBtn;

    /**
     * State last received in setUserInfo; onDestroy sends an update only when the matching box
     * differs from it.
     */
    private boolean toFollow;

    private boolean toFriend;

    private boolean toIgnore;

    private int userDbId;

    private IUserInfoProvider userInfoProvider;

    public InfoFragment(IUserInfoProvider uiProvider) {
        this.userInfoProvider = uiProvider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.user_info_info, container, false);

        ignore = rootView.findViewById(R.id.user_info_ignore);
        friend = rootView.findViewById(R.id.user_info_friend);
        follow = rootView.findViewById(R.id.user_info_follow);
        pingLabel = rootView.findViewById(R.id.user_info_ping);

        User user = userInfoProvider.getShownUser();
        User me = ApplicationContext.getInstance().getHallController().getMainUser();
        
        // The id comparison keeps the boxes disabled on one's own profile, and they also stay
        // disabled when either user is missing.
        if (me != null && user != null && me.id != user.id) {
        	
            // Ignore and friend need both players to have a positive rating.
            if (me.reiting > 0 && user.reiting > 0) {
                ignore.setEnabled(true);
                friend.setEnabled(true);
            }
            
            // Follow is enabled separately, by the service check in Config.
            if (Config.getInstance().isServiceAllowed(1)) {
            	follow.setEnabled(true);
            }
        }

        pingBtn = rootView.findViewById(R.id.user_info_ping_button);

        int userId = 0;
        if (user != null) {
            userId = user.getId();
        }
        // Without a positive id the button is disabled and no ping can be requested.
        if (userId > 0) {
            final int uid = userId;
            // A click clears the old reading, hides the button and posts a PING_U request; setLag
            // makes the button visible again when a result arrives through setPingMs.
            pingBtn.setOnClickListener((v) -> {
                TextView pingText = rootView.findViewById(R.id.user_info_ping);
                pingText.setText("");
                pingBtn.setVisibility(View.GONE);
                ApplicationContext.getInstance().getEventController().putEvent(ProtoConsts.PING_U,
                        ProtoConsts.SEND, false, uid, null, 0);
            });
        } else {
            pingBtn.setEnabled(false);
        }

        userInfoProvider.addUserInfoListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        userInfoProvider.removeUserInfoListener(this);

        // сигнализируем если следования или игнорирование было изменено
        if (follow != null && follow.isEnabled()) {
            boolean toTarget = follow.isChecked();
            if (toTarget != toFollow) {
                // Requires the host to be a UserInfoActivity, which supplies the target user id.
                int userId = ((UserInfoActivity) getActivity()).getUid();
                ApplicationContext.getInstance().getEventController().putEvent(ProtoConsts.FOLLOW_USER,
                        ProtoConsts.SEND, false, userId, null, toTarget ? 1 : 0);
            }
        }

        if (ignore != null && ignore.isEnabled() & friend != null && friend.isEnabled()) {
            
            boolean igno = ignore.isChecked();
            boolean frie = friend.isChecked();

            // One USER_UPD carries both the ignore and friend states and is sent if either
            // changed.
            if (igno != toIgnore || frie != toFriend) {
                int userId = ((UserInfoActivity) getActivity()).getUid();
                UserRequest userRequest = new UserRequest(userId, false, igno, frie);
                ApplicationContext.getInstance().getEventController().putEvent(ProtoConsts.USER_UPD,
                        ProtoConsts.SEND, false, 0L, userRequest, 0);
            }
        }
    }

    @Override
    public void setUserInfo(UserInfo info) {

        userDbId = info.dbId;

        // Only enabled boxes are updated, so the to* fields of disabled ones stay false, matching
        // their unchecked state.
        if (ignore.isEnabled()) {
            ignore.setChecked(info.inBlackList);
            toIgnore = info.inBlackList;
        }

        if (friend.isEnabled()) {
            friend.setChecked(info.inFriendsList);
            toFriend = info.inFriendsList;
        }

        if (follow.isEnabled()) {
            follow.setChecked(info.follow);
            toFollow = info.follow;
        }

        // Shows the lag carried in the user info through the same path as a later ping reply.
        setPingMs(info.uid, info.lagMs);
    }

    private void setLag(long lagMs) {
        pingBtn.setVisibility(View.VISIBLE);
        // Formats milliseconds as seconds with three decimals in Locale.US, so 1234 gives "1.234"
        // and 5 gives "0.005", followed by the localized seconds label; a negative value clears
        // the label.
        if (lagMs >= 0) {
            final StringBuilder p = new StringBuilder(32);
            String sec = (String) getResources().getText(R.string.sec);
            p.append(lagMs / 1000).append('.').append(String.format(Locale.US, "%03d", lagMs % 1000)).append(" ").append(sec);
            UiDispatcher.setViewText(pingLabel, p.toString());
        } else {
            pingLabel.setText("");
        }
    }

    /**
     * Отображает известный пинг до пользователя.
     */
    @Override
    public void setPingMs(int userId, long lagMs) {

        // userId is not checked. Off the UI thread the update is posted to the activity, and if
        // the fragment is no longer attached it is dropped.
        if (UiDispatcher.isUiThread()) {
            setLag(lagMs);
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> setLag(lagMs));
            }
        }
    }
}
