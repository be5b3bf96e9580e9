/*
 * Shows the hall's user list in a scalable grid, together with the main user's name and a
 * rate-limited user count. Between onStart and onStop the fragment is registered on the hall
 * controller's user model under UserModel.HALL_LISTENER, and the model's callbacks update the grid
 * model and the labels. While the view exists the hall controller's timer calls tick, which
 * retries a count update that the rate limit skipped. Options menu items rescale the rows, saving
 * the new row height, or send a challenge to all. A user's context menu or a swipe on a row views
 * that user's game, opens user info or challenges a free user.
 */
package ru.valsatro.achess.hall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.IContextMenuProvider;
import ru.valsatro.achess.control.ITimerListener;
import ru.valsatro.achess.dlg.UserInfoActivity;
import ru.valsatro.achess.net.ProtoConsts;
import ru.valsatro.achess.ui.JSgrid;
import ru.valsatro.achess.util.TimeControl;
import ru.valsatro.dchess.R;

public class HallFragment extends BaseHallFragment implements UserModel.IUserModelListener, ITimerListener, IContextMenuProvider {
    private final static String TAG = "HF";
    /**
     * Minimum gap in milliseconds between two updates of the user count label.
     */
    private static long DELTA_UPDATE = 500;
    /**
     * DEC_SCALE is the reciprocal of INC_SCALE, so one increase and one decrease cancel each
     * other's factor.
     */
    private static final float INC_SCALE = 1.1f;
    private static final float DEC_SCALE = 1.f / INC_SCALE;
    private ApplicationContext ctx;


    private TextView userLabel;
    private TextView userNumView;
    private JSgrid userGrid;
    private UserGridDataModel userGridModel;
    /**
     * The values the labels currently show, cached so that onStart can restore them and so that
     * callbacks can skip unchanged values.
     */
    private String displayedUserName = "";
    private int displayedUserNum;
    /**
     * Earliest time, in the ms clock of ctx.util(), at which the count label may change again.
     */
    private long timeToUpdateUserCounters;
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    private volatile boolean dialogActive;
    private DebugTask debugTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hall, container, false);
        Config cfg = Config.getInstance();

        userGrid = v.findViewById(R.id.userGrid);
        // The stored row height is applied to the grid before its data model is attached.
        userGrid.setRowHeightInches(cfg.getRowHeightInches());
        userGrid.setContextMenuProvider(this);
        userGridModel = UserGridDataModel.getUserGridModel(cfg);
        userGrid.setDataModel(userGridModel);

        userLabel = v.findViewById(R.id.user);
        userNumView = v.findViewById(R.id.usersCnt);

        ctx = ApplicationContext.getInstance();
        // The listener is cleared in onDestroyView, so the controller stops calling tick once the
        // views are gone.
        ctx.getHallController().setTimerListener(this);
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.hall, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ctx.getHallController().clearTimerListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fields outlive the view, so they are written back into the labels after a restart;
        // an empty name and a zero count leave the layout's text unchanged.
        if (!displayedUserName.isEmpty()) {
            userLabel.setText(displayedUserName);
        }
        if (displayedUserNum > 0) {
            userNumView.setText(String.valueOf(displayedUserNum));
        }
        HallController hc = ctx.getHallController();
        UserModel model = hc.getUserModel();
        // Registered only while started; onStop removes it by the same key.
        model.addListener(UserModel.HALL_LISTENER, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        HallController hc = ctx.getHallController();
        UserModel model = hc.getUserModel();
        model.removeListener(UserModel.HALL_LISTENER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_hall_increase) {
            increase();
        } else if (id == R.id.action_hall_decrease) {
            decrease();
        } else if (id == R.id.action_hall_chal_all) {
            chalAll();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void chalAll() {
        TimeControl tc = ctx.getConfig().getPlayerConfig().getTimeControl();
        // The same request that chal sends, but with 0 where chal passes the user's id.
        ctx.getEventController().putEvent(ProtoConsts.CHAL_REQ, ProtoConsts.SEND, true, 0, tc, 1);
    }

    private void increase() {
        scale(INC_SCALE);
    }

    private void decrease() {
        scale(DEC_SCALE);
    }

    /**
     * The grid applies the factor and reports its resulting row height. The preference is written
     * only when that value differs from the stored one, so a scale step that does not change the
     * row height causes no write.
     */
    private void scale(float coef) {
        userGrid.scale(coef);
        int newRH = userGrid.getRowHeightInches();
        Config cfg = Config.getInstance();
        if (newRH != cfg.getRowHeightInches()) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getAndroidContext());
            cfg.setRowHeightInches(newRH, sharedPrefs);
        }
    }

    @Override
    public void prepareContextMenu(Menu menu) {

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both items are hidden while the drawer is open; when it closes, challenge-all is shown
        // again and re-enabled.
        boolean isDrawerOpen = isDrawerOpen();
        menu.findItem(R.id.action_hall_settings).setVisible(!isDrawerOpen);
        MenuItem chal = menu.findItem(R.id.action_hall_chal_all);
        if (isDrawerOpen) {
            chal.setVisible(false);
        } else {
            chal.setVisible(true);
            chal.setEnabled(true);
        }
    }

    protected void authenticated() {
        Config cfg = ctx.getConfig();
        // The DND event is sent only when cfg.isDnd() is true; otherwise nothing is sent.
        if (cfg.isDnd()) {
            ctx.getEventController().putEvent(ProtoConsts.DND, ProtoConsts.SEND, false, 1, null, 0);
        }
    }

    @Override
    public void userAdded(User user) {
        // Null users are ignored, and the grid and count are left unchanged.
        if (user == null) {
            return;
        }
        userGridModel.add(user);
        updateUserCounters();
    }


    @Override
    public void userRemoved(User user) {
        if (user == null) {
            return;
        }
        userGridModel.removeUser(user.id);
        updateUserCounters();
    }

    @Override
    public void allUsersRemoved() {
        userGridModel.clear();
        updateUserCounters();
    }

    @Override
    public void userUpdated(User user) {
        userGridModel.updateUser(user);
    }

    /**
     * Returns at once when the count already matches the label. Otherwise the label changes at
     * most once per DELTA_UPDATE. For example, a change at 1000 ms is shown and the next is
     * allowed at 1500; a change at 1200 is skipped, and the next tick at or after 1500 shows the
     * current count. The cached count is set before posting, and the text is set on the UI thread.
     */
    protected void updateUserCounters() {
        int n = userGridModel.getRowCount();
        if (n == displayedUserNum) {
            return;
        }
        long currMs = ctx.util().currentTimeMs();
        if (currMs >= timeToUpdateUserCounters) {
            displayedUserNum = n;
            timeToUpdateUserCounters = currMs + DELTA_UPDATE;
            runOnUiThread(() -> userNumView.setText(String.valueOf(n)));
        }
    }

    /**
     * Does nothing when the fragment has no activity. The cached fields are still updated, so
     * onStart shows the latest values later.
     */
    private void runOnUiThread(Runnable runnable) {
        FragmentActivity a = getActivity();
        if (a != null)
            a.runOnUiThread(runnable);
    }

    @Override
    public void mainUserSet(User user) {
        // A null main user shows as an empty name.
        String userName = (user != null) ? user.name : "";
        if (!userName.equals(displayedUserName)) {
            displayedUserName = userName;
            runOnUiThread(() -> userLabel.setText(userName));
        }
    }

    @Override
    public void tick() {
        updateUserCounters();
    }

    ///// Context Menu implementation

    @Override
    public IContextMenuProvider.IContextMenu getContextMenu(int index) {
        // An index with no user gives no menu, so no context menu appears for it.
        User user = userGridModel.getUser(index);
        return (user != null) ? new ContextMenuImpl(R.menu.hall_ctx_menu, user) : null;
    }

    @Override
    public void contextMenuSelected(IContextMenuProvider.IContextMenu menu, MenuItem item) {
        // Assumes the menu was built by getContextMenu, which stores the User as its context.
        User user = ((User) ((ContextMenuImpl) menu).getMenuContext());
        if (user == null)
            return;
        int action = item.getItemId();
        if (action == R.id.action_view) {
            ctx.getBoardController().showUserGame(user);
        } else if (action == R.id.action_info) {
            requestUserInfo(user);
        } else if (action == R.id.action_chal) {
            chal(user);
        }
    }


    private void chal(User user) {
        // Only users in the FREE state are challenged; for anyone else the call does nothing.
        if (user != null && user.state == User.FREE) {
            TimeControl tc = Config.getInstance().getPlayerConfig().getTimeControl();
            ctx.getEventController().putEvent(ProtoConsts.CHAL_REQ, ProtoConsts.SEND, true, user.id, tc, 1);
        }
    }


    @Override
    public void swiped(int index) {
        User user = userGridModel.getUser(index);
        if (user == null) {
            return;
        }
        // A free user is challenged; otherwise the user's game is shown.
        if (user.state == User.FREE) {
            chal(user);
        } else {
            ctx.getBoardController().showUserGame(user);
        }
    }

    private void requestUserInfo(User user) {
        if (user == null) {
            return;
        }
        // The user's id is passed as the "user.id" extra.
        Intent in = new Intent().setClass(ctx.getAndroidContext(), UserInfoActivity.class);
        in.putExtra("user.id", user.id);
        startActivity(in);
    }

    ////////////////////////////////////////////
    public boolean isDialogActive() {
        return dialogActive;
    }

    public void setDialogActive(boolean dialogActive) {
        this.dialogActive = dialogActive;
    }
}
