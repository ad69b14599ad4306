package com.sellara.master.photoframe.model;

import java.io.Serializable;
import java.util.List;

/**
 * The frames of one photo-frame version, per language ("ja" and "en").
 */
public class FrameBundleDTO implements Serializable {

    private List<FrameDTO> ja;
    private List<FrameDTO> en;

    public List<FrameDTO> getJa() {
        return ja;
    }

    public List<FrameDTO> getEn() {
        return en;
    }
}
