/*
 * Holds one static app id field and adds no behaviour to MWAdNetAdapter.
 */
package com.cyreno.advertising;

/**
 * Network adapter that is no longer shipped; only its app id, which the verify mode clears,
 * remains.
 */
public class MWUnityAdapter extends MWAdNetAdapter {
	public static String unityAppID;
}
