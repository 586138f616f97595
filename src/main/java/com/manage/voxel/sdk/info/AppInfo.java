/*
 * Exposes an app's fields from a JSON wrapper, with defaults for a missing category, rating,
 * orientation and content aspect, and hands out icon objects tied to the app's ID. Width and
 * height are set by callers rather than read from the data.
 */
package com.manage.voxel.sdk.info;

public class AppInfo {

    public static final double DEFAULT_CONTENT_ASPECT = 0.5714285714285714;

    protected JSONWrapper mData;
    private int height;
    private int width;

    public AppInfo(JSONWrapper data) {
        mData = data;
    }

    public long getId() {
        // The boxed result is unboxed, so the data must hold a readable "id"; a missing one throws
        // NullPointerException.
        return mData.getLong("id");
    }

    public String getName() {
        return mData.getString("name");
    }

    public String getCategory() {
        String category = mData.getString("category");
        if (category == null) {
            category = "Games";
        }
        return category;
    }

    public float getRating() {
        return (float) mData.getDouble("rating", 0.0);
    }

    public String getBundleId() {
        return mData.getString("bundle_id");
    }

    public boolean usesAccelerometer() {
        return mData.getBoolean("uses_accelerometer", false);
    }

    public int getOrientation() {
        return mData.getInt("orientation", 0);
    }

    public AppIcon getIcon() {
        JSONWrapper iconData = mData.getObject("icon");
        AppIcon icon;
        if (iconData == null) {
            icon = null;
        } else {
            icon = new AppIcon(iconData);
            // Set here because AppIcon's constructor takes only the data; the icon's asset key
            // then becomes "app_icon_<id>", e.g. "app_icon_7".
            icon.appId = getId();
        }
        return icon;
    }

    public boolean isLandscape() {
        int orientation = getOrientation();
        // Only 0 and 180 count as portrait, so 90 or 270 gives true and the default 0 gives false.
        if (orientation != 0 && orientation != 180) {
            return true;
        }
        return false;
    }

    public double getContentAspect() {
        return mData.getDouble("content_aspect", DEFAULT_CONTENT_ASPECT);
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
}
