package com.netease.util.provider;

/**
 * Builds a selection of "column = ?" terms joined by AND, one term per append.
 */
public class WhereStringBuilder {

    private final StringBuilder mBuilder = new StringBuilder();

    public WhereStringBuilder append(String column) {
        if (mBuilder.length() > 0) {
            mBuilder.append(" AND ");
        }
        // e.g. append("a").append("b") gives "a = ? AND b = ?", which needs one selection arg per
        // call, in the same order.
        mBuilder.append(column).append(" = ?");
        return this;
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }
}
