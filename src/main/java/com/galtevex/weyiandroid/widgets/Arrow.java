package com.galtevex.weyiandroid.widgets;

import android.graphics.Path;
import android.graphics.Point;

/**
 * A tutorial arrow from tail to head: the shaft plus two head strokes. TutorialView places its
 * label above the tail and draws animated arrows dash by dash.
 */
public class Arrow {

    private static final float HEAD_LENGTH = 30;
    private static final double HEAD_ANGLE = Math.toRadians(30);

    public Point tail;
    public Point head;
    private boolean animated;
    private Path path;

    public Arrow(Point tail, Point head, boolean animated) {
        this.tail = tail;
        this.head = head;
        this.animated = animated;
        path = new Path();
        path.moveTo(tail.x, tail.y);
        path.lineTo(head.x, head.y);
        // Each head stroke points back along the shaft, turned 30 degrees to either side.
        double back = Math.atan2(tail.y - head.y, tail.x - head.x);
        for (double side : new double[]{-HEAD_ANGLE, HEAD_ANGLE}) {
            path.moveTo(head.x, head.y);
            path.lineTo((float) (head.x + HEAD_LENGTH * Math.cos(back + side)),
                    (float) (head.y + HEAD_LENGTH * Math.sin(back + side)));
        }
    }

    public boolean getAnimated() {
        return animated;
    }

    public Path getPath() {
        return path;
    }
}
