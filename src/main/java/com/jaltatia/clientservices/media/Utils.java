package com.jaltatia.clientservices.media;

import java.lang.reflect.Method;

/**
 * Helpers of the media code.
 */
public class Utils {

    /**
     * @return the value of an Android system property, or "" when it is unset or cannot be read
     */
    public static String getSystemProperty(String key) {
        // Callers cannot tell an unset property from a failed lookup.
        String value = "";
        try {
            // The platform's property store is hidden API, so it is reached by reflection.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", String.class);
            // The receiver is null because get is static.
            value = (String) getMethod.invoke(null, key);
        } catch (Exception e) {
            // Not an Android platform with system properties: the property counts as unset.
        }
        return value;
    }
}
