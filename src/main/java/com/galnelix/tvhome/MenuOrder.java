/*
 * Converts between a "|"-separated label string and a list of label indexes for a stored menu
 * order.
 */
package com.galnelix.tvhome;

import java.util.ArrayList;
import java.util.List;

final class MenuOrder {
    /**
     * Unknown and repeated labels are skipped and missing indexes appended in order: "C|X|A" with
     * labels A, B, C gives [2, 0, 1].
     */
    static ArrayList<Integer> resolve(String value, String[] labels) {
        ArrayList<Integer> all = new ArrayList<>();
        for (String label : value.split("\\|"))
            for (int i = 0; i < labels.length; i++)
                if (labels[i].equals(label) && !all.contains(i)) all.add(i);
        for (int i = 0; i < labels.length; i++) if (!all.contains(i)) all.add(i);
        return all;
    }

    static String encode(List<Integer> order, String[] labels) {
        StringBuilder value = new StringBuilder();
        for (int index : order) {
            if (value.length() > 0) value.append('|');
            value.append(labels[index]);
        }
        return value.toString();
    }
}
