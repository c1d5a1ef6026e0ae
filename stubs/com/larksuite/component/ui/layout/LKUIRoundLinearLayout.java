/*
 * Stand-in for the host app's rounded bubble layout: a LinearLayout whose outline path for a
 * given size is built by the one (float, float, float, float) -> Path method the module looks for.
 */
package com.larksuite.component.ui.layout;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.LinearLayout;

public class LKUIRoundLinearLayout extends LinearLayout {
    private final float radius;

    public LKUIRoundLinearLayout(Context context, float radius) {
        super(context);
        this.radius = radius;
    }

    Path outline(float left, float top, float right, float bottom) {
        Path path = new Path();
        path.addRoundRect(new RectF(left, top, right, bottom), radius, radius, Path.Direction.CW);
        return path;
    }
}
