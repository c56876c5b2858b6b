/*
 * Column names and content URI of one car's insurance rows, which hold a due_date beside the date.
 */
package br.com.ralnolor.provider.model;

import android.net.Uri;
import android.provider.BaseColumns;

public final class InsuranceModel implements BaseColumns {

    public static final String[] DEFAULT_PROJECTION = new String[]{
            InsuranceModel._ID, "car_id", "date", "due_date", "cost", "company_name", "insurance_id", "detail", "emergency_number"
    };

    /**
     * The insurance rows of one car: content://br.com.ralnolor.pro.provider.Ralnolor/car/<carId>/insurance
     */
    public static Uri getContentUri(long carId) {
        // carId 7 appends the segments 7 and insurance to the car URI.
        return Uri.withAppendedPath(CarModel.CONTENT_URI, carId + "/insurance");
    }
}
