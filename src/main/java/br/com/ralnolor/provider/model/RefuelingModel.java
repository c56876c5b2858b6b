/*
 * Column names and content URI of one car's refueling rows, nested below CarModel.CONTENT_URI.
 */
package br.com.ralnolor.provider.model;

import android.net.Uri;
import android.provider.BaseColumns;

public final class RefuelingModel implements BaseColumns {

    public static final String[] DEFAULT_PROJECTION = new String[]{
            RefuelingModel._ID, "car_id", "date", "cost", "price_per_unit", "mileage", "is_full", "fuel_type", "gas_station", "notes"
    };

    /**
     * A one-column projection, for reading only the gas_station values of those rows.
     */
    public static final String[] GAS_STATION_PROJECTION = new String[]{"gas_station"};

    /**
     * The refueling rows of one car: content://br.com.ralnolor.pro.provider.Ralnolor/car/<carId>/refueling
     */
    public static Uri getContentUri(long carId) {
        // carId 4 appends the segments 4 and refueling.
        return Uri.withAppendedPath(CarModel.CONTENT_URI, carId + "/refueling");
    }
}
