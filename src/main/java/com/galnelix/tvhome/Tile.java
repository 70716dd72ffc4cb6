/*
 * Mutable state for one launcher tile: labels, artwork and shader, launch intent, tint, kind,
 * flags, and an emphasis spring.
 */
package com.galnelix.tvhome;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;

final class Tile {
    String id;
    String label;
    String displayLabel;
    String coverLabel;
    Bitmap artwork;
    String glyph;
    Intent intent;
    BitmapShader shader;
    int tint;
    int kind;
    boolean pinned;
    boolean banner;
    final MotionSpring emphasis = new MotionSpring(0f, 22f, 0.001f);
}
