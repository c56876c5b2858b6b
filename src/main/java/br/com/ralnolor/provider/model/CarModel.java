/*
 * Defines the content URI, the default column list and an identity column map for the car table,
 * so that callers can request and translate the same eight columns.
 */
package br.com.ralnolor.provider.model;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public final class CarModel implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse(
            "content://br.com.ralnolor.pro.provider.Ralnolor/car");

    public static final String[] DEFAULT_PROJECTION = new String[]{
            CarModel._ID, "tag", "brand", "model",
            "mileage", "tank_volume", "created",
            "modified"
    };

    /**
     * The static block below fills this map with each column mapped to its own name. When a column
     * is added, it should be added here as well as to DEFAULT_PROJECTION.
     */
    public static final HashMap<String, String> DEFAULT_PROJECTION_MAP = new HashMap<>();

    static {
        DEFAULT_PROJECTION_MAP.put(CarModel._ID, CarModel._ID);
        DEFAULT_PROJECTION_MAP.put("tag", "tag");
        DEFAULT_PROJECTION_MAP.put("brand", "brand");
        DEFAULT_PROJECTION_MAP.put("model", "model");
        DEFAULT_PROJECTION_MAP.put("mileage", "mileage");
        DEFAULT_PROJECTION_MAP.put("tank_volume", "tank_volume");
        DEFAULT_PROJECTION_MAP.put("created", "created");
        DEFAULT_PROJECTION_MAP.put("modified", "modified");
    }
}
