/*
 * Holds a user's database id, name and category, set once in the constructor and read through the
 * IUserContext getters.
 */
package ru.valsatro.achess.hall;

public class UserContext implements IUserContext {
    private int dbId;
    private String name;
    private int category;

    public UserContext(int dbId, String name, int category) {
        this.dbId = dbId;
        this.name = name;
        this.category = category;
    }

    public int getCategory() {
        return category;
    }

    public int getDbId() {
        return dbId;
    }

    public String getName() {
        return name;
    }
}
