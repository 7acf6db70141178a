/*
 * Holds three shared, mutable String-to-String maps as public static fields.
 */
package app.store;

import java.util.HashMap;

public final class StringMaps {
    /**
     * Volatile covers only replacing the field's map, not puts or gets on it.
     */
    public static volatile HashMap<String, String> contactNames = new HashMap<>();
    public static volatile HashMap<String, String> aliases = new HashMap<String, String>();
    public static volatile HashMap<String, String> contactPhotoUris = new HashMap<String, String>();
}
