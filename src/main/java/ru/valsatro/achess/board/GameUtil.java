package ru.valsatro.achess.board;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.net.GameOpen;
import ru.valsatro.dchess.R;

/**
 * Static helpers that turn game records and stop codes into display text. The title builder shares
 * one buffer, so it is meant for a single calling thread.
 */
public class GameUtil {

    /**
     * Base time in milliseconds. liveGameResult uses its own literal, which is 59000 ms (59 s)
     * later than this value.
     */
    public static final long DT_010903 = 1062360053828L;

    /**
     * Shared and reused by getGameTitle. Two threads building titles at once would mix their text.
     */
    private static StringBuilder buf = new StringBuilder(128);

    /**
     * Builds a one-line title in one of three forms: solo, duet, or a regular game with names,
     * ratings and time control. A missing player shows as "?".
     */
    public static String getGameTitle(GameOpen g) {
        boolean isTutor = (g.white != null && g.white.tutor) ||
                (g.black != null && g.black.tutor);
        ApplicationContext context = ApplicationContext.getInstance();

        // Clears what the previous call left in the shared buffer.
        buf.setLength(0);
        if (g.solo) {
            // A live solo shows the optional live name before the white player's name. It skips
            // the lecture/solo label.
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



            // Tournament prefix. A positive rmark is a round number. For negative values, -100
            // means third place, -1 means the final, and -n means the 1/n stage (for example -4
            // gives "1/4"). gmark is shown only when rmark is negative.
            if (g.tour) {
                buf.append(context.getString(g.seance ? R.string.gseance : R.string.gtour));

                if (g.rmark > 0) {
                    buf.append(g.rmark).append(context.getString(R.string.ground));
                } else if (g.rmark < 0) {
                    if (g.rmark == -100) {
                        buf.append(context.getString(R.string.gplace3));
                    } else if (g.rmark == -1) {
                        buf.append(context.getString(R.string.gfinal));
                    } else {
                        buf.append("1/").append(-g.rmark).append(context.getString(R.string.gfinala));
                    }

                    // A negative gmark adds the tie-break label, a positive one adds the game
                    // number, and zero adds nothing.
                    if (g.gmark < 0) {
                        buf.append(context.getString(R.string.gtieBreak));
                    }
                    else if (g.gmark > 0) {
                        buf.append(g.gmark).append(context.getString(R.string.ggame));
                    }
                }
            }

            // A known white player shows the blitz or standard rating, chosen by g.blitz, and only
            // when it is positive. Otherwise the stored name wname is used.
            if (g.white != null) {
                if (g.white.name != null) {
                    buf.append(g.white.name);
                }
                else {
                    buf.append("?");
                }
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

            // Shows white's time control as min+add, for example "5+3". Black's is appended only
            // when it differs, written with spaces around "+".
            buf.append(" - ").append(g.tcw.getMin()).append("+").append(g.tcw.getAdd());
            if (g.tcw.getMin() != g.tcb.getMin() || g.tcw.getAdd() != g.tcb.getAdd()) {
                buf.append(" : ").append(g.tcb.getMin()).append(" + ").append(g.tcb.getAdd());
            }
        }
        return buf.toString();
    }

    /**
     * Maps a stop code and a winner colour to a string resource id. It returns -1 for unknown
     * codes. Players get a personal win or lose text, and onlookers get a colour-based one, with
     * winner 0 meaning white.
     */
    public static int gameStopMsg(GameContext context, int stop, int winner) {
        boolean player = context.isPlayer();
        int color = context.color();
        boolean duet = context.duet;
        int stopMsg = -1;
        boolean lesson = context.lesson();

        switch (stop) {
            case 1:
                stopMsg = player ? ((color == winner) ?
                        R.string.mateWin : R.string.mateLost) :
                        (winner == 0 ? R.string.whiteWinMate : R.string.blackWinMate);
                break;
            case 2:
                stopMsg = R.string.pate;
                break;
            case 3:
                stopMsg = player ? ((color == winner) ?
                        R.string.refendWin : R.string.lost) :
                        (winner == 0 ? R.string.whiteWinRefend : R.string.blackWinRefend);
                break;
            case 4:
                stopMsg = player ? R.string.draw : R.string.drawAgr;
                break;
            case 5:
                stopMsg = player ?
                        ((color == winner) ? R.string.timeWin : R.string.timeLost) :
                        (winner == 0 ? R.string.whiteWinTime : R.string.blackWinTime);
                break;
            case 24:
                stopMsg = R.string.game_canceled;
                break;
            case 6:
                stopMsg = R.string.draw;
                break;
            case 8:
            case 14:
                stopMsg = R.string.draw;
                break;
            case 13:
                stopMsg = R.string.drawRepeat;
                break;
            case 9:
                // Codes 9 to 12 are disconnect or board-close outcomes. In a duet the player
                // always sees opp_disc. In a lesson onlookers see the disconnect of the side
                // opposite to winner.
                stopMsg = player ?
                        (duet ? R.string.opp_disc : R.string.disckDraw) :
                        (winner == 0 ? (lesson ? R.string.black_disc : R.string.drawBlackDisc) :
                                (lesson ? R.string.white_disc : R.string.drawWhiteDisc));
                break;
            case 10:
                stopMsg = player ?
                        (duet ? R.string.opp_disc :
                                ((color == winner) ? R.string.winDisc : R.string.lost)) :
                        (winner == 0 ? (lesson ? R.string.black_disc : R.string.whiteWinDisc) :
                                (lesson ? R.string.white_disc : R.string.blackWinDisc));
                break;
            case 11:
                stopMsg = player ?
                        (duet ? R.string.opp_disc : R.string.drawBclose) :
                        (winner == 0 ? (lesson ? R.string.black_disc : R.string.drawBlackBclose) :
                                (lesson ? R.string.white_disc : R.string.drawWhiteBclose));
                break;
            case 12:
                stopMsg = player ?
                        (duet ? R.string.opp_disc : R.string.winBclose) :
                        (winner == 0 ? (lesson ? R.string.black_disc : R.string.whiteWinBclose) :
                                (lesson ? R.string.white_disc : R.string.blackWinBclose));
                break;

            // Codes 15 and 16 show winMiss to the player regardless of colour.
            case 15:
                stopMsg = player ? R.string.winMiss : R.string.blackWinMiss;
                break;
            case 16:
                stopMsg = player ? R.string.winMiss : R.string.whiteWinMiss;
                break;
        }
        return stopMsg;
    }

    /**
     * Maps a result message id to localized text, or null when the id is not listed.
     */
    public static String gameMessage(int msgId) {
        int msg = -1;
        switch (msgId) {
            case 1:
                msg = R.string.pate;
                break;
            case 2:
            case 3:
            case 4:
            case 17:
                msg = R.string.draw;
                break;
            case 5:
                msg = R.string.drawWhiteDisc;
                break;
            case 6:
                msg = R.string.drawBlackDisc;
                break;
            case 7:
                msg = R.string.drawRepeat;
                break;
            case 8:
                msg = R.string.drawAgr;
                break;
            case 9:
                msg = R.string.whiteWinMate;
                break;
            case 10:
                msg = R.string.blackWinMate;
                break;
            case 11:
                msg = R.string.whiteWinTime;
                break;
            case 12:
                msg = R.string.blackWinTime;
                break;
            case 13:
                msg = R.string.whiteWinRefend;
                break;
            case 14:
                msg = R.string.blackWinRefend;
                break;
            case 15:
                msg = R.string.whiteWinDisc;
                break;
            case 16:
                msg = R.string.blackWinDisc;
                break;
            case 18:
                msg = R.string.blackWinMiss;
                break;
            case 19:
                msg = R.string.whiteWinMiss;
                break;
        }
        // Resource ids are positive, so the -1 default yields null.
        return msg > 0 ? string(msg) : null;
    }

    public static String string(int message) {
        return ApplicationContext.getInstance().getString(message);
    }

    /**
     * Status text for a live game: scheduled or waiting, in progress, or over with a score. It
     * returns null only if nothing was appended.
     */
    public static String liveGameResult(GameContext fgc) {

        StringBuilder sb = new StringBuilder(128);
        if (fgc.state == 1) {
            // game date is kept in minutes counted from a fixed base time
            long t = fgc.getDate() * 60000L + 1062360112828L;
            // A start still in the future shows the start time, formatted with the device's
            // default time zone. A start time that has passed means the game is awaiting start.
            if (t > System.currentTimeMillis()) {
                Date date = new Date();
                date.setTime(t);
                sb.append(string(R.string.game_begins_at)).append(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(date)).append("\n");
            } else {
                sb.append(string(R.string.waitGame));
            }
        } else if (fgc.state == 2) {
            sb.append(string(R.string.gameOn));
        } else {
            sb.append(string(R.string.gameOver));
            // Result 1 is a white win, 2 a black win and 3 a draw. Any other value shows only
            // "game over".
            if (fgc.result == 1) {
                sb.append(string(R.string.game_result)).append("1-0");
            } else if (fgc.result == 2) {
                sb.append(string(R.string.game_result)).append("0-1");
            } else if (fgc.result == 3) {
                sb.append(string(R.string.game_result)).append("1/2");
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
