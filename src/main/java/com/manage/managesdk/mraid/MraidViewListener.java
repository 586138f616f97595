/*
 * View callbacks for load, expand, resize and close; only resize returns a value, a boolean.
 */
package com.manage.managesdk.mraid;

public interface MraidViewListener {
    boolean mraidViewResize(MraidView mraidView, int width, int height, int offsetX, int offsetY);

    void mraidViewExpand(MraidView mraidView);

    void mraidViewClose(MraidView mraidView);

    void mraidViewLoaded(MraidView mraidView);
};
