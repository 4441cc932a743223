/*
 * Immutable data for one face box: rectangle, liveness code and label. The sex and age constructor
 * arguments are accepted but not stored.
 */
package link.qingzhou.pad;

import android.graphics.Rect;

/**
 * 一个要画的人脸框：框、活体结果（1 为活体）和标注文字
 */
public class DrawInfo {
    private final Rect rect;
    private final int liveness;
    private final String name;

    public DrawInfo(Rect rect, int sex, int age, int liveness, String name) {
        this.rect = rect;
        this.liveness = liveness;
        this.name = name;
    }

    public Rect getRect() {
        return rect;
    }

    public int getLiveness() {
        return liveness;
    }

    public String getName() {
        return name;
    }
}
