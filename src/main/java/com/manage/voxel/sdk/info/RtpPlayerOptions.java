/*
 * Holds RTP player settings in mutable fields filled through setters, and toJSON turns them into a
 * JSONObject for a caller to send or store. Values that count as unset are left out of the JSON:
 * null strings, a null Boolean, and int fields that are zero or below.
 */
package com.manage.voxel.sdk.info;

import org.json.JSONException;
import org.json.JSONObject;

public class RtpPlayerOptions {
    private String protocol;
    private int frameRate;
    private int sliceMaxSize;
    private int bitRate;
    /**
     * Boxed so that null can mean unset; toJSON writes the key whenever it is non-null, so an
     * explicit false is still sent.
     */
    private Boolean intra;
    private String fecType;
    private int width;
    private int height;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getSliceMaxSize() {
        return sliceMaxSize;
    }

    public void setSliceMaxSize(int sliceMaxSize) {
        this.sliceMaxSize = sliceMaxSize;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public Boolean getIntra() {
        return intra;
    }

    public void setIntra(Boolean intra) {
        this.intra = intra;
    }

    public String getFecType() {
        return fecType;
    }

    public void setFecType(String fecType) {
        this.fecType = fecType;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        if (protocol != null) obj.put("protocol", protocol);
        // Positive values only: a frame rate of 0 or -1 leaves the frame_rate key out entirely.
        if (frameRate > 0) obj.put("frame_rate", frameRate);
        if (sliceMaxSize > 0) obj.put("slice_max_size", sliceMaxSize);
        if (bitRate > 0) obj.put("bit_rate", bitRate);
        if (intra != null) obj.put("intra", intra);
        if (fecType != null) obj.put("fec_type",fecType);
        // Width and height go out only as a pair, so width 1280 with height 0 writes neither key.
        if (width > 0 && height > 0) {
            obj.put("width",width);
            obj.put("height",height);
        }
        return obj;
    }
}
