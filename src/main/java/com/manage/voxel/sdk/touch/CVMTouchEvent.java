/*
 * Collects CVMTouch objects for one event in the order they were added, hands them out as a new
 * array, and renders their x and y pairs as text.
 */
package com.manage.voxel.sdk.touch;

import java.util.ArrayList;
import java.util.List;

public class CVMTouchEvent {
	List<CVMTouch> touches = new ArrayList<CVMTouch>();

	public CVMTouchEvent() {
	}
	
	public void addTouch(CVMTouch t) {
		touches.add(t);		
	}
	
	public CVMTouch[] getTouches() {
		CVMTouch arr[] = new CVMTouch[0];
		return touches.toArray(arr);
	}
	
	public String toString() {
		String str = "";
		for(CVMTouch touch: touches) {
			str += "(" + touch.x + ", " + touch.y + ") ";
		}
		return str;
	}
}
