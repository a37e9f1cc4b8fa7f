/*
 * The id of an ad unit, as native code and the provider's SDK name it. Two ids are equal when
 * their strings are.
 */
package com.obvovel.adsystem.adunits;

public final class AdUnitId {
    private final String id;

    public AdUnitId(String id) {
        this.id = id;
    }

    public String GetStringId() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AdUnitId)) {
            return false;
        }
        final String otherId = ((AdUnitId) other).id;
        return (id == null) ? (otherId == null) : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return (id == null) ? 0 : id.hashCode();
    }
}
