/*
 * Column names and content URI of one car's oil change rows; each row has a next_change column
 * beside its mileage.
 */
package br.com.ralnolor.provider.model;

import android.net.Uri;
import android.provider.BaseColumns;

public final class OilChangeModel implements BaseColumns {

    public static final String[] DEFAULT_PROJECTION = new String[]{
            OilChangeModel._ID, "car_id", "date", "cost", "volume", "mileage", "next_change", "change_location"
    };

    /**
     * The oilchange rows of one car: content://br.com.ralnolor.pro.provider.Ralnolor/car/<carId>/oilchange
     */
    public static Uri getContentUri(long carId) {
        // carId 2 appends the segments 2 and oilchange to the car URI.
        return Uri.withAppendedPath(CarModel.CONTENT_URI, carId + "/oilchange");
    }
}
