/*
 * Holds a single debug switch. It is read once from a system property when the class first loads
 * and does not change afterwards.
 */
package com.manage.managesdk;

/**
 * Build switches of the SDK.
 */
public final class BuildConstant {

    /**
     * Turns on the SDK's extra debug logging (video timings, cache downloads). Off unless the
     * system property "managesdk.debug" is "true" when the class loads.
     */
    public static final boolean isDebugBuild = Boolean.getBoolean("managesdk.debug");

    private BuildConstant() {
    }
}
