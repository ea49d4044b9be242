/*
 * Orders maps by their "f_modify" text, read as yyyy-MM-dd HH:mm:ss, with later times first, so a
 * sort runs from newest to oldest. Equal strings give 0. If either value fails to parse, the stack
 * trace is printed and 0 is returned, so the pair counts as equal.
 */
package com.solvolia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class ContentComparator implements Comparator {
    @SuppressWarnings("unchecked")
    public int compare(Object o1, Object o2) {
        int result = 0;
        Map<String, Object> c1 = (Map<String, Object>) o1;
        Map<String, Object> c2 = (Map<String, Object>) o2;
        try {
            // Comparing the raw strings first skips parsing when they match; a map without
            // f_modify makes get return null and toString throw, and that exception is not caught.
            if (c1.get("f_modify").toString()
                    .equals(c2.get("f_modify").toString()) == true) {
                result = 0;
            } else if (checkDate(c1.get("f_modify").toString(),
                    c2.get("f_modify").toString())) {
                // -1 when c1's time is after c2's, which places the later map earlier.
                result = -1;
            } else {
                result = 1;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    static boolean checkDate(String time, String toCompare)
            throws ParseException {
        // A new formatter is built on each call, so concurrent sorts share no SimpleDateFormat
        // state.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date time1 = sdf.parse(time);
        Date time2 = sdf.parse(toCompare);
        return time1.after(time2);
    }
}
