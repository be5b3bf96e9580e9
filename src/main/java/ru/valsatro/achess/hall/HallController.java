/*
 * Keeps the hall state (users, chat messages, and incoming and outgoing challenges) in step with
 * server events, and sends the client's own requests back through the event controller. Events
 * enter through processEvent, which dispatches on event class and then type to processors that
 * update the user, chat and challenge models; timer ticks arrive separately through
 * processTimerEvent. initService must run before any event, since it supplies the event
 * controller, board controller and config that the processors use without null checks.
 * startService registers for config updates, and stopService clears the models and stops the debug
 * task. The main user's ID, guest state, guest number and live flag are cached here and refreshed
 * from that user's full records.
 */
package ru.valsatro.achess.hall;

import android.os.Build;

import ru.valsatro.achess.board.BoardController;
import ru.valsatro.achess.chal.Challenge;
import ru.valsatro.achess.chal.ChallengeModel;
import ru.valsatro.achess.chat.ChatModel;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.ChessEvent;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.EventController;
import ru.valsatro.achess.control.IApplicationContext;
import ru.valsatro.achess.control.IService;
import ru.valsatro.achess.control.ITimerListener;
import ru.valsatro.achess.control.PlayerConfig;
import ru.valsatro.achess.net.ObjectCache;
import ru.valsatro.achess.net.ProtoConsts;
import ru.valsatro.achess.net.Uconfig;
import ru.valsatro.achess.net.UserAdd;
import ru.valsatro.achess.net.UserData;
import ru.valsatro.achess.net.UserInfo;
import ru.valsatro.achess.net.UserUpd;
import ru.valsatro.achess.ui.UiDispatcher;
import ru.valsatro.achess.util.CustomStringBuilder;
import ru.valsatro.achess.util.Timer;
import ru.valsatro.achess.util.TourUtil;
import ru.valsatro.dchess.R;

/**
 * Hall stuff: users, chat and challenges.
 */
public final class HallController implements IService, Config.IConfigUpdateListener {

    private static final String TAG = "HC";

    // To prepare messages
    private CustomStringBuilder sbuf = new CustomStringBuilder(128);

    // Hall users
    private UserModel userModel = new UserModel();

    // Chat messages
    private ChatModel chatModel = new ChatModel();

    // Incoming challenges
    private ChallengeModel inChalModel = new ChallengeModel();

    // Outgoing challenges
    private ChallengeModel outChalModel = new ChallengeModel();

    // Guest number of the main user
    public int gnum;

    // Main user is a liver
    public boolean liver;

    // Main user is a guest
    public boolean guest = true;

    // Main user's id
    private int memId;

    // Server's time.
    private Timer serverTime;

    // Debug task. Runs while the player config has debug on.
    private DebugTask debugTask;

    //
    // Listeners
    //

    // Auth
    private IAuthListener authListener;

    // Timer
    private ITimerListener timerListener;

    //
    // Services
    //
    private BoardController boardController;
    private EventController eventController;
    private Config config;

    @Override
    public void initService(IApplicationContext context) {
        eventController = context.getEventController();
        boardController = context.getBoardController();
        config = context.getConfig();
    }

    @Override
    public void startService() {
        // Registering makes configUpdated run on each player config change; stopService
        // unregisters by passing null.
        Config.getInstance().setConfigUpdateListener(this);
    }

    @Override
    public void stopService() {
        userModel.reset();
        Config.getInstance().setConfigUpdateListener(null);
        inChalModel.clear();
        outChalModel.clear();
        // Dropping the reference lets a later configUpdated with debug on start a fresh task,
        // because it only creates one when the field is null.
        if (null != debugTask) {
            debugTask.stop();
            debugTask = null;
        }
    }

    //
    // Processors
    //

    /**
     * Processes user delete event. Zero id resets the whole model.
     */
    private void processUserDel(int userId) {
        // A zero id clears every user; any other id removes just that user.
        if (userId == 0) {
            userModel.reset();
        } else {
            userModel.removeUser(userId);
        }
    }

    /**
     * Processes add user event. A non-positive id marks the list end.
     */
    private void processUserAdd(UserAdd ua) {
        if (ua.id <= 0) {
            userModel.onListEnd();
        } else {
            User user = new User(ua);
            // When this is the main user, the guest demotion check runs and the cached main-user
            // fields are refreshed before the user enters the model.
            if (ua.id == memId && memId > 0)
                setMainUser(user, ua);
            userModel.addUser(user);
        }
        // The raw record is cached in both branches, including the list-end marker.
        ObjectCache.put(ua);
    }

    /**
     * Updates a known user with the full user data.
     */
    private void processUserUpdate(UserAdd ua) {
        // Records for users the model does not know are ignored, but they are still cached below.
        User user = userModel.getUser(ua.id);
        if (null != user) {
            user.set(ua);
            // A full update for the main user also refreshes the cached guest, guest number and
            // live fields.
            if (memId == ua.id)
                setMainUser(user, ua);
            userModel.updateUser(user);
        }
        ObjectCache.put(ua);
    }

    /**
     * Updates a known user with the partial user data.
     */
    private void processUserUpdate(UserUpd upd) {
        // Partial updates never call setMainUser, so guest and gnum stay as the last full record
        // set them.
        User user = userModel.getUser(upd.id);
        if (null != user) {
            user.set(upd);
            userModel.updateUser(user);
        }
        ObjectCache.put(upd);
    }

    /**
     * Called inside
     * {@link HallController#processUserUpdate(UserAdd)}
     * <p>
     * or<br>
     * {@link HallController#processUserAdd(UserAdd)}
     */
    private void setMainUser(User user, UserAdd ua) {
        // The server reports a guest while we are not one.
        if (ua.guest && !guest) {
            config.setGuestCredentials(); // server demoted you!
        }
        // The cached guest flag is overwritten only after the check above, which needs the old
        // local value. For example, local false and server true switches the config to guest
        // credentials. Because the field starts true, the first record can never trigger that
        // switch.
        userModel.setMainUser(user);
        // Local cached main user data vars.
        guest = ua.guest;
        gnum = ua.gnum;
        liver = ua.liver;
    }

    /**
     * Process event received by timer.
     */
    public void processTimerEvent(ChessEvent e) {
        // Only TIMER2 ticks are handled, and a tick that arrives with no listener registered is
        // dropped.
        switch (e.type) {
            case ProtoConsts.TIMER2: { // timer tick
                if (null != timerListener)
                    timerListener.tick();
                break;
            }
        }
    }

    /**
     * Process event received from controller.
     */
    public void processEvent(ChessEvent e) {
        // Dispatch is by class, then by type; unknown classes and types fall through and are
        // ignored.
        switch (e.eclass) {
            case ProtoConsts.CON: { // Internal events
                switch (e.type) {
                    case ProtoConsts.CON_ON: { // connected
                        connected();
                        break;
                    }
                    case ProtoConsts.CON_ERR:
                    // Both a connection error and a disconnect share one handler, which clears the
                    // user list.
                    case ProtoConsts.CON_OFF: { // connection errors
                        conError(e.type);
                        break;
                    }
                    case ProtoConsts.REPAIR: { // repair step
                        // For REPAIR events the step code travels in the event id.
                        repaired((int) e.id);
                        break;
                    }
                }
                break;
            }
            case ProtoConsts.USER_INFO_CLASS: { // View user info stuff
                switch (e.type) {
                    case ProtoConsts.USER_INFO:
                        processUserInfo((UserInfo) e.obj);
                        break;
                    default:
                        break;
                }
                break;
            }
            case ProtoConsts.HALL: {
                switch (e.type) {
                    case ProtoConsts.AUTH_RESP: {
                        // The response is passed on as id, code and an int array; it is dropped
                        // when no listener is set.
                        if (null != authListener)
                            authListener.onAuthResponse((int) e.id, (int) e.code, (int[]) e.obj);
                        break;
                    }
                    case ProtoConsts.CLEAR_ALL_CHAL: {
                        // Both challenge lists and the per-user challenge marks are cleared
                        // together, so the three stay consistent.
                        inChalModel.clear();
                        outChalModel.clear();
                        userModel.clearAllChallenges();
                        break;
                    }
                    case ProtoConsts.CLEAR_CHAL: {
                        // Non-positive ids are ignored. The id is removed from both lists, since
                        // the event does not say which side it belongs to. Only an outgoing
                        // challenge clears its user's mark, matching where doProcessChallenge set
                        // it.
                        if (e.id > 0) {
                            inChalModel.remove(e.id);
                            Challenge chal = outChalModel.remove(e.id);
                            if (chal != null && chal.user != null) {
                                userModel.setChallenge(chal.user.id, false);
                            }
                        }
                        break;
                    }
                    case ProtoConsts.CHAL: {
                        processChallenge((Challenge) e.obj);
                        break;
                    }
                    case ProtoConsts.USER_ADD: {
                        processUserAdd((UserAdd) e.obj);
                        break;
                    }
                    case ProtoConsts.USER_UPD: {
                        processUserUpdate((UserUpd) e.obj);
                        break;
                    }
                    case ProtoConsts.USER_DEL: {
                        processUserDel((int) e.id);
                        break;
                    }
                    case ProtoConsts.POPUP_MSG: {
                        popup((String) e.obj);
                        break;
                    }
                    case ProtoConsts.PROTO_VER: { // Set our own uid
                        // The id arriving here becomes memId. If that user is already listed, it
                        // becomes the main user now and only gnum is copied. Otherwise
                        // processUserAdd makes it the main user on arrival, because memId is now
                        // set.
                        memId = (int) e.id;
                        User user = userModel.getUser(memId);
                        if (null != user) {
                            userModel.setMainUser(user);
                            gnum = user.gnum;
                        }
                        break;
                    }
                    case ProtoConsts.CLUB_CHAT: { // chat message, code holds the sender's id
                        String msg = (String) e.obj;
                        if (msg != null && !msg.isEmpty()) {
                            // A positive code names the sender. For example, sender Player1 and
                            // text hi become "Player1 : hi". When the sender is unknown or
                            // unnamed, the text is shown as received.
                            if (e.code > 0) {
                                User from = userModel.getUser((int) e.code);
                                if (from != null && from.name != null) {
                                    // sbuf is also filled by tourInfo, so it is cleared first to
                                    // keep that text out of the message.
                                    sbuf.clear();
                                    sbuf.append(from.name);
                                    sbuf.append(" : ");
                                    sbuf.append(msg);
                                    msg = sbuf.toString();
                                }
                            }
                            chatModel.addChatMsg(msg);
                        }
                        break;
                    }
                    case ProtoConsts.USER_UPDN: {
                        processUserUpdate((UserAdd) e.obj);
                        break;
                    }
                    case ProtoConsts.DND: { // Set this uid dnd state
                        User user = userModel.getUser((int) e.id);
                        if (null != user) {
                            // Bit 0 of code holds the new state, and bit 1 picks the flag: set
                            // means gdnd, clear means dnd. For example, code 3 sets gdnd true and
                            // code 0 sets dnd false.
                            boolean dnd = (e.code & 1) != 0;
                            if ((e.code & 2) != 0)
                                user.gdnd = dnd;
                            else
                                user.dnd = dnd;
                            userModel.updateUser(user);
                        }
                        break;
                    }
                    case ProtoConsts.DISC: { // connection failed
                        // Code 1 selects the version error text; any other code selects the
                        // generic connection error.
                        popup(getString(e.code == 1 ? R.string.err_ver : R.string.err_con));
                        break;
                    }
                    case ProtoConsts.CONFIG: {
                        config.set((Uconfig) e.obj);
                        break;
                    }
                    case ProtoConsts.SERVER_TIME: {
                        // The time arrives in code. The first event creates and starts the timer,
                        // and later ones only reset its value.
                        setServerTime(e.code);
                        break;
                    }
                    case ProtoConsts.LIVE_ADD: { // live user added
                        // Live users are built from just an id and a name and marked as playing,
                        // so they can be listed without a full user record.
                        User user = new User((int) e.id, (String) e.obj);
                        user.live = true;
                        user.state = User.TPLAY;
                        userModel.addUser(user);
                        break;
                    }
                    case ProtoConsts.LIVE_DEL: {
                        // Besides leaving the list, the board controller is told to stop the live
                        // game for that id.
                        userModel.removeUser((int) e.id);
                        boardController.stopLive(e.id);
                        break;
                    }
                    case ProtoConsts.TOUR_INFO: {
                        tourInfo(e);
                        break;
                    }
                    case ProtoConsts.PING_U: {
                        // The lag is stored through the model by id; pingGamer is called only when
                        // the user is known.
                        userModel.setLagMs((int) e.id, (int) e.code);
                        User user = userModel.getUser((int) e.id);
                        if (null != user) {
                            boardController.pingGamer(user);
                        }
                        break;
                    }
                    case ProtoConsts.KILL_USER: {
                        User user = userModel.getUser((int) e.id);
                        if (null != user) {
                            // Unknown users produce no chat message.
                            chatModel.addChatMsg(user.name + getString(R.string.kill_forum));
                        }
                        break;
                    }
                    case ProtoConsts.NEW_VERSION_AVAILABLE: {
                        String msg = getString(R.string.new_version_available);
                        // The text goes to chat and to a popup only when the resource lookup
                        // returned a value.
                        if (null != msg) {
                            chatModel.addChatMsg(msg);
                            popup(msg);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void processUserInfo(UserInfo info) {
        userModel.processUserInfo(info);
    }

    /**
     * Starts or resets the server time.
     */
    synchronized private void setServerTime(long ms) {
        // Synchronized with getServerTime, so a reader cannot see a timer that is created but not
        // yet set to reverse mode and started.
        if (null == serverTime) {
            serverTime = new Timer(ms);
            serverTime.setReverseMode();
            serverTime.start();
        } else {
            serverTime.setMs(ms);
        }
    }

    /**
     * Returns the server time, or 0 if it was never set.
     */
    synchronized public long getServerTime() {
        // Zero means no SERVER_TIME event has arrived yet.
        return null != serverTime ? serverTime.getTimeMs() : 0;
    }

    /**
     * Returns string resource value for the specified ID.
     */
    private String getString(int resId) {
        return ApplicationContext.getInstance().getString(resId);
    }

    /**
     * Called on connection error events.
     */
    private void conError(int type) {
        userModel.reset();
    }

    /**
     * Handles the repair steps reported by the connection.
     */
    private void repaired(int step) {
        // On REP_NEW the DND state is resent when it is on, and the device data is sent again, but
        // no new AUTH_REQ is sent, unlike connected. REP_ERR and REP_NO clear the user list, and
        // other steps do nothing.
        switch (step) {
            case ProtoConsts.REP_NEW:
                if (config.isDnd())
                    eventController.putEvent(ProtoConsts.DND, ProtoConsts.SEND, false, 1, null, 0);
                setEnvironment();
                break;
            case ProtoConsts.REP_ERR:
            case ProtoConsts.REP_NO:
                userModel.reset();
                break;
        }
    }

    private void popup(String msg) {
        UiDispatcher.popup(msg);
    }

    //
    // Listeners
    //

    public void addInChallengeListener(ChallengeModel.IChallengeModelListener listener) {
        inChalModel.addListener(listener);
    }

    /**
     * Processes incoming challenge event. Declines the challenge if it was not accepted for display.
     */
    private void processChallenge(Challenge challenge) {
        if (!doProcessChallenge(challenge)) {
            // The decline is sent with the challenge id.
            eventController.putEvent(ProtoConsts.DEC_CHAL, ProtoConsts.SEND, true, challenge.id, null, 0);
        }
    }

    /**
     * Adds challenge to the incoming or outgoing model.
     *
     * @return false if the challenge should be declined
     */
    private boolean doProcessChallenge(Challenge chal) {
        // A missing challenge has nothing to decline.
        if (null == chal)
            return true;
        // While the application is not visible, every non-null challenge is declined, whether
        // incoming or outgoing.
        if (!ApplicationContext.getInstance().isApplicationVisible()) {
            return false;
        }
        User user;
        // Incoming challenges are declined when DND is on or the sender is not listed. Otherwise
        // the challenge keeps the sender's User, and the lag it reports is pushed to the model
        // only when setLagMs reports a change.
        if (chal.type == Challenge.INCOMING) {
            if (config.isDnd()) { // Do not show challenges when DND
                return false;
            }
            if (null == (user = userModel.getUser((int) chal.uid))) {
                return false;
            }
            chal.user = user;
            inChalModel.add(chal);
            if (user.setLagMs(chal.fromLagMs)) {
                userModel.updateUser(user);
            }
        } else if (chal.type == Challenge.OUTGOING) {
            // Outgoing challenges are never declined. setChallenge marks the target and returns
            // it, and the challenge is stored only when that user exists. Any other type is
            // accepted without being stored.
            if (null != (user = userModel.setChallenge((int) chal.uid, true))) {
                chal.user = user;
                outChalModel.add(chal);
            }
        }
        return true;
    }

    private void tourInfo(ChessEvent ev) {
        // When TourUtil returns true, the text it left in the shared sbuf goes both to chat and to
        // a popup.
        if (TourUtil.tourInfo(ev, sbuf, userModel)) {
            String msg = sbuf.toString();
            chatModel.addChatMsg(msg);
            UiDispatcher.popup(msg);
        }
    }

    //
    // Public APIs
    //

    public User getUser(int uid) {
        return userModel.getUser(uid);
    }

    public User getMainUser() {
        return userModel.getMainUser();
    }

    /**
     * Collects the device and application data sent to the server.
     */
    private UserData getUserData() {
        UserData userData = new UserData();
        userData.setUUID(config.getUUID());
        userData.setSoftVer(config.getVersion());
        userData.setApi(Build.VERSION.SDK_INT);
        userData.setAppName(config.getAppName());
        // Height and dpi follow the longer screen side, so both orientations report alike. For
        // example, 1080x1920 gives height 1920 with ydpi, and 1920x1080 gives height 1920 with
        // xdpi.
        if (config.getHeightPixels() > config.getWidthPixels()) {
            userData.setHeight(config.getHeightPixels());
            userData.setDpi(config.getYdpi());
        } else {
            userData.setHeight(config.getWidthPixels());
            userData.setDpi(config.getXdpi());
        }
        // The model string is the brand and model joined by a hyphen.
        userData.setModel(Build.BRAND + "-" + Build.MODEL);
        return userData;
    }

    public void clearAuthListener() {
        this.authListener = null;
    }

    public void clearTimerListener() {
        this.timerListener = null;
    }

    /**
     * Returns local player debug property.
     */
    private boolean isDebug() {
        return config.getPlayerConfig().isDebug();
    }

    /**
     * Debug notes are posted as chat messages.
     */
    private void debug(String msg) {
        chatModel.addChatMsg(msg);
    }

    //
    // Getters and setters
    //

    public ChatModel getChatModel() {
        return chatModel;
    }

    public ChallengeModel getInChallengeModel() {
        return inChalModel;
    }

    /**
     * Returns the main user's ID.
     */
    public int getMemID() {
        // Stays zero until a PROTO_VER event supplies it.
        return memId;
    }

    public ChallengeModel getOutChallengeModel() {
        return outChalModel;
    }

    public ITimerListener getTimerListener() {
        return timerListener;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public void setAuthListener(IAuthListener authListener) {
        this.authListener = authListener;
    }

    public void setTimerListener(ITimerListener timerListener) {
        this.timerListener = timerListener;
    }

    /**
     * Called when connection is established or restored.
     */
    synchronized private void connected() {
        if (isDebug()) debug("HC.connected");
        // On each connection the stored credentials go out first, then the DND state when it is
        // enabled, then the device data.
        eventController.putEvent(ProtoConsts.AUTH_REQ, ProtoConsts.SEND, true, 0, config.getCredentials(), 0);
        if (config.isDnd())
            eventController.putEvent(ProtoConsts.DND, ProtoConsts.SEND, false, 1, null, 0);
        setEnvironment();
    }

    /**
     * Sends to server user's environmental data.
     */
    private void setEnvironment() {
        eventController.putEvent(ProtoConsts.USER_DATA, ProtoConsts.SEND, false, 0, getUserData(), 0);
    }

    @Override
    public void debug(StringBuilder s) {
        // Appends to a report that other services may share, adding a comma only when text already
        // precedes it. For example, an empty builder gets "HC: users=5".
        if (s.length() > 0)
            s.append(", ");
        s.append("HC: users=").append(userModel.count());
    }

    @Override
    public void configUpdated() {
        PlayerConfig cfg = Config.getInstance().getPlayerConfig();
        // Every config change is sent to the server before the debug loop is matched to the debug
        // flag.
        eventController.putEvent(ProtoConsts.CONFIG, ProtoConsts.SEND, false, 0, cfg, 0);
        if (cfg.isDebug()) {
            // The null checks keep the loop from being started twice, or stopped when none is
            // running.
            if (null == debugTask) {
                debugTask = new DebugTask();
                debugTask.execute();
            }
        } else {
            if (null != debugTask) {
                debugTask.stop();
                debugTask = null;
            }
        }
    }

}
