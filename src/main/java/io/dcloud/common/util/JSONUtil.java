/*
 * A one-call wrapper around JSONObject.getString for required string fields.
 */
package io.dcloud.common.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    /** The string under key; throws when there is none. */
    public static String getString(JSONObject json, String key) throws JSONException {
        return json.getString(key);
    }
}
