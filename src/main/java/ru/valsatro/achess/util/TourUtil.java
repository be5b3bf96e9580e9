/*
 * Builds one display line about tournament events into a reusable CustomStringBuilder, from a
 * ChessEvent that carries either one TourInfo or a list of them. tourInfo clears the buffer and
 * two static fields, then calls addTourInfo for each item, passing the event id as round data. The
 * static fields carry state from item to item, so the round heading is written once and repeated
 * codes are joined by commas. Because this state is static, calls must not overlap across threads.
 */
package ru.valsatro.achess.util;

import java.util.List;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.ChessEvent;
import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.hall.UserModel;
import ru.valsatro.achess.net.TourInfo;
import ru.valsatro.dchess.R;

public class TourUtil {

    /**
     * lastCode holds the code of the last item written; roundNamed records whether the round or
     * end heading has been written.
     */
    private static int lastCode;
    private static boolean roundNamed;

    /**
     * Returns true if any item wrote text. An obj that is neither a List nor a TourInfo leaves the
     * buffer empty and returns false.
     */
    public static boolean tourInfo(ChessEvent rm, CustomStringBuilder result, UserModel users) {
        boolean added = false;
        lastCode = 0;
        roundNamed = false;
        result.clear();
        if (rm.obj instanceof List) {
            @SuppressWarnings("unchecked") List<TourInfo> infos = (List<TourInfo>) rm.obj;
            for (int i = 0, size = infos.size(); i < size; i++) {
                if (addTourInfo(result, (int) rm.id, infos.get(i), users)) {
                    added = true;
                }
            }
        } else if (rm.obj instanceof TourInfo) {
            added = addTourInfo(result, (int) rm.id, (TourInfo) rm.obj, users);
        }
        return added;
    }

    private static boolean addTourInfo(CustomStringBuilder result, int r, TourInfo tourInfo, UserModel users) {
        ApplicationContext ctx = ApplicationContext.getInstance();
        User user;
        String nick = null;
        // Codes 9, 10, 5, 7 and 8 are announcements that are written in full and return right
        // away, without touching roundNamed or lastCode.
        if (tourInfo.code == TourInfo.ROUND_START) {
            result.append(tourInfo.rounds);
            result.append(ctx.getString(R.string.round_));
            return true;
        } else if (tourInfo.code == TourInfo.PAIRING) {
            result.append(ctx.getString(R.string.pairing));
            return true;
        } else if (tourInfo.code == TourInfo.TOUR) {
            // A start code with zero rounds is shown as a cancelled tournament.
            if (tourInfo.rounds == 0) {
                result.append(ctx.getString(R.string.tour_));
                result.append(ctx.getString(R.string.canceled));
                return true;
            }

            if (tourInfo.scheme == 5) {
                result.append(ctx.getString(R.string.seance_start));
            } else {
                if (tourInfo.stage > 1) {
                    result.append(ctx.getString(R.string.stage_start));
                } else {
                    result.append(ctx.getString(R.string.tour_));
                    if (tourInfo.name != null && tourInfo.name.length() > 0) {
                        result.append(tourInfo.name);
                    }
                    result.append(ctx.getString(R.string.starts_));
                }
                if (tourInfo.scheme == 2) {
                    result.append(ctx.getString(R.string.swiss_scheme));
                } else if (tourInfo.scheme == 1) {
                    result.append(ctx.getString(R.string.round_scheme));
                }
                if (tourInfo.rounds > 1) {
                    result.append(tourInfo.rounds);
                    // The suffix is chosen by count. Counts 5 to 20 use round_5. Other counts go
                    // by their last digit: 1 uses round_1, 2 to 4 use round_2, and the rest use
                    // round_5. For example, 21 uses round_1, 23 uses round_2 and 12 uses round_5.
                    if (tourInfo.rounds >= 5 && tourInfo.rounds <= 20) {
                        result.append(ctx.getString(R.string.round_5));
                    } else {
                        int rt = tourInfo.rounds % 10;
                        if (rt == 1) {
                            result.append(ctx.getString(R.string.round_1));
                        } else if (rt >= 2 && rt <= 4) {
                            result.append(ctx.getString(R.string.round_2));
                        } else {
                            result.append(ctx.getString(R.string.round_5));
                        }
                    }
                }
            }
            if (tourInfo.min > 0) {
                // Seance text has no round count before the time control, so a comma separates
                // them.
                if (tourInfo.scheme == 5) {
                    result.append(Consts.COMAS);
                }
                result.append(ctx.getString(R.string.tour_time_control));
                result.append(tourInfo.min);
                // A positive add is shown as min+add, e.g. 3+2; otherwise the minutes are followed
                // by the min label.
                if (tourInfo.add > 0) {
                    result.append(Consts.PLUS);
                    result.append(tourInfo.add);
                } else {
                    result.append(ctx.getString(R.string.min));
                }
            }
            return true;
        } else if (tourInfo.code == TourInfo.TOUR_CANCELED) {
            result.append(ctx.getString(R.string.tour_));
            if (tourInfo.min > 0) {
                result.append(tourInfo.min);
                result.append(Consts.PLUS);
                result.append(tourInfo.add);
            }
            if (tourInfo.minBeg > 0) {
                // minBeg is split into zero-padded hours and minutes. For example, 605 gives
                // 605/60 = 10 and 605%60 = 5, shown as 10:05.
                int hours = tourInfo.minBeg / 60;
                int minutes = tourInfo.minBeg % 60;
                result.append(ctx.getString(R.string.at_time));
                if (hours < 10) {
                    result.append(0);
                }
                result.append(hours);
                result.append(Consts.COL1);
                if (minutes < 10) {
                    result.append(0);
                }
                result.append(minutes);
            }
            result.append(ctx.getString(R.string.canceled));
            return true;
        } else if (tourInfo.code == TourInfo.ANOUNCE) {
            // With no minutes left nothing is written, but the item still reports true.
            if (tourInfo.minLeft > 0) {
                result.append(ctx.getString(R.string.tour_));
                if (tourInfo.min > 0) {
                    result.append(tourInfo.min);
                    result.append(Consts.PLUS);
                    result.append(tourInfo.add);
                    result.append(' ');
                }
                if (tourInfo.name != null && tourInfo.name.length() > 0) {
                    result.append(tourInfo.name);
                    result.append(' ');
                }
                result.append(ctx.getString(R.string.will_tour));
                result.append(tourInfo.minLeft);
                result.append(ctx.getString(R.string.min));
            }
            return true;
        }
        // The nick comes from the user model looked up by memId, falling back to the item's own
        // name. An item with neither is skipped and returns false.
        if (tourInfo.memId > 0 && (user = users.getUser((short) tourInfo.memId)) != null) {
            nick = user.name;
        }
        if (nick == null) {
            nick = tourInfo.name;
        }
        if (nick == null) {
            return false;
        }
        boolean lastRound = false;
        // The heading is written only for the first item that reaches here in a tourInfo call. r
        // == 0 means an end message, and code 6 picks the stage variant over the tournament one.
        if (!roundNamed) {
            if (r == 0) {
                if (tourInfo.code == TourInfo.SPLACE) {
                    result.append(ctx.getString(R.string.stage_end));
                } else {
                    result.append(ctx.getString(R.string.tour_end));
                }
            } else {
                // bit 0x40 marks the last round, the low bits hold the round number
                if ((r & 0x40) != 0) {
                    lastRound = true;
                }
                // For example, r = 0x45 sets lastRound and leaves round 5, written as "5" followed
                // by the round and last-round labels. A comma comes first when the buffer already
                // has text.
                r = r & 0x3f;

                if (result.length() > 0) {
                    result.append(Consts.COMAS);
                }
                result.append(r);
                result.append(ctx.getString(R.string.round_));
                if (!lastRound) {
                    lastRound = false;
                } else {
                    result.append(ctx.getString(R.string.tlast));
                }
            }
            roundNamed = true;
        }
        // lastCode starts at 0, so the first item always takes this branch. An item whose code
        // matches the previous one only gets a comma. A new code 2 adds the leader label, with a
        // comma first unless the last-round label was just written, and a new code 1 adds the bye
        // label.
        if (tourInfo.code != lastCode) {
            if (tourInfo.code == TourInfo.PLAYER) {
                if (!lastRound) {
                    result.append(Consts.COMAS);
                }
                result.append(ctx.getString(R.string.leader));
            } else if (tourInfo.code == TourInfo.BYE) {
                result.append(ctx.getString(R.string.tour_bye));
            }
            lastCode = tourInfo.code;
        } else {
            result.append(Consts.COMAS);
        }
        // Code 3 is written as nick - points. Codes 4 and 6 start with the place, e.g. "3.". A
        // positive group adds the group number and label, and codes 2 and 4 end with the points.
        if (tourInfo.code == TourInfo.TEAM) {
            result.append(nick);
            result.append(Consts.DEFIS);
            result.append(tourInfo.pointsToString());
        } else {
            if (tourInfo.code == TourInfo.PLACE || tourInfo.code == TourInfo.SPLACE) {
                result.append(tourInfo.place);
                result.append(".");
            }
            result.append(nick);
            if (tourInfo.group > 0) {
                result.append(Consts.PL);
                result.append(tourInfo.group);
                result.append(ctx.getString(R.string.group));
            }
            if (tourInfo.code == TourInfo.PLAYER || tourInfo.code == TourInfo.PLACE) {
                result.append(Consts.DEFIS);
                result.append(tourInfo.pointsToString());
            }
        }
        return true;
    }
}
