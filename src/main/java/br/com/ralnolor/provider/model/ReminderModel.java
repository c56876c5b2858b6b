/*
 * Column names, an identity projection map and the content URI of one car's reminder rows, nested
 * below CarModel.CONTENT_URI.
 */
package br.com.ralnolor.provider.model;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public final class ReminderModel implements BaseColumns {

    public static final String[] DEFAULT_PROJECTION = new String[]{
            ReminderModel._ID, "car_id", "item_id", "date", "mileage", "type", "detail"
    };

    /**
     * Each column maps to itself; keys match DEFAULT_PROJECTION.
     */
    public static final HashMap<String, String> DEFAULT_PROJECTION_MAP = new HashMap<>();

    static {
        // There are seven entries, one per DEFAULT_PROJECTION column; a column added there needs a
        // put here too, or the keys stop matching.
        DEFAULT_PROJECTION_MAP.put(ReminderModel._ID, ReminderModel._ID);
        DEFAULT_PROJECTION_MAP.put("car_id", "car_id");
        DEFAULT_PROJECTION_MAP.put("item_id", "item_id");
        DEFAULT_PROJECTION_MAP.put("date", "date");
        DEFAULT_PROJECTION_MAP.put("mileage", "mileage");
        DEFAULT_PROJECTION_MAP.put("type", "type");
        DEFAULT_PROJECTION_MAP.put("detail", "detail");
    }

    /**
     * The reminder rows of one car: content://br.com.ralnolor.pro.provider.Ralnolor/car/<carId>/reminder
     */
    public static Uri getContentUri(long carId) {
        // carId 9 appends the segments 9 and reminder to the car URI.
        return Uri.withAppendedPath(CarModel.CONTENT_URI, carId + "/reminder");
    }
}
