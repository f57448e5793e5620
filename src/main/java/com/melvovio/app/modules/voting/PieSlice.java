package com.melvovio.app.modules.voting;

/**
 * One slice of a PieChartView: its value (a percentage of the votes) and its colour.
 */
public class PieSlice {

    private final float value;
    private final int color;

    public PieSlice(float value, int color) {
        this.value = value;
        this.color = color;
    }

    public float getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }
}
