/*
 * Shows three pages about one user and passes the server's user info answers on to them. onCreate
 * makes this activity the user model's info listener and sends a USER_INFO request for the uid;
 * answers for other users are dropped. Pages register through addUserInfoListener and get the
 * cached answer at once if it has already come. So it does not matter whether a page is created
 * before or after the answer arrives. The cache and the listener list are only touched on the UI
 * thread, because answers are posted there first.
 */
package ru.valsatro.achess.dlg;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.net.ProtoConsts;
import ru.valsatro.achess.net.UserInfo;
import ru.valsatro.dchess.R;

/**
 * The info, challenge and challenge 2 pages of the user whose id comes in the "user.id" extra.
 */
public class UserInfoActivity extends FragmentActivity implements IUserInfoProvider, IUserInfoListener {

    private static final int[] PAGE_TITLES = { R.string.user_info_page_info, R.string.user_info_page_challenge,
            R.string.user_info_page_challenge_2 };

    private final List<IUserInfoListener> listeners = new ArrayList<>();

    private int uid;

    /**
     * The last answer for this user, given to pages created after it came.
     */
    private UserInfo userInfo;

    public int getUid() {
        return uid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the uid is 0. If getShownUser finds no user, the title is left unset.
        uid = getIntent().getIntExtra("user.id", 0);
        setContentView(R.layout.user_info);
        User user = getShownUser();
        if (user != null) {
            setTitle(user.name);
        }
        ViewPager pager = findViewById(R.id.user_info_pager);
        pager.setAdapter(new UserInfoPagerAdapter(getSupportFragmentManager()));

        ApplicationContext ctx = ApplicationContext.getInstance();
        // The listener is set before the request is sent, so an answer that comes back quickly
        // still finds it.
        ctx.getHallController().getUserModel().setUserInfoListener(this);
        ctx.getEventController().putEvent(ProtoConsts.USER_INFO, ProtoConsts.SEND, false, uid, null, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches from the user model so later answers no longer reach this destroyed activity.
        ApplicationContext.getInstance().getHallController().getUserModel().clearUserInfoListener();
    }

    /**
     * Called on the UI thread, by the pages.
     */
    @Override
    public void addUserInfoListener(IUserInfoListener listener) {
        // A page whose view is created again registers again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (userInfo != null) {
            listener.setUserInfo(userInfo);
        }
    }

    @Override
    public void removeUserInfoListener(IUserInfoListener listener) {
        listeners.remove(listener);
    }

    @Override
    public User getShownUser() {
        return ApplicationContext.getInstance().getHallController().getUser(uid);
    }

    @Override
    public void setUserInfo(UserInfo info) {
        // This can be called off the UI thread. The uid check runs here, but the cache and the
        // page list are only written inside the posted task.
        if (info.uid != uid) {
            return;
        }
        // Caching the answer lets pages that register later receive it in addUserInfoListener.
        runOnUiThread(() -> {
            userInfo = info;
            for (IUserInfoListener listener : listeners) {
                listener.setUserInfo(info);
            }
        });
    }

    @Override
    public void setPingMs(int userId, long lagMs) {
        if (userId != uid) {
            return;
        }
        runOnUiThread(() -> {
            for (IUserInfoListener listener : listeners) {
                listener.setPingMs(userId, lagMs);
            }
        });
    }

    private class UserInfoPagerAdapter extends FragmentPagerAdapter {

        UserInfoPagerAdapter(FragmentManager fm) {
            // With this behavior only the page on screen is resumed; the others stop at started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 map directly, and any other position gives the third page.
            // getCount comes from PAGE_TITLES, so the titles and this switch must stay in step.
            switch (position) {
                case 0:
                    return new InfoFragment(UserInfoActivity.this);
                case 1:
                    return new ChallengeFragment(UserInfoActivity.this);
                default:
                    return new Challenge2Fragment(UserInfoActivity.this);
            }
        }

        @Override
        public int getCount() {
            return PAGE_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(PAGE_TITLES[position]);
        }
    }
}
