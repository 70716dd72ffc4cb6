/*
 * A mutable holder for one titled row of tiles, with its selected index and a scroll spring.
 */
package com.galnelix.tvhome;

import java.util.ArrayList;

final class Row {
    String title;
    String orderKey;
    String symbol;
    ArrayList<Tile> tiles = new ArrayList<>();
    int selected;
    final MotionSpring scroll = new MotionSpring(0f, 18f, 250f / 5000f);

    Row(String title, String symbol) {
        this.title = title;
        this.symbol = symbol;
        // Three known titles map to their own key, and any other title falls back to the shared
        // "order_other".
        orderKey = title.equals("TV 应用") ? "order_tv"
                : title.equals("输入源") ? "order_inputs"
                : title.equals("收藏") ? "order_favorites" : "order_other";
    }
}
