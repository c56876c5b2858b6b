/*
 * Column names and content URI of one car's expense rows, nested below CarModel.CONTENT_URI.
 */
package br.com.ralnolor.provider.model;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ExpenseModel implements BaseColumns {

    public static final String[] DEFAULT_PROJECTION = new String[]{
            ExpenseModel._ID, "car_id", "date", "type_id", "type_other", "cost", "mileage", "detail", "location"
    };

    public static final String[] TYPE_OTHER_PROJECTION = new String[]{"type_other"};

    /**
     * The expense rows of one car: content://br.com.ralnolor.pro.provider.Ralnolor/car/<carId>/expense
     */
    public static Uri getContentUri(long carId) {
        // Appended as an encoded path, so carId 5 adds two segments, 5 and expense, after the car
        // URI.
        return Uri.withAppendedPath(CarModel.CONTENT_URI, carId + "/expense");
    }
}
