/*
 * Pairs a group name and a GroupType with a count that starts at 1 and rises by one on each
 * increment call. The name and type are fixed at construction.
 */
package com.calteto.models;

public class StationGroup {

    private String name;
    private int count = 1;
    private GroupType type;

    public enum GroupType {
        GENRE, LOCATION, ALPHABETICAL, FAVORITE, RECENT, ADDED
    }

    public StationGroup(String name, GroupType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public GroupType getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
    }
}
