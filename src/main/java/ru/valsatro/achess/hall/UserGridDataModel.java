/*
 * Turns each User into a five-cell grid row of name, rating, second rating, lag and state icon,
 * and supplies the sort key for the base grid model. Rows are rebuilt in place, reusing a cell
 * value when the number it shows is unchanged, and order(GridRow) marks a row invalid when its
 * cached rating text no longer matches the user. Which rating a cell shows depends on showRating
 * and on the bullet column's visibility.
 */
package ru.valsatro.achess.hall;

import android.content.Context;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.ShowRatingType;
import ru.valsatro.achess.ui.GridColumn;
import ru.valsatro.achess.ui.GridDataObject;
import ru.valsatro.achess.ui.GridRow;
import ru.valsatro.achess.ui.IGridColumn;
import ru.valsatro.dchess.R;

public class UserGridDataModel extends BaseGridDataModel {
    private static final int INITIAL_CAPACITY = 256;

    public UserGridDataModel(IGridColumn[] cols,  Config config) {
        super(UserGridDataModel.INITIAL_CAPACITY, cols);
        showRating = config.getPlayerConfig().getShowRating();
        dnd_seek = new Object[2];
        dnd_seek[0] = ImageCode.valueOf(IHallImages.DND);
        dnd_seek[1] = ImageCode.valueOf(IHallImages.SEEK);
        gdnd_seek = new Object[2];
        gdnd_seek[0] = ImageCode.valueOf(IHallImages.GDND);
        gdnd_seek[1] = ImageCode.valueOf(IHallImages.SEEK);
    }

    private ShowRatingType showRating;
    private Object [] dnd_seek;
    private Object [] gdnd_seek;

    public void add(User u) {
        addRow(u);
    }

    public void removeUser(int ix) {
        removeRow(ix);
    }

    public void updateUser(User u) {
        updateRow(u);
    }

    /**
     * Reuses the given row, or makes one when it is null, and returns it. Live users get only a
     * name and the tour-play icon; all other cells are cleared.
     */
    public Object[] setRow(final GridDataObject obj, Object[] row) {
        final User u = (User) obj;
        if (row == null) row = new Object[getColumnCount()];
        if (u.live) {
            row[PLAYER] = u.name;
            row[RATING] = null;
            row[BULLET] = null;
            row[LAG] = null;
            row[STATE] = ImageCode.valueOf(IHallImages.TOUR_PLAY);
            return row;
        }
        if (!u.comp && !u.mobile && !u.android) row[PLAYER] = u.name;
        else {
            // Player cell holds {icon, name}
            Object[] p = (row[PLAYER] instanceof Object[] ? (Object[])row[PLAYER] : new Object[] {null, null})  ;
            // PLAYER and RATING serve here as pair indexes 0 and 1, not as column numbers.
            p[PLAYER] = UserModel.getUserIconCode(u);
            p[RATING] = u.name;
            row[PLAYER] = p;
        }

        // A positive category puts its image beside the rating; 0 or less leaves the rating as
        // plain text.
        ImageCode catImg = (u.category > 0 ? HallImages.getCategoryImageCode(u.category) : null);
        final IGridColumn[] columns = getColumns();
        // With the bullet column shown, the two cells split common and blitz ratings; with it
        // hidden, the single rating cell shows blitz only when showRating is BLITZ.
        if (columns[BULLET].isVisible()) {
            row[RATING] = imgReit(catImg, u.reiting, row[RATING]);
            row[BULLET] = reit(u.blitzReiting, row[BULLET]);
        } else {
            row[RATING] = imgReit(catImg, (showRating == ShowRatingType.BLITZ ? u.blitzReiting : u.reiting),
                    row[RATING]);
            row[BULLET] = null;
        }
        row[LAG] = columns[LAG].isVisible()? lagMsToImage(u.getLagMs()) : null;
        row[STATE] = userState(u);
        return row;
    }

    /**
     * Checks in priority order: solo and duet (lecture or tutor-busy icons for tutors),
     * tournament, tsar, online and club play, then dnd, then gdnd only when the user's id equals
     * memId. A FREE user shows the challenge-sent icon or nothing; any other unmatched state
     * yields an empty string. State FREE with dnd set gives the DND icon.
     */
    private Object userState(final User u) {
        return (u.state == User.SOLO ? (u.tutor ? ImageCode.valueOf(IHallImages.LECTURE) :ImageCode.valueOf(IHallImages.PLAY)) :
                (u.state == User.DUET ? (u.tutor ? ImageCode.valueOf(IHallImages.TUTOR_BUSY) : ImageCode.valueOf(IHallImages.PLAY)):
                (u.state == User.TPLAY? ImageCode.valueOf(IHallImages.TOUR_PLAY):
                    (u.state == User.TSPLAY? ImageCode.valueOf(IHallImages.TSAR_PLAY):
                        (u.state == User.OPLAY? ImageCode.valueOf(IHallImages.PLAY):
                            (u.state == User.CPLAY? ImageCode.valueOf(IHallImages.CLUB_PLAY):
                                (u.dnd ? ImageCode.valueOf(IHallImages.DND) :
                                    (u.gdnd && memId == u.id ? ImageCode.valueOf(IHallImages.GDND) :
                                        (u.state == User.FREE ?
                                            (u.isChallenged() ? ImageCode.valueOf(IHallImages.CHALLENGE_SENT) : null) : "")))))))));



    }

    /**
     * Keeps the old cell string when it already shows r, so 1500 over "1500" returns the same
     * object and 1510 gives "1510"; r of 0 or less clears the cell. A non-null ax must be a
     * numeric string.
     */
    private Object reit(int r, Object ax) {
        if (r <=0) return null;
        if (ax != null && r != Integer.parseInt((String)ax)) ax = null;
        if (ax == null) ax = String.valueOf(r);
        return ax;
    }

    /**
     * Without a category image the cell is a rating string; with one it is {image, rating string},
     * reusing an existing pair and rewriting its text only when the number differs. Switching
     * between string and pair builds a fresh value.
     */
    private Object imgReit(final ImageCode catImg, final int r, Object ax) {
        if (r <=0) return null;
        if (catImg == null) {
            if (ax instanceof String) {
                if (r != Integer.parseInt((String)ax)) ax = String.valueOf(r);
            } else ax = String.valueOf(r);
        } else {
            Object [] a;
            if (ax instanceof Object[]) {
                a = (Object[])ax;
                if (r != Integer.parseInt((String)a[1])) a[1] = String.valueOf(r);
            } else {
                a = new Object[] {null, String.valueOf(r)};
            }
            a[0] = catImg;
            ax = a;
        }
        return ax;
    }

    private static final int PLAYER = 0;
    private static final int RATING = 1;
    private static final int BULLET = 2;
    private static final int LAG = 3;
    private static final int STATE = 4;

    public User getUser(int i) {
        return (User)getGridObject(i);
    }

    /**
     * Live users get LIVE_POSITION, 400,000,000, above any rating; rated users get the rating
     * chosen by showRating, blitz for anything but COMMON; unrated users get minus their gnum, so
     * gnum 7 gives -7.
     */
    @Override
    protected int order(GridDataObject obj) {
        User u = (User)obj;
        return (u.live ?  LIVE_POSITION :
                (u.reiting > 0? 
                        (showRating == ShowRatingType.COMMON ? 
                                u.reiting : u.blitzReiting) : -u.gnum));
    }

    /**
     * For valid rows of rated users, compares the number cached in the rating cell, plain or
     * inside a pair, with the current rating and marks the row invalid on mismatch. BULLET is read
     * only when visible in BLITZ mode; blitz mode with it hidden reads RATING, which then holds
     * the blitz rating.
     */
    @Override
    protected int order(GridRow row) {
        User u = (User)row.gridObject;
        final IGridColumn[] columns = getColumns();
        if (row.valid && u.reiting > 0) {
            final int rtColumn = columns[BULLET].isVisible() && showRating == ShowRatingType.BLITZ ?  BULLET : RATING;
            Object ax = row.row[rtColumn];
            final int r = ax instanceof String? Integer.parseInt((String)ax):
                              (ax instanceof Object[]? Integer.parseInt((String)((Object[])ax)[1]) : 0);
            final int urt = showRating == ShowRatingType.BLITZ ? u.blitzReiting : u.reiting;
            if (r != urt) {
                row.setValid(false);
            }
        }
        return order(u);
    }

    private static final int CLUB_RATING_POSITION = 20000;

    private static final int THOUSAND = 1000;

    private static final int LIVE_POSITION = THOUSAND * 400000;

    /**
     * Returns false and does nothing when the mode is unchanged; otherwise retitles columns before
     * the base class reorders rows by the new keys.
     */
    public boolean reorder(ShowRatingType showType) {
        if (showType == showRating) return false;
        showRating = showType;
        setTitles();
        super.reorder();
        return true;
    }

    /**
     * Rows are invalidated because setRow fills cells according to which columns are visible, and
     * titles follow the bullet column's visibility.
     */
    @Override
    public void columnsWeighted() {
        invalidate();
        setTitles();
    }

    private void setTitles() {
        final Context context = ApplicationContext.getInstance().getAndroidContext();
        IGridColumn ratingColumn = getColumn(UserGridDataModel.RATING);
        IGridColumn bulletColumn = getColumn(UserGridDataModel.BULLET);
        if (bulletColumn.isVisible()) {
            ratingColumn.setTitle(context.getString(R.string.trating_common));
            bulletColumn.setTitle(context.getString(R.string.trating_sblitz));
        } else {
            ratingColumn.setTitle(context.getString(showRating == ShowRatingType.COMMON ? R.string.trating_common : R.string.trating_sblitz));
        }
    }

    /**
     * Builds the five columns at the PLAYER to STATE indexes, the player column weighted 1.0 and
     * the rest 0.2.
     */
    public static UserGridDataModel getUserGridModel(Config config) {
        final Context context = ApplicationContext.getInstance().getAndroidContext();
        final IGridColumn[] cols = new IGridColumn[5];
        cols[PLAYER] =  new GridColumn(context.getString(R.string.player), "I1T16", 1.0, true);
        cols[RATING] = new GridColumn(context.getString(R.string.trating_common),"I1T4",  0.2, false);
        cols[BULLET] =  new GridColumn(context.getString(R.string.trating_sblitz), "T4", 0.2, false, IGridColumn.RemoveOrder.REMOVE_LAST);
        cols[LAG] = new GridColumn(context.getString(R.string.n_lag), "G1", 0.2, false, IGridColumn.RemoveOrder.REMOVE_FIRST);
        cols[STATE] = new GridColumn(context.getString(R.string.n_state), "T4", 0.2, false);
        return new UserGridDataModel(cols, config);
    }
}
