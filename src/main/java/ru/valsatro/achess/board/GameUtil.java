/*
 * Turns game data into display text built from localized strings. getGameTitle assembles a
 * one-line title from a GameOpen in a shared builder. gameStopMsg picks a string resource id for
 * how a game ended, worded for either a player or a spectator. gameMessage maps a result code
 * straight to its resolved text, and liveGameResult describes a live game's state and score. Every
 * resource lookup goes through the ApplicationContext singleton, either directly or through
 * string.
 */
package ru.valsatro.achess.board;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.net.GameOpen;
import ru.valsatro.achess.util.Consts;
import ru.valsatro.dchess.R;

public class GameUtil {

    public static final long DT_010903 = 1062360053828L;

    /**
     * One buffer serves every getGameTitle call. It is emptied at the start of each call and
     * copied out by toString at the end, so no text carries over from one title into the next.
     */
    private static StringBuilder buf = new StringBuilder(128);

    /**
     * Chooses one of three title shapes. Solo games name the single player, and duet games show
     * both names. All other games show optional tournament round text, both players with ratings,
     * and the time controls. g must not be null, and in the third shape tcw and tcb are read
     * without a null check. Example: players A (rating 1500) and B (rating 0), tcw and tcb both
     * 5+3, and no tour give "A (1500) : B - 5+3".
     */
    public static String getGameTitle(GameOpen g) {
        // A tutor on either side turns the solo label into the lecture label and the duet label
        // into the lesson label.
        boolean isTutor = (g.white != null && g.white.tutor) ||
                (g.black != null && g.black.tutor);
        ApplicationContext context = ApplicationContext.getInstance();

        buf.setLength(0);
        if (g.solo) {
            // A live solo game shows liveName, when set, and the white player's name in place of
            // the solo or lecture label.
            if (g.white != null && g.white.live) {
                if (g.liveName != null) {
                    buf.append(g.liveName).append(" ");
                }
                buf.append(g.white.name).append(". ");
            } else {
                buf.append(context.getString(isTutor ? R.string.lecture : R.string.solo)).append(". ");
                if (g.white != null) {
                    buf.append(g.white.name);
                }
            }
        } else if (g.duet) {
            buf.append(context.getString(isTutor ? R.string.lesson : R.string.duet)).append(". ");
            buf.append(g.white != null ? g.white.name : "?");
            buf.append(" : ");
            buf.append(g.black != null ? g.black.name : "?");

        } else {



            if (g.tour) {
                buf.append(context.getString(g.seance ? R.string.gseance : R.string.gtour));

                // A positive rmark is a round number printed before the round text. A negative one
                // selects a stage instead, and only in that case is gmark consulted.
                if (g.rmark > 0) {
                    buf.append(g.rmark).append(context.getString(R.string.ground));
                } else if (g.rmark < 0) {
                    // Stage codes: -100 gives the gplace3 text and -1 the final text. Any other
                    // negative value is printed as a fraction, so rmark -4 yields "1/4" followed
                    // by the gfinala text.
                    if (g.rmark == -100) {
                        buf.append(context.getString(R.string.gplace3));
                    } else if (g.rmark == -1) {
                        buf.append(context.getString(R.string.gfinal));
                    } else {
                        buf.append("1/").append(-g.rmark).append(context.getString(R.string.gfinala));
                    }

                    // A negative gmark adds the tie-break text, a positive one prints the game
                    // number, and zero adds nothing.
                    if (g.gmark < 0) {
                        buf.append(context.getString(R.string.gtieBreak));
                    }
                    else if (g.gmark > 0) {
                        buf.append(g.gmark).append(context.getString(R.string.ggame));
                    }
                }
            }

            // Without a User object the name falls back to wname and then to "?". With one, a null
            // name also becomes "?".
            if (g.white != null) {
                if (g.white.name != null) {
                    buf.append(g.white.name);
                }
                else {
                    buf.append("?");
                }
                // Blitz games show the blitz rating and other games the normal one. A rating of
                // zero or below is left out rather than printed as "(0)".
                if (g.blitz) {
                    if (g.white.blitzReiting > 0) {
                        buf.append(" (").append(g.white.blitzReiting).append(")");
                    }
                } else {
                    if (g.white.reiting > 0) {
                        buf.append(" (").append(g.white.reiting).append(")");
                    }
                }
            }
            else {
                if (g.wname != null) {
                    buf.append(g.wname);
                }
                else {
                    buf.append("?");
                }
            }

            buf.append(" : ");

            // Black mirrors the white side, with bname as the fallback when there is no User
            // object.
            if (g.black != null) {
                buf.append(g.black.name != null ? g.black.name : "?");
                if (g.blitz) {
                    if (g.black.blitzReiting > 0) {
                        buf.append(" (").append(g.black.blitzReiting);
                        buf.append(")");
                    }
                } else {
                    if (g.black.reiting > 0) {
                        buf.append(" (").append(g.black.reiting).append(")");
                    }
                }
            }
            else {
                if (g.bname != null) {
                    buf.append(g.bname);
                }
                else {
                    buf.append("?");
                }
            }

            // White's control is always printed. Black's follows only when its minutes or
            // increment differ, so 5+3 against 3+2 gives " - 5+3 : 3 + 2".
            buf.append(" - ").append(g.tcw.getMin()).append("+").append(g.tcw.getAdd());
            if (g.tcw.getMin() != g.tcb.getMin() || g.tcw.getAdd() != g.tcb.getAdd()) {
                buf.append(" : ").append(g.tcb.getMin()).append(" + ").append(g.tcb.getAdd());
            }
        }
        return buf.toString();
    }

    /**
     * Returns a string resource id, or -1 when stop matches no case. Players, as told by isPlayer,
     * get wording that compares their own color with winner. Spectators get wording that names a
     * side, where winner 0 reads as white. Example: a spectator with stop C_MATE and winner 1 gets
     * blackWinMate, while a player whose color equals winner gets mateWin.
     */
    public static int gameStopMsg(GameContext context, int stop, int winner) {
        boolean player = context.isPlayer();
        int color = context.color();
        boolean duet = context.duet;
        int stopMsg = -1;
        boolean lesson = context.lesson();

        switch (stop) {
            case Consts.C_MATE:
                stopMsg = player ? ((color == winner) ?
                        R.string.mateWin : R.string.mateLost) :
                        (winner == 0 ? R.string.whiteWinMate : R.string.blackWinMate);
                break;
            case Consts.C_PATE:
                stopMsg = R.string.pate;
                break;
            case Consts.C_REFEND:
                // The losing player in a C_REFEND end gets the generic lost text, not a
                // refend-specific one.
                stopMsg = player ? ((color == winner) ?
                        R.string.refendWin : R.string.lost) :
                        (winner == 0 ? R.string.whiteWinRefend : R.string.blackWinRefend);
                break;
            case Consts.C_AGR_DRAW:
                stopMsg = player ? R.string.draw : R.string.drawAgr;
                break;
            case Consts.C_TIME:
                stopMsg = player ?
                        ((color == winner) ? R.string.timeWin : R.string.timeLost) :
                        (winner == 0 ? R.string.whiteWinTime : R.string.blackWinTime);
                break;
            case Consts.CANCELED:
                stopMsg = R.string.game_canceled;
                break;
            case Consts.C_TIME_DRAW:
                stopMsg = R.string.draw;
                break;
            case Consts.C_POS_DRAW:
            case Consts.C_50_DRAW:
                stopMsg = R.string.draw;
                break;
            case Consts.C_REP_DRAW:
                stopMsg = R.string.drawRepeat;
                break;
            case Consts.C_DISC_DRAW:
                // For the disconnect and board-close cases, a duet player always sees the
                // opponent-disconnected text. A lesson spectator sees black_disc when winner is 0
                // and white_disc otherwise, with no result wording.
                stopMsg = player ?
                        (duet ? R.string.opp_disc : R.string.disckDraw) :
                        (winner == 0 ? (lesson ? R.string.black_disc : R.string.drawBlackDisc) :
                                (lesson ? R.string.white_disc : R.string.drawWhiteDisc));
                break;
            case Consts.C_DISC:
                stopMsg = player ?
                        (duet ? R.string.opp_disc :
                                ((color == winner) ? R.string.winDisc : R.string.lost)) :
                        (winner == 0 ? (lesson ? R.string.black_disc : R.string.whiteWinDisc) :
                                (lesson ? R.string.white_disc : R.string.blackWinDisc));
                break;
            case Consts.C_BCLOSE_DRAW:
                stopMsg = player ?
                        (duet ? R.string.opp_disc : R.string.drawBclose) :
                        (winner == 0 ? (lesson ? R.string.black_disc : R.string.drawBlackBclose) :
                                (lesson ? R.string.white_disc : R.string.drawWhiteBclose));
                break;
            // Unlike C_DISC, a non-duet player here gets winBclose whatever their color.
            case Consts.C_BCLOSE:
                stopMsg = player ?
                        (duet ? R.string.opp_disc : R.string.winBclose) :
                        (winner == 0 ? (lesson ? R.string.black_disc : R.string.whiteWinBclose) :
                                (lesson ? R.string.white_disc : R.string.blackWinBclose));
                break;

            // Miss codes ignore winner and color: any player gets winMiss, and a spectator gets
            // the other side's win text.
            case Consts.WHITE_MISS:
                stopMsg = player ? R.string.winMiss : R.string.blackWinMiss;
                break;
            case Consts.BLACK_MISS:
                stopMsg = player ? R.string.winMiss : R.string.whiteWinMiss;
                break;
        }
        return stopMsg;
    }

    /**
     * Unlike gameStopMsg, this resolves the text itself and takes no viewer perspective. Each miss
     * code maps to the opposite side's win message.
     */
    public static String gameMessage(int msgId) {
        int msg = -1;
        switch (msgId) {
            case Consts.DRAWN_BY_PATE:
                msg = R.string.pate;
                break;
            case Consts.DRAWN_BY_POSITION:
            case Consts.DRAWN_BY_WHITE_TIME:
            case Consts.DRAWN_BY_BLACK_TIME:
            case Consts.DRAWN_50:
                msg = R.string.draw;
                break;
            case Consts.DRAWN_BY_WHITE_DISCONNECT:
                msg = R.string.drawWhiteDisc;
                break;
            case Consts.DRAWN_BY_BLACK_DISCONNECT:
                msg = R.string.drawBlackDisc;
                break;
            case Consts.DRAWN_BY_REPEAT:
                msg = R.string.drawRepeat;
                break;
            case Consts.DRAWN_BY_AGREEMENT:
                msg = R.string.drawAgr;
                break;
            case Consts.WHITE_WIN_BY_MATE:
                msg = R.string.whiteWinMate;
                break;
            case Consts.BLACK_WIN_BY_MATE:
                msg = R.string.blackWinMate;
                break;
            case Consts.WHITE_WIN_BY_TIME:
                msg = R.string.whiteWinTime;
                break;
            case Consts.BLACK_WIN_BY_TIME:
                msg = R.string.blackWinTime;
                break;
            case Consts.WHITE_WIN_BY_REFEND:
                msg = R.string.whiteWinRefend;
                break;
            case Consts.BLACK_WIN_BY_REFEND:
                msg = R.string.blackWinRefend;
                break;
            case Consts.WHITE_WIN_BY_DISCONNECT:
                msg = R.string.whiteWinDisc;
                break;
            case Consts.BLACK_WIN_BY_DISCONNECT:
                msg = R.string.blackWinDisc;
                break;
            case Consts.GAME_WHITE_MISS:
                msg = R.string.blackWinMiss;
                break;
            case Consts.GAME_BLACK_MISS:
                msg = R.string.whiteWinMiss;
                break;
        }
        // The -1 default fails the positive test, so an unmapped code returns null instead of
        // looking up an invalid id.
        return msg > 0 ? string(msg) : null;
    }

    /**
     * Resolves an Android string resource id through the ApplicationContext singleton.
     */
    public static String string(int message) {
        return ApplicationContext.getInstance().getString(message);
    }

    /**
     * State 1 is treated as not yet started, 2 as in progress, and any other value as finished,
     * where a known result adds its score. Returns null only when nothing was appended.
     */
    public static String liveGameResult(GameContext game) {

        StringBuilder sb = new StringBuilder(128);
        if (game.state == 1) {
            // game date is kept in minutes counted from a fixed base time
            long t = game.getDate() * 60000L + 1062360112828L;
            // With getDate() of 30, the start is the base plus 1,800,000 ms. Only a start still in
            // the future is shown as a date; otherwise the waiting text is used.
            if (t > System.currentTimeMillis()) {
                Date date = new Date();
                date.setTime(t);
                // Locale.US fixes the formatting symbols of the pattern, while the time zone stays
                // the device default.
                sb.append(string(R.string.game_begins_at)).append(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(date)).append("\n");
            } else {
                sb.append(string(R.string.waitGame));
            }
        } else if (game.state == 2) {
            sb.append(string(R.string.gameOn));
        } else {
            sb.append(string(R.string.gameOver));
            // Results other than the three known values leave only the game-over text.
            if (game.result == Consts.WHITE_WIN) {
                sb.append(string(R.string.game_result)).append("1-0");
            } else if (game.result == Consts.BLACK_WIN) {
                sb.append(string(R.string.game_result)).append("0-1");
            } else if (game.result == Consts.DRAW) {
                sb.append(string(R.string.game_result)).append("1/2");
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
