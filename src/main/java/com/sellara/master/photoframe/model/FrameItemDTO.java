package com.sellara.master.photoframe.model;

import java.io.Serializable;

/**
 * One positioned item of a frame as stored in preferences (JSON): image name, width and x, y.
 */
public class FrameItemDTO implements Serializable {

    private String name;
    private double width;
    private double x;
    private double y;

    public String getName() {
        return name;
    }

    public double getWidth() {
        return width;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
