/*
 * Column names and content URI of one car's maintenance rows, nested below CarModel.CONTENT_URI
 * like the other per-car models.
 */
package br.com.ralnolor.provider.model;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MaintenanceModel implements BaseColumns {

    public static final String[] DEFAULT_PROJECTION = new String[]{
            MaintenanceModel._ID, "car_id", "date", "type_id", "cost", "mileage", "detail", "change_location"
    };

    /**
     * The maintenance rows of one car: content://br.com.ralnolor.pro.provider.Ralnolor/car/<carId>/maintenance
     */
    public static Uri getContentUri(long carId) {
        // carId 3 appends the segments 3 and maintenance to the car URI.
        return Uri.withAppendedPath(CarModel.CONTENT_URI, carId + "/maintenance");
    }
}
