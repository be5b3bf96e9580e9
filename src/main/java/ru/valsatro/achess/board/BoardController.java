/*
 * Keeps the list of open game boards and routes incoming chess events to them. processEvent
 * applies connection events (repair, connect, disconnect) to every game. It opens or updates a
 * GameContext on GAME_OPEN or GAME_VIEW and forwards other game events to the game with the
 * event's id. An id with no open game gets a board-closed notice instead. Board listeners hear
 * about boards opening and closing, and closes are also sent out through the EventController.
 * initService must run before any event arrives, since it sets the context, event controller and
 * config used throughout.
 */
package ru.valsatro.achess.board;

import java.util.ArrayList;
import java.util.List;

import ru.valsatro.achess.control.ChessEvent;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.EventController;
import ru.valsatro.achess.control.IApplicationContext;
import ru.valsatro.achess.control.IService;
import ru.valsatro.achess.game.pager.GameActivity;
import ru.valsatro.achess.hall.HallController;
import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.hall.UserModel;
import ru.valsatro.achess.net.GameOpen;
import ru.valsatro.achess.net.GameStop;
import ru.valsatro.achess.net.ProtoConsts;
import ru.valsatro.achess.ui.UiDispatcher;

public class BoardController implements IService, UserModel.IUserModelListener {

    private static final String TAG = "BC";

    public static final String GAME_ID = "gameId";

    /**
     * Only stopLive locks on this; every other method walks games without it.
     */
    private Object boardLock = new Object();

    private List<GameContext> games = new ArrayList<>();
    private List<IBoardListener> boardListeners = new ArrayList<>(2);

    private EventController eventController;

    /**
     * Set by mainUserSet and 0 when there is no user; clear uses it to prefer dropping games this
     * user does not play.
     */
    private int meUid;

    private IApplicationContext ctx;
    private Config config;

    public void addBoardListener(IBoardListener listener) {
        boardListeners.add(listener);
    }

    public void removeBoardListener(IBoardListener listener) {
        boardListeners.remove(listener);
    }

    public void processTimerEvent(ChessEvent event) {
        // Only TIMER_CLASS events advance the games; every open game gets one tick per event.
        if (event.eclass == ProtoConsts.TIMER_CLASS)
            games.forEach(GameContext::tick);
    }

    public void processEvent(ChessEvent event) {
        switch (event.eclass) {
            case ProtoConsts.CON:
                switch (event.type) {
                    case ProtoConsts.REPAIR:
                        repair();
                        break;
                    case ProtoConsts.CON_ON:
                        connected();
                        break;
                    case ProtoConsts.CON_OFF:
                        disconnected();
                        break;
                }
                break;
            case ProtoConsts.GAME:
                switch (event.type) {
                    case ProtoConsts.GAME_OPEN:
                    case ProtoConsts.GAME_VIEW:
                        gameOpen((GameOpen) event.obj);
                        break;
                    default:
                        processGameEvent(event);
                        break;
                }
                break;
        }
    }

    private void repair() {
        games.forEach(GameContext::setGameRepairing);
    }

    private void disconnected() {
        games.forEach(GameContext::gameStop);
    }

    /**
     * Сейчас только для уроков проверяется
     */
    private void connected() {
        // After a reconnect, a view request is sent again for each lesson game, keyed by the game
        // id.
        games.stream().filter(GameContext::isLesson).forEach(g ->
                eventController.putEvent(ProtoConsts.VIEW_GAME, ProtoConsts.SEND, true, g.id, null, 0));
    }

    private void processGameEvent(ChessEvent event) {
        // A positive id targets one game; if it is not open, a board-closed notice goes out so the
        // sender stops sending for it.
        if (event.id > 0) {
            GameContext game = getGame(event.id);
            if (game == null)
                sendBoardClosed(event.id);
            else
                gameEvent(event, game);
        } else if (event.type == ProtoConsts.GAME_RESTORE) {
            games.stream().forEach(GameContext::repairComplete);
            // Lessons are re-requested here by g.wuid, unlike connected, which uses g.id.
            games.stream().filter(GameContext::isLesson).forEach(g ->
                    eventController.putEvent(ProtoConsts.VIEW_GAME, ProtoConsts.SEND, true, g.wuid, null, 0));
        }
    }

    /**
     * Removes the board and returns the game to show next: the one now at the same index, or the
     * last one if the removed board was last. With ids [10,20,30], closing 30 returns 20 and
     * closing 20 returns 30. An unknown id removes nothing and returns the first game, and an
     * empty list returns null. The close notice is sent in every case.
     */
    public GameContext boardClosed(long gameId) {
        int len = games.size();
        int pos = -1;
        for (int i = 0; i < len; i++) {
            if (gameId == games.get(i).id) {
                pos = i;
                break;
            }
        }
        if (pos < 0) pos = 0;
        else games.remove(pos);
        len = games.size() - 1;
        GameContext game = null;
        if (!games.isEmpty())
            if (pos > len)
                game = games.get(len);
            else
                game = games.get(pos);
        sendBoardClosed(gameId);
        return game;
    }

    public void sendBoardClosed(long gameId) {
        // Listeners receive the id cast to int, while the event carries the full long.
        boardListeners.forEach(listener -> listener.boardClosed((int) gameId));
        eventController.putEvent(ProtoConsts.BOARD_CLOSED, ProtoConsts.SEND, true, gameId, null, 0);
    }

    private void gameEvent(ChessEvent event, GameContext game) {
        switch (event.type) {
            case ProtoConsts.GAME_READY:
                game.gameReady((int) event.code);
                break;
            case ProtoConsts.MOVE:
                game.gameMove((Move) event.obj);
                break;
            case ProtoConsts.GAME_START:
                game.gameStart();
                break;
            case ProtoConsts.MOVE_ROLLBACK:
                game.moveRollback();
                break;
            case ProtoConsts.RGAME_CHECK:
                game.rgameCheck();
                break;
            case ProtoConsts.CHAT_MSG:
                game.chatMsg((int) event.code, (String) event.obj);
                break;
            case ProtoConsts.SET_POS:
                game.setPosition((Position) event.obj);
                break;
            case ProtoConsts.GAME_RESTORE:
                gameRestore(game, event.code, event.obj);
                break;
            case ProtoConsts.GAMER:
                gamer(game, (int) event.code);
                break;
            case ProtoConsts.GAME_CHECK:
                game.checkGame((int) event.code, (Move) event.obj);
                break;
            case ProtoConsts.GAME_STOP:
                game.gameStop((GameStop) event.obj);
                break;
            case ProtoConsts.DRAW_REQ:
                game.inDrawRequest((int) event.code);
                break;
            case ProtoConsts.DRAW_DEC:
                game.drawDec();
                break;
            case ProtoConsts.TIME_OVER:
                // The event code is multiplied by 200 before it reaches the game, so a code of 3
                // becomes 600.
                game.correctTime(event.code * 200);
                break;
            case ProtoConsts.LIVE_BACK:
                liveBack(event, game);
                break;
            case ProtoConsts.LIVE_TIME:
                liveTime(event, game);
                break;
            case ProtoConsts.LIVE_RESULT:
                game.setResult((int) event.code);
                break;
        }
    }

    private void liveBack(ChessEvent event, GameContext game) {
    }

    private void liveTime(ChessEvent event, GameContext game) {
    }

    private void gameRestore(IGameContext game, long flag, Object obj) {
        // Bit value 8 chooses a played-game restore (flag cut to int) over a viewed one (flag kept
        // as long).
        if ((flag & 8L) != 0)
            game.restorePlayedGame((int) flag, obj);
        else
            game.restoreViewedGame(flag, obj);
    }

    private void gamer(GameContext game, int flag) {
        // The low 16 bits go first, followed by the 0x20000, 0x10000 and 0x40000 bits in that
        // order. For example, flag 0x30005 gives 5, true, true, false.
        game.gamer((flag & 65535),
                (flag & 0x000020000) != 0,
                (flag & 0x00010000) != 0,
                (flag & 0x00040000) != 0
        );
    }

    public boolean showUserGame(User user) {
        // Only users with a nonzero state count. The method returns true whether the game is shown
        // at once or only requested from the server.
        if (user != null && user.state != 0) {
            GameContext gameContext = getUserGame(user.id);
            if (gameContext == null)
                eventController.putEvent(ProtoConsts.VIEW_GAME, ProtoConsts.SEND, false, user.id, null, 0);
            else
                showGame(gameContext);
            return true;
        }
        return false;
    }

    public void showGame(long id) {
        UiDispatcher.startActivity(GameActivity.class, GAME_ID, id);
    }

    public void showGame(GameContext game) {
        UiDispatcher.startActivity(GameActivity.class, GAME_ID, game.getId());
    }

    private GameContext getUserGame(int uid) {
        int len = games.size();
        for (int i = 0; i < len; i++) {
            GameContext game = games.get(i);
            // Games with state 4 are skipped; clear and needToRepair test the same value.
            if (game.isPlayer(uid) && game.state != 4)
                return game;
        }
        return null;
    }

    public GameContext getGame(long id) {
        int len = games.size();
        for (int i = 0; i < len; i++) {
            GameContext game = games.get(i);
            if (game.id == id)
                return game;
        }
        return null;
    }

    public void stopLive(long wuid) {
        synchronized (boardLock) {
            // Posts a chat line to each live game whose wuid matches; games stay open.
            games.stream().filter(GameContext::live).filter(g -> g.wuid == wuid).forEach(g -> {
                g.chatMsg("Live finished");

            });
        }
    }

    private void gameOpen(GameOpen gameOpen) {
        // An already open game is updated in place. Otherwise both players and this user's id are
        // resolved through the hall before the context is built.
        if (gameOpen == null) return;
        GameContext game = getGame(gameOpen.game_id);
        if (game != null)
            game.updateGame(gameOpen);
        else {
            HallController hall = ctx.getHallController();
            gameOpen.white = hall.getUser(gameOpen.wuid);
            gameOpen.black = hall.getUser(gameOpen.buid);
            gameOpen.me = hall.getMemID();
            game = new GameContext(GameUtil.getGameTitle(gameOpen), gameOpen, gameOpen.lagCompensation, ctx);
            // leftOn runs only when the state is 1, the game is a tour and delay is positive.
            if (gameOpen.state==1&&gameOpen.tour&&gameOpen.delay>0)
                game.leftOn();
            // The cap check runs before the add, so it counts only the games already open.
            clear();
            games.add(game);
            showGame(game);
            for (int i = 0, count = boardListeners.size(); i < count; i++) {
                boardListeners.get(i).boardOpened(game.id, game.getTitle());
            }
        }
    }

    /**
     * When max is positive and games.size() is at least max, this removes the first game with
     * state 4 or one this user does not play. For example, with max 3 and three games open, one of
     * them is dropped. If no game qualifies, nothing is removed and the list grows past max. The
     * early return also avoids index shifts after removal.
     */
    private void clear() {
        int max = config.getMaxOpenGames();
        if (max <= 0 || games.size() < max)
            return;
        for (int i = 0, j = games.size(); i < j; i++) {
            GameContext game = games.get(i);
            if (game.state == 4 || !game.isPlayer(meUid)) {
                games.remove(i);
                sendBoardClosed(game.id);
                return;
            }
        }
    }

    @Override
    public void startService() {
    }

    @Override
    public void initService(IApplicationContext ctx) {
        this.ctx = ctx;
        eventController = ctx.getEventController();
        // Registers for user-model events so that userRemoved and mainUserSet reach this
        // controller.
        ctx.getHallController().getUserModel().addListener(UserModel.BOARD_LISTENER, this);
        config = ctx.getConfig();
    }

    @Override
    public void stopService() {
        // Only the listeners are dropped; open games stay in the list.
        boardListeners.clear();
    }

    @Override
    public void allUsersRemoved() {

    }

    @Override
    public void userAdded(User user) {

    }

    @Override
    public void userUpdated(User user) {

    }

    @Override
    public void userRemoved(User user) {
        // Each open game drops the removed user.
        for (int i = 0, j = games.size(); i < j; i++) {
            GameContext game = games.get(i);
            game.removeUser(user);
        }
    }

    @Override
    public void mainUserSet(User user) {
        meUid = user != null ? user.id : 0;
    }

    public void pingGamer(User user) {
        for (int i = 0, j = games.size(); i < j; i++) {
            GameContext game = games.get(i);
            game.updateGamer(user);
        }
    }

    public boolean needToRepair() {
        for (int i = 0, j = games.size(); i < j; i++) {
            GameContext game = games.get(i);
            // True as soon as any game is a lesson or has a state other than 4; an empty list
            // gives false.
            if (game.isLesson() || game.state != 4)
                return true;
        }
        return false;
    }


    @Override
    public void debug(StringBuilder s) {
        if (s.length() > 0)
            s.append(", ");
        s.append("BC: games=" + games.size());
    }

    /**
     * Максимальное время в играх.
     */
    public long getGameTimeLeft() {
        // Takes the largest value over all games. Values of zero or below are ignored, so [-5,
        // 1200, 300] gives 1200 and no games gives 0.
        int l = games.size();
        long gameTimeMax = 0;
        for (int i = 0; i < l; i++) {
            long gameTimeLeft = games.get(i).getGameTimeLeft();
            if (gameTimeLeft > gameTimeMax)
                gameTimeMax = gameTimeLeft;
        }
        if (gameTimeMax > 0) {
            return gameTimeMax;
        }
        return 0;
    }

    public List<GameContext> getGames() {
        // Returns the controller's own list, so changes made by callers change the open games.
        return games;
    }
}
