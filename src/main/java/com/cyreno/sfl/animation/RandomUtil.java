package com.cyreno.sfl.animation;

import android.util.Log;

import java.util.List;
import java.util.Random;

public class RandomUtil {
	private static final String TAG = "RandomUtil";
	
	private RandomUtil() {
		// do nothing
	}
	
	/**
	 * Creates a random float in the range [min, max).
	 */
	public static float randFloatInRange(float min, float max) {
		// Only logs; with max below min the result falls in (max, min].
		if (max < min) {
			Log.e(TAG, "randFloatInRange: max (" + max + ") must be > min (" + min + ") !");
		}
		Random rand = new Random();
		return rand.nextFloat() * (max - min) + min; 
	}
	
	/**
	 * Creates a random integer in the range [min, max), or min if both are equal.
	 */
	public static int randIntInRange(int min, int max) {
		if (max < min) {
			Log.e(TAG, "randIntInRange: max (" + max + ") must be > min (" + min + ") !");
		}
		// Needed because Random.nextInt requires a positive bound.
		if (max == min) {
			return min;
		}
		Random rand = new Random();
		return min + rand.nextInt(max - min);
	}
	
	/**
	 * Gets a random int that resides in a slice of the valid range.
	 * 
	 * @param absoluteMin - The minimum valid value
	 * @param absoluteMax - The maximum valid value
	 * @param numberOfSlices - The number of slices to divided the valid range into
	 * @param selectedSlice - The slice to return a value from
	 * 
	 * @return A randomly generated int value
	 */
	public static int getRandomIntFromSlice(int absoluteMin, int absoluteMax, int numberOfSlices, int selectedSlice) {
		if (selectedSlice >= numberOfSlices || selectedSlice < 0) {
			Log.e(TAG, "getRandomIntFromSlice: selectedSlice: " + selectedSlice + " is invalid. Must be in the range [0," + numberOfSlices + ")");
		}
		if (absoluteMax - absoluteMin < numberOfSlices) {
			Log.e(TAG, "getRandomIntFromSlice: numberOfSlices (" + numberOfSlices + ") must be > absoluteMax - absoluteMin (" + (absoluteMax - absoluteMin) + ")");
		}
		
		// The integer division happens before the float assignment, so the slice size is
		// truncated. Example: range 10 with 3 slices gives slices of 3, and values 9 to 10 are
		// never returned.
		float rangeSize = (absoluteMax - absoluteMin) / numberOfSlices;
		return randIntInRange((int)(selectedSlice * rangeSize) + absoluteMin, (int)((selectedSlice + 1) * rangeSize) + absoluteMin);
	}
	
	/**
	 * Gets a random float that resides in a slice of the valid range.
	 * 
	 * @param absoluteMin - The minimum valid value
	 * @param absoluteMax - The maximum valid value
	 * @param numberOfSlices - The number of slices to divided the valid range into
	 * @param selectedSlice - The slice to return a value from
	 * 
	 * @return A randomly generated float value
	 */
	public static float getRandomFloatFromSlice(float absoluteMin, float absoluteMax, int numberOfSlices, int selectedSlice) {
		if (selectedSlice >= numberOfSlices || selectedSlice < 0) {
			Log.e(TAG, "getRandomFloatFromSlice: selectedSlice: " + selectedSlice + " is invalid. Must be in the range [0," + numberOfSlices + ")");
		}
		
		float rangeSize = (absoluteMax - absoluteMin) / numberOfSlices;
		return randFloatInRange(selectedSlice * rangeSize + absoluteMin, (selectedSlice + 1) * rangeSize + absoluteMin);
	}

	/**
	 * Picks a random entry from the given array.
	 *
	 * @param array - The array to chose an element from.
	 * @param <T> - The type of array element.
	 *
	 * @return Returns a random array element, or null if the array is null or empty.
	 */
	public static <T> T getRandomArrayEntry(T array[]) {
		T value = null;
		if (array != null && array.length > 0) {
			// Math.random() is below 1, so the index always stays below length.
			value = array[(int) (Math.random() * array.length)];
		}

		return value;
	}

	/**
	 * Picks a random entry from the given list.
	 *
	 * @param list - The list to chose an element from.
	 * @param <T> - The type of list element.
	 *
	 * @return Returns a random list element, or null if the list is null or empty.
	 */
	public static <T> T getRandomListEntry(List<T> list) {
		T value = null;
		if (list != null && !list.isEmpty()) {
			value = list.get((int) (Math.random() * list.size()));
		}

		return value;
	}
}
