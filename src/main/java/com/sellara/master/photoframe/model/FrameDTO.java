/*
 * Serializable frame description holding a message and a list of FrameItemDTO items. getImages
 * turns each item into a new FrameImageDTO, casting width to the scale and x and y to the width
 * and height positions as floats. It returns null when items is null and an empty list when items
 * is empty, building a fresh list on every call.
 */
package com.sellara.master.photoframe.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FrameDTO implements Serializable {

    private String message;
    private List<FrameItemDTO> items;

    public String getMessage() {
        return message;
    }


    public void setMessage(String message) {
        this.message = message;
    }

    public List<FrameItemDTO> getItems() {
        return items;
    }

    public void setItems(List<FrameItemDTO> items) {
        this.items = items;
    }

    public ArrayList<FrameImageDTO> getImages() {

        if (items == null) {
            return null;
        }

        ArrayList<FrameImageDTO> frame = new ArrayList<>();

        for (FrameItemDTO item : items) {
            FrameImageDTO frameItem = new FrameImageDTO();
            frameItem.setName(item.getName());
            frameItem.setScale((float) item.getWidth());
            frameItem.setWidth_position((float) item.getX());
            frameItem.setHeight_position((float) item.getY());
            frame.add(frameItem);
        }
        return frame;
    }
}
