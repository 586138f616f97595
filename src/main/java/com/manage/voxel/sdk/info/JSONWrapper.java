/*
 * Reads typed values from a JSON object and lets an optional override map take precedence. Each
 * typed getter returns an override only when its value has the exact expected Java type; otherwise
 * it returns the JSON value if the key exists and converts, and otherwise null. The two-argument
 * forms turn null into a default. Nested objects come back as new wrappers without the overrides.
 */
package com.manage.voxel.sdk.info;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWrapper {
    private Map<String, Object> mOverrides;
    private JSONObject mObject;

    /**
     * A null object is replaced by an empty one, so getters return null or their default instead
     * of failing.
     */
    public JSONWrapper(JSONObject object) {
        this.mObject = object;
        if (object == null) {
            this.mObject = new JSONObject();
        }
    }

    /**
     * Null when no map is set or the key is absent; a key mapped to null behaves like no override.
     */
    protected Object getOverride(String field) {
        return this.mOverrides != null ? this.mOverrides.get(field) : null;
    }

    public String getString(String field) {
        Object override = getOverride(field);
        if (override == null || !(override instanceof String)) {
            if (!this.mObject.has(field)) {
                return null;
            }
            try {
                return this.mObject.getString(field);
            } catch (JSONException e) {
                return null;
            }
        } else {
            return (String) override;
        }
    }

    public Boolean getBoolean(String field) {
        Object override = getOverride(field);
        if (override == null || !(override instanceof Boolean)) {
            if (!this.mObject.has(field)) {
                return null;
            }
            try {
                return this.mObject.getBoolean(field);
            } catch (JSONException e) {
                return null;
            }
        } else {
            return (Boolean) override;
        }
    }

    public boolean getBoolean(String field, boolean defaultValue) {
        Boolean val = getBoolean(field);
        return val != null ? val.booleanValue() : defaultValue;
    }

    public Long getLong(String field) {
        Object override = getOverride(field);
        if (override == null || !(override instanceof Long)) {
            if (!this.mObject.has(field)) {
                return null;
            }
            try {
                return this.mObject.getLong(field);
            } catch (JSONException e) {
                return null;
            }
        } else {
            return (Long) override;
        }
    }

    public long getLong(String field, long defaultValue) {
        Long val = getLong(field);
        return val != null ? val.longValue() : defaultValue;
    }

    public Integer getInt(String field) {
        Object override = getOverride(field);
        // Example: overrides {"duration": 30L} do not apply here because 30L is a Long, not an
        // Integer, so getInt falls back to the JSON value.
        if (override == null || !(override instanceof Integer)) {
            if (!this.mObject.has(field)) {
                return null;
            }
            try {
                return this.mObject.getInt(field);
            } catch (JSONException e) {
                return null;
            }
        } else {
            return (Integer) override;
        }
    }

    public int getInt(String field, int defaultValue) {
        Integer val = getInt(field);
        return val != null ? val.intValue() : defaultValue;
    }

    /**
     * Unlike the other getters, there is no null form: a missing key or an unconvertible value
     * keeps defaultVal.
     */
    public double getDouble(String field, double defaultVal) {
        double d = defaultVal;
        Object override = getOverride(field);
        if (override == null || !(override instanceof Double)) {
            if (this.mObject.has(field)) {
                try {
                    d = this.mObject.getDouble(field);
                } catch (JSONException e) {
                }
            }
            return d;
        } else {
            d = ((Double) override).doubleValue();
            return d;
        }
    }

    /**
     * Returns null when the key is missing or not an object; the new wrapper has no overrides, so
     * override keys apply only at this level.
     */
    public JSONWrapper getObject(String field) {
        JSONWrapper jSONWrapper;
        try {
            JSONObject obj = this.mObject.getJSONObject(field);
            if (obj == null) {
                return null;
            }
            jSONWrapper = new JSONWrapper(obj);
            return jSONWrapper;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the raw array, unaffected by overrides; null when it is missing or not an array.
     */
    public JSONArray getJSONArray(String field) {
        try {
            return this.mObject.getJSONArray(field);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The map is kept by reference, not copied, so later changes to it change what the getters
     * return.
     */
    public void setOverrides(Map<String, Object> values) {
        this.mOverrides = values;
    }

    /**
     * Serializes only the underlying JSON; overrides are not included, and keys likewise lists
     * only JSON keys.
     */
    public String toString() {
        return this.mObject.toString();
    }

    public Iterator<String> keys() {
        return this.mObject.keys();
    }
}
