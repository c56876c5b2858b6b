/*
 * Serves car records and six kinds of per-car child records (refueling, oil change, maintenance,
 * insurance, reminder, expense) from a SQLite database through Android's ContentProvider
 * interface. Each incoming URI is matched against a static table of path patterns. The match code
 * picks the table and, for child records, reads the car id from path segment 1 and, for single
 * rows, the row id from segment 3; these become WHERE terms that are ANDed with any selection the
 * caller passes. The database helper is held in a static field that onCreate sets, and the static
 * backup, restore and database accessors reach it through that field, so they work only once the
 * provider has been created. Each insert, update and delete notifies the content resolver, so
 * cursors returned by query, which register for change notification, can reload.
 */
package br.com.ralnolor.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import br.com.ralnolor.provider.model.CarModel;
import br.com.ralnolor.provider.model.ExpenseModel;
import br.com.ralnolor.provider.model.InsuranceModel;
import br.com.ralnolor.provider.model.MaintenanceModel;
import br.com.ralnolor.provider.model.OilChangeModel;
import br.com.ralnolor.provider.model.RefuelingModel;
import br.com.ralnolor.provider.model.ReminderModel;

import java.io.IOException;

public class RalnolorProvider extends ContentProvider {

    public enum SortOrder {
        ASC, DESC;
    }

    /**
     * Maps provider URIs to the integer codes below. It is built once in the static block and
     * shared by query, insert, delete, getType and update.
     */
    private static final UriMatcher sUriMatcher;
    /**
     * Shared by the provider instance and the static methods. It stays null until onCreate runs,
     * which is why the backup methods check it before use.
     */
    private static RalnolorDatabaseHelper mDbHelper = null;

    /**
     * Match codes come in pairs, one pair per table: the odd code is the collection URI and the
     * even code, one higher, is the single-row URI under it.
     */
    private static final int CAR_DIR          = 1;
    private static final int CAR_ID          = 2;
    private static final int REFUELING_DIR   = 3;
    private static final int REFUELING_ID   = 4;
    private static final int OIL_CHANGE_DIR  = 5;
    private static final int OIL_CHANGE_ID  = 6;
    private static final int MAINTENANCE_DIR = 7;
    private static final int MAINTENANCE_ID = 8;
    private static final int INSURANCE_DIR = 9;
    private static final int INSURANCE_ID = 10;
    private static final int REMINDER_DIR = 11;
    private static final int REMINDER_ID = 12;
    private static final int EXPENSE_DIR  = 13;
    private static final int EXPENSE_ID  = 14;

    /**
     * UriMatcher to add content URIs for the Ralnolor provider
     */
    static {
        // NO_MATCH makes match() return -1 for any URI not added below, and every switch sends
        // that to its default branch and an IllegalArgumentException. In these patterns # matches
        // a segment of digits only, so the ids later read from path segments 1 and 3 are numeric
        // text. For example, car/12/expense/7 matches EXPENSE_ID, while car/abc matches nothing.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car", CAR_DIR);
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car/#", CAR_ID);
        // Child tables hang under a car: segment 0 is car, segment 1 is the car id, segment 2 is
        // the table name and segment 3 is the row id.
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car/#/refueling", REFUELING_DIR);
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car/#/refueling/#", REFUELING_ID);
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car/#/oilchange", OIL_CHANGE_DIR);
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car/#/oilchange/#", OIL_CHANGE_ID);
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car/#/maintenance", MAINTENANCE_DIR);
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car/#/maintenance/#", MAINTENANCE_ID);
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car/#/insurance", INSURANCE_DIR);
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car/#/insurance/#", INSURANCE_ID);
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car/#/reminder", REMINDER_DIR);
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car/#/reminder/#", REMINDER_ID);
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car/#/expense", EXPENSE_DIR);
        sUriMatcher.addURI("br.com.ralnolor.pro.provider.Ralnolor", "car/#/expense/#", EXPENSE_ID);
    }

    @Override
    public boolean onCreate() {
        Log.d("RalnolorProvider", "Initializing Ralnolor Provider...");
        // Only builds the helper here; query and the write methods ask it for a database on each
        // call. Returning true tells the system the provider loaded.
        mDbHelper = new RalnolorDatabaseHelper(getContext());
        return true;
    }

    /**
     * Passes the export to the helper and returns its result, letting any IOException propagate.
     * Returns false without doing anything if onCreate has not yet run in this process.
     */
    public static boolean createBackup(String externalStoragePath) throws IOException {
        if (mDbHelper != null) {
            return mDbHelper.exportDatabase(externalStoragePath);
        }

        return false;
    }

    /**
     * Same guard as createBackup: returns false when no helper exists yet, otherwise the helper's
     * import result.
     */
    public static boolean restoreBackup(String externalStoragePath) throws IOException {
        if (mDbHelper != null) {
            return mDbHelper.importDatabase(externalStoragePath);
        }

        return false;
    }

    /**
     * The database this provider writes to, so that a caller can run several of its calls, made
     * on one thread, in a single transaction.
     */
    public static SQLiteDatabase getWritableDatabase() {
        // Unlike the backup methods, this does not check the helper, so it must be called only
        // after onCreate has set it.
        return mDbHelper.getWritableDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The builder collects the table and the WHERE terms taken from the URI. The caller's
        // selection and selectionArgs are added at query time, so a selection can narrow the rows
        // a URI allows but not widen them.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
        // The car collection gets no filter from the URI; only the caller's selection limits it.
        case CAR_DIR:
            qb.setTables("car");
            break;
        case CAR_ID:
            qb.setTables("car");
            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1)); // extract the id from the URI and add it to the select query
            break;
        case REFUELING_DIR:
            qb.setTables("refueling");
            qb.appendWhere("car_id" + "=" + uri.getPathSegments().get(1));
            break;
        // Both appendWhere calls add text to the same clause, which is why the second one starts
        // with an explicit AND. For car/5/refueling/9 the segments are car, 5, refueling, 9, and
        // the clause becomes car_id=5 AND _id=9.
        case REFUELING_ID:
            qb.setTables("refueling");
            qb.appendWhere("car_id" + "=" + uri.getPathSegments().get(1));
            qb.appendWhere(" AND " + "_id" + "=" + uri.getPathSegments().get(3));
            break;
        case OIL_CHANGE_DIR:
            qb.setTables("oilchange");
            qb.appendWhere("car_id" + "=" + uri.getPathSegments().get(1));
            break;
        case OIL_CHANGE_ID:
            qb.setTables("oilchange");
            qb.appendWhere("car_id" + "=" + uri.getPathSegments().get(1));
            qb.appendWhere(" AND " + "_id" + "=" + uri.getPathSegments().get(3));
            break;
        case MAINTENANCE_DIR:
            qb.setTables("maintenance");
            qb.appendWhere("car_id" + "=" + uri.getPathSegments().get(1));
            break;
        case MAINTENANCE_ID:
            qb.setTables("maintenance");
            qb.appendWhere("car_id" + "=" + uri.getPathSegments().get(1));
            qb.appendWhere(" AND " + "_id" + "=" + uri.getPathSegments().get(3));
            break;
        case INSURANCE_DIR:
            qb.setTables("insurance");
            qb.appendWhere("car_id" + "=" + uri.getPathSegments().get(1));
            break;
        case INSURANCE_ID:
            qb.setTables("insurance");
            qb.appendWhere("car_id" + "=" + uri.getPathSegments().get(1));
            qb.appendWhere(" AND " + "_id" + "=" + uri.getPathSegments().get(3));
            break;
            case REMINDER_DIR:
                qb.setTables("reminder");
                qb.appendWhere("car_id" + "=" + uri.getPathSegments().get(1));
                break;
            case REMINDER_ID:
                qb.setTables("reminder");
                qb.appendWhere("car_id" + "=" + uri.getPathSegments().get(1));
                qb.appendWhere(" AND " + "_id" + "=" + uri.getPathSegments().get(3));
                break;
        case EXPENSE_DIR:
            qb.setTables("expense");
            qb.appendWhere("car_id" + "=" + uri.getPathSegments().get(1));
            break;
        case EXPENSE_ID:
            qb.setTables("expense");
            qb.appendWhere("car_id" + "=" + uri.getPathSegments().get(1));
            qb.appendWhere(" AND " + "_id" + "=" + uri.getPathSegments().get(3));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reads use the readable database. The sort order string is passed straight through, and a
        // null sortOrder adds no ORDER BY clause.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // groupBy and having are always null, so no grouping or aggregation can be requested
        // through this provider.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri); // register to watch a content URI for changes

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Only collection URIs are accepted; a single-row URI such as car/3 or car/3/expense/8
        // falls to the default branch. For child tables the car id from segment 1 is parsed to a
        // long and passed on. Since # matched only digits, parseLong fails only when the number is
        // too large for a long.
        switch (sUriMatcher.match(uri)) {
            case CAR_DIR:
                return insertCar(values);
            case REFUELING_DIR:
                return insertRefueling(values, Long.parseLong(uri.getPathSegments().get(1)));
            case OIL_CHANGE_DIR:
                return insertOilChange(values, Long.parseLong(uri.getPathSegments().get(1)));
            case MAINTENANCE_DIR:
                return insertMaintenance(values, Long.parseLong(uri.getPathSegments().get(1)));
            case INSURANCE_DIR:
                return insertInsurance(values, Long.parseLong(uri.getPathSegments().get(1)));
            case REMINDER_DIR:
                return insertReminder(values, Long.parseLong(uri.getPathSegments().get(1)));
            case EXPENSE_DIR:
                return insertExpense(values, Long.parseLong(uri.getPathSegments().get(1)));
            default:
                throw new IllegalArgumentException("Unknown or not supported URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        // The writable database is obtained before the URI is matched, so it is opened even when
        // the URI turns out to be unknown.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
        case CAR_DIR:
            // CAR_DIR applies only the caller's where clause, so a null or empty where removes
            // every row in the car table.
            count = db.delete("car", where, whereArgs);
            break;
        case CAR_ID:
            String segment = uri.getPathSegments().get(1);
            count = db.delete("car", // the table to delete from
                    "_id" + "=" + segment + // the where clause that searches for the provided ID
                            (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), // a selection criteria, if any
                    whereArgs); // the where arguments
            break;

        case REFUELING_DIR:
            // The car id is placed directly into the WHERE text. The caller's clause is wrapped in
            // parentheses before it is ANDed, so an OR inside it stays within the car filter. For
            // example, car/4/refueling with where "a = ? OR b = ?" becomes car_id = 4 AND (a = ?
            // OR b = ?).
            String carId = uri.getPathSegments().get(1);
            count = db.delete("refueling", "car_id" + " = " + carId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        case REFUELING_ID:
            // carId and modelId are declared in earlier cases and reassigned here, because all
            // cases of a Java switch share one scope.
            carId = uri.getPathSegments().get(1);
            String modelId = uri.getPathSegments().get(3);

            // Single-row deletes filter on both the car id and the row id, so a row id that
            // belongs to another car deletes nothing and count is 0.
            count =
                    db.delete("refueling", "car_id" + " = " + carId + " AND " + "_id"
                            + " = " + modelId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        case OIL_CHANGE_DIR:
            carId = uri.getPathSegments().get(1);
            count = db.delete("oilchange", "car_id" + " = " + carId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        case OIL_CHANGE_ID:
            carId = uri.getPathSegments().get(1);
            modelId = uri.getPathSegments().get(3);
            count =
                    db.delete("oilchange", "car_id" + " = " + carId + " AND " + "_id"
                            + " = " + modelId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        case MAINTENANCE_DIR:
            carId = uri.getPathSegments().get(1);
            count = db.delete("maintenance", "car_id" + " = " + carId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        case MAINTENANCE_ID:
            carId = uri.getPathSegments().get(1);
            modelId = uri.getPathSegments().get(3);
            count =
                    db.delete("maintenance", "car_id" + " = " + carId + " AND "
                            + "_id" + " = " + modelId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                            whereArgs);
            break;
        case INSURANCE_DIR:
            carId = uri.getPathSegments().get(1);
            count = db.delete("insurance", "car_id" + " = " + carId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        case INSURANCE_ID:
            carId = uri.getPathSegments().get(1);
            modelId = uri.getPathSegments().get(3);
            count =
                    db.delete("insurance", "car_id" + " = " + carId + " AND "
                            + "_id" + " = " + modelId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                            whereArgs);
            break;
            case REMINDER_DIR:
                carId = uri.getPathSegments().get(1);
                count = db.delete("reminder", "car_id" + " = " + carId
                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case REMINDER_ID:
                carId = uri.getPathSegments().get(1);
                modelId = uri.getPathSegments().get(3);
                count =
                db.delete("reminder", "car_id" + " = " + carId + " AND "
                + "_id" + " = " + modelId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                whereArgs);
                break;
        case EXPENSE_DIR:
            carId = uri.getPathSegments().get(1);
            count = db.delete("expense", "car_id" + " = " + carId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        case EXPENSE_ID:
            carId = uri.getPathSegments().get(1);
            modelId = uri.getPathSegments().get(3);
            count =
                    db.delete("expense", "car_id" + " = " + carId + " AND "
                            + "_id" + " = " + modelId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                            whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The notification fires for every matched URI, even when count is 0, and uses the URI as
        // given. Cursors from query register for descendants too, so a cursor on a collection also
        // hears about a delete of one of its rows.
        getContext().getContentResolver().notifyChange(uri, null); // notify registered observers to the changes

        // The number of rows SQLite reports as removed.
        return count;
    }

    @Override
    public String getType(Uri uri) {
        /**
         * Chose the MIME type based on the incoming URI pattern
         */
        switch (sUriMatcher.match(uri)) {
        case CAR_DIR:
            return "vnd.android.cursor.dir/vnd.ralnolor.car";
        case CAR_ID:
            return "vnd.android.cursor.item/vnd.ralnolor.car";
        case REFUELING_DIR:
            return "vnd.android.cursor.dir/vnd.ralnolor.refuel";
        case REFUELING_ID:
            return "vnd.android.cursor.item/vnd.ralnolor.refuel";
        case OIL_CHANGE_DIR:
            return "vnd.android.cursor.dir/vnd.ralnolor.oilchange";
        case OIL_CHANGE_ID:
            return "vnd.android.cursor.item/vnd.ralnolor.oilchange";
        case MAINTENANCE_DIR:
            return "vnd.android.cursor.dir/vnd.ralnolor.maintenance";
        case MAINTENANCE_ID:
            return "vnd.android.cursor.item/vnd.ralnolor.maintenance";
        case INSURANCE_DIR:
            return "vnd.android.cursor.dir/vnd.ralnolor.insurance";
        case INSURANCE_ID:
            return "vnd.android.cursor.item/vnd.ralnolor.insurance";
            case REMINDER_DIR:
                return "vnd.android.cursor.dir/vnd.ralnolor.reminder";
            case REMINDER_ID:
                return "vnd.android.cursor.item/vnd.ralnolor.reminder";
        case EXPENSE_DIR:
            return "vnd.android.cursor.dir/vnd.ralnolor.expense";
        case EXPENSE_ID:
            return "vnd.android.cursor.item/vnd.ralnolor.expense";
        default:
            // An unknown URI throws here rather than returning null.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // segment starts empty, but every accepted case assigns it before use. For child URIs it
        // holds the row id from segment 3.
        String segment = "";

        // Only single-row URIs can be updated; collection URIs such as car or car/2/insurance
        // reach the default branch and throw.
        switch (sUriMatcher.match(uri)) {
        // A car is matched by _id alone, since the car table has no car_id term in its URI.
        case CAR_ID:
            segment = uri.getPathSegments().get(1);
            count = db.update("car", // the table to update
                    values, // new values to put in. It is a key/value pair collection between column names and new values
                    "_id" + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), // query to select the rows to be updated
                    whereArgs); // the where arguments for the query
            break;
        case REFUELING_ID:
            segment = uri.getPathSegments().get(3);
            // For car/2/refueling/11 this yields car_id=2 AND _id = 11, plus the caller's clause
            // in parentheses if one is given.
            String carId = uri.getPathSegments().get(1);
            count =
                    db.update("refueling", values, "car_id" + "=" + carId + " AND " + "_id"
                            + " = " + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
            break;
        case OIL_CHANGE_ID:
            segment = uri.getPathSegments().get(3);
            carId = uri.getPathSegments().get(1);
            count =
                    db.update("oilchange", values, "car_id" + "=" + carId + " AND " + "_id"
                            + " = " + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
            break;
        case MAINTENANCE_ID:
            segment = uri.getPathSegments().get(3);
            carId = uri.getPathSegments().get(1);
            count =
                    db.update("maintenance", values, "car_id" + "=" + carId + " AND "
                            + "_id" + " = " + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                            whereArgs);
            break;
        case INSURANCE_ID:
            segment = uri.getPathSegments().get(3);
            carId = uri.getPathSegments().get(1);
            count =
                    db.update("insurance", values, "car_id" + "=" + carId + " AND "
                            + "_id" + " = " + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                            whereArgs);
            break;
            case REMINDER_ID:
                segment = uri.getPathSegments().get(3);
                carId = uri.getPathSegments().get(1);
                count =
                db.update("reminder", values, "car_id" + "=" + carId + " AND "
                + "_id" + " = " + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                whereArgs);
                break;
        case EXPENSE_ID:
            segment = uri.getPathSegments().get(3);
            carId = uri.getPathSegments().get(1);
            count =
                    db.update("expense", values, "car_id" + "=" + carId + " AND "
                            + "_id" + " = " + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                            whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown or not supported URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null); // notify all the UIs that there is new data available
        // count is 0 when no row matched, for example when the row id exists under a different
        // car; the notification above still happens.
        return count;
    }

    /**
     * Adds a car row and fills created and modified with the current time in milliseconds when the
     * caller left them out, so a value the caller supplies is kept. The caller's ContentValues
     * object is changed in place. Null values, or an insert that yields no positive row id, end in
     * an SQLException.
     */
    private Uri insertCar(ContentValues values) {
        if (values != null) {
            long rowId = 0;
            // One clock read serves both columns, so a new car gets equal created and modified
            // values unless the caller set one of them.
            Long now = System.currentTimeMillis();

            // Make sure that the mandatory timestamp values are defined
            if (values.containsKey("created") == false) {
                values.put("created", now);
            }

            if (values.containsKey("modified") == false) {
                values.put("modified", now);
            }

            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            // this will perform an insert on the database and return the new ID. If it fails,
            // rowId would be equal to -1
            rowId = db.insert("car", null, values);

            // SQLiteDatabase.insert returns -1 on failure. Any id not above 0 is treated as a
            // failure and reaches the throw below.
            if (rowId > 0) {
                // prepare the URI to be returned by this operation
                Uri uri = Uri.withAppendedPath(CarModel.CONTENT_URI, String.valueOf(rowId));
                getContext().getContentResolver().notifyChange(uri, null); // notify all the UIs that there is new data available

                return uri;
            }
        }

        throw new android.database.SQLException("Failed to insert row into " + CarModel.CONTENT_URI);
    }

    /**
     * Adds a refueling row under the given car. Unlike insertCar, it fills in no timestamps. Null
     * values, or an insert with no positive row id, throw an SQLException.
     */
    private Uri insertRefueling(ContentValues values, long carId) {
        if (values != null) {
            long rowId = 0;

            // Set before the insert and overwriting any car_id the caller put in values, so the
            // stored car_id always equals the id in the path. This also changes the caller's
            // ContentValues.
            values.put("car_id", carId);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            rowId = db.insert("refueling", null, values);

            if (rowId > 0) {
                // The returned URI is the model's collection URI for this car with the new row id
                // appended.
                Uri uri = RefuelingModel.getContentUri(carId);
                uri = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(uri, null);

                return uri;
            }
        }

        // Reached both when values is null and when the insert fails.
        throw new android.database.SQLException("Failed to insert row into " + RefuelingModel.getContentUri(carId));
    }

    /**
     * Same steps as insertRefueling, against the oilchange table: the path's car id overwrites
     * car_id, and a non-positive row id or null values throw.
     */
    private Uri insertOilChange(ContentValues values, long carId) {
        if (values != null) {
            long rowId = 0;

            values.put("car_id", carId);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            rowId = db.insert("oilchange", null, values);

            if (rowId > 0) {
                Uri uri = OilChangeModel.getContentUri(carId);
                uri = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(uri, null);

                return uri;
            }
        }

        throw new android.database.SQLException("Failed to insert row into " + OilChangeModel.getContentUri(carId));
    }

    /**
     * Same steps as insertRefueling, against the maintenance table, and the URI is built from
     * MaintenanceModel for this car.
     */
    private Uri insertMaintenance(ContentValues values, long carId) {
        if (values != null) {
            long rowId = 0;

            values.put("car_id", carId);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            rowId = db.insert("maintenance", null, values);

            if (rowId > 0) {
                Uri uri = MaintenanceModel.getContentUri(carId);
                uri = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(uri, null);

                return uri;
            }
        }

        throw new android.database.SQLException("Failed to insert row into " + MaintenanceModel.getContentUri(carId));
    }

    /**
     * Same steps as insertRefueling, against the insurance table; the returned URI is
     * InsuranceModel's collection URI for this car plus the new id.
     */
    private Uri insertInsurance(ContentValues values, long carId) {
        if (values != null) {
            long rowId = 0;

            values.put("car_id", carId);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            rowId = db.insert("insurance", null, values);

            if (rowId > 0) {
                Uri uri = InsuranceModel.getContentUri(carId);
                uri = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(uri, null);

                return uri;
            }
        }

        throw new android.database.SQLException("Failed to insert row into " + InsuranceModel.getContentUri(carId));
    }

    /**
     * Same steps as insertRefueling, against the reminder table; the caller's values gain the
     * car_id from the path.
     */
    private Uri insertReminder(ContentValues values, long carId) {
        if (values != null) {
            long rowId = 0;

            values.put("car_id", carId);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            rowId = db.insert("reminder", null, values);

            if (rowId > 0) {
                Uri uri = ReminderModel.getContentUri(carId);
                uri = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(uri, null);

                return uri;
            }
        }

        throw new android.database.SQLException("Failed to insert row into " + ReminderModel.getContentUri(carId));
    }

    /**
     * Same steps as insertRefueling, against the expense table; only a positive row id produces a
     * returned URI and a change notification.
     */
    private Uri insertExpense(ContentValues values, long carId) {
        if (values != null) {
            long rowId = 0;

            values.put("car_id", carId);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            rowId = db.insert("expense", null, values);

            if (rowId > 0) {
                Uri uri = ExpenseModel.getContentUri(carId);
                uri = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(uri, null);

                return uri;
            }
        }

        throw new android.database.SQLException("Failed to insert row into " + ExpenseModel.getContentUri(carId));
    }
}
