/*
 * Stand-in for one thumb of RangeSeekBar (com.jaygoo.widget), which no registry reachable here
 * serves: holds the thumb's value.
 */
package com.jaygoo.widget;

public class SeekBar {
    float progress;

    public float getProgress() {
        return progress;
    }
}
