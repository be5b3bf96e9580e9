/*
 * Parcelable saved state that keeps a grid position as the mark and id of a row, together with the
 * parent view's state.
 */
package ru.valsatro.achess.ui.egrid;

import android.os.Parcel;
import android.os.Parcelable;

public class JEgridState implements Parcelable {
    private IEGridRow row;
    private Parcelable parentState;

    public static final Creator<JEgridState> CREATOR = new Creator<JEgridState>() {
        // Reads in the order they were written: mark, id, parent state. The restored row has no
        // cells; only its mark and id serve as a reference.
        public JEgridState createFromParcel(Parcel p) {
            long mark = p.readLong();
            int id = p.readInt();
            IEGridRow vo = new EGridRow(new EGridDataObject(mark, id));
            Parcelable ps = p.readParcelable(null);
            return new JEgridState(vo, ps);
        }

        public JEgridState[] newArray(int s) {
            return new JEgridState[s];
        }
    };

    public JEgridState(IEGridRow vo, Parcelable ps) {
        this.row = vo;
        this.parentState = ps;
    }

    /**
     * Only the mark and id are written; cell values are not saved.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(row.getMark());
        out.writeInt(row.getId());
        out.writeParcelable(parentState, flags);
    }

    public String toString() {
        return row.toString();
    }

    public int describeContents() {
        return 0;
    }

    public Parcelable getParentState() {
        return parentState;
    }

    public IEGridRow getRow() {
        return row;
    }
}
