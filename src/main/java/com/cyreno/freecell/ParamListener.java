/*
 * Callback AdParams runs on its loading thread after parameters load.
 */
package com.cyreno.freecell;

public interface ParamListener {
	void paramsChanged();
}
