/*
 * Reads an icon's size and URL from JSON data, and builds a cache key from an app ID that
 * AppInfo.getIcon assigns after construction.
 */
package com.manage.voxel.sdk.info;

public class AppIcon {
    private final JSONWrapper mData;
    protected long appId;

    public AppIcon(JSONWrapper data) {
        mData = data;
    }

    public long getAppId() {
        return appId;
    }

    public int getWidth() {
        return mData.getInt("width", 0);
    }

    public int getHeight() {
        return mData.getInt("height", 0);
    }

    public String getAssetKey() {
        return String.format("app_icon_%d", getAppId());
    }

    public String getURL() {
        // The URL sits in a further icon object inside this icon's data, and the result is null
        // when that object is missing.
        JSONWrapper icon = mData.getObject("icon");
        return icon == null ? null : icon.getString("url");
    }
}
