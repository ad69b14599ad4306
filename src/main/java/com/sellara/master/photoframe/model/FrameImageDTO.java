package com.sellara.master.photoframe.model;

import java.io.Serializable;

/**
 * One overlay image of a frame: its file name in the extracted images folder, its width as a
 * fraction of the base width, and its position as fractions of the base width.
 */
public class FrameImageDTO implements Serializable {

    private String name;
    private float scale;
    private float width_position;
    private float height_position;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getWidth_position() {
        return width_position;
    }

    public void setWidth_position(float width_position) {
        this.width_position = width_position;
    }

    public float getHeight_position() {
        return height_position;
    }

    public void setHeight_position(float height_position) {
        this.height_position = height_position;
    }
}
