/*
 * Read-only view of a user: database id, name and category.
 */
package ru.valsatro.achess.hall;

public interface IUserContext {

    public int getDbId();
    public String getName();
    public int getCategory();

}
