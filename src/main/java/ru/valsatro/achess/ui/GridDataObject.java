/*
 * Base class for grid row objects whose equality rests on id and exact runtime class. hashCode
 * uses only id, which keeps it consistent with equals.
 */
package ru.valsatro.achess.ui;

import java.io.Serializable;

public abstract class GridDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public GridDataObject() {
    }
    
	public GridDataObject(int id) {
		this.id = id;
	}

    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        if (this == obj) {
            res = true;
        } else {
            if (obj == null) {
                res = false;
            } else {
                // Exact class check: two different subclasses with the same id are not equal.
                if (getClass() != obj.getClass()) {
                	res = false;
                } else {
                	GridDataObject other = (GridDataObject) obj;
                	res = this.id == other.id;
                }
            }
        }
        return res;
    }


    public int getId() {
			return this.id;
	}

    @Override
    public int hashCode() {
        // For id 2 this yields 65; the default constructor leaves id 0, giving 31.
        return 31 + 17 * id;
    }

    public void setId(int id) {
        this.id = id;
    }

	public int id;
}
