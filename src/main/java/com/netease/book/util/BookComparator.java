/*
 * Orders LocalBook objects by ascending getOrder() value.
 */
package com.netease.book.util;

import com.netease.book.model.LocalBook;

import java.util.Comparator;

public class BookComparator implements Comparator<LocalBook> {

    @Override
    public int compare(LocalBook object1, LocalBook object2) {
        int o1 = object1.getOrder();
        int o2 = object2.getOrder();
        // Compares instead of subtracting, so order values of opposite sign cannot overflow.
        return o1 > o2 ? 1 : (o1 < o2 ? -1 : 0);
    }

}
