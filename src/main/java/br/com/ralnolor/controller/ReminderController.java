/*
 * Reads and writes one car's reminders through the content resolver, always addressing them by a
 * URI that ReminderModel builds from the car id. The list, loader and active-reminder reads first
 * ask CarController for the car's current mileage and take the current time in milliseconds, then
 * pass both as selection arguments so that only reminders still ahead of the car are returned.
 * fillReminder is the single row-to-object mapping used by the list, lookup and active-reminder
 * reads. Insert and update write absent values as SQL NULL, which fillReminder turns back into -1
 * or null. The only state is the Context given to the constructor.
 */
package br.com.ralnolor.controller;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import br.com.ralnolor.core.Reminder;
import br.com.ralnolor.provider.RalnolorProvider;
import br.com.ralnolor.provider.model.ReminderModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Reminder Controller
 */
public class ReminderController {

    // ----------------------------------------------
    // ATTRIBUTES
    // ----------------------------------------------

    private Context mContext = null;

    // ----------------------------------------------
    // CONSTRUCTORS
    // ----------------------------------------------

    public ReminderController (Context aContext) {
        // Every content resolver call and every CarController created here goes through this
        // context.
        mContext = aContext;
    }

    // ----------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------

    public Cursor getReminderList(long carId) {
        // Retrieves car current mileage
        CarController carSvc = new CarController(mContext);
        // The car's current mileage is the threshold for the mileage clause of the selection
        // below.
        int currMileage = carSvc.getCurrentMileage(carId);
        // Stored dates are epoch milliseconds, as insertReminder writes them, so they are compared
        // directly against this value.
        long currDateMillis = Calendar.getInstance().getTimeInMillis();

        Uri contentUri = ReminderModel.getContentUri(carId);

        // Keeps a row when its mileage is above the current mileage or its date is after now. With
        // a current mileage of 10000, a reminder at 10500 passes, while one at 9800 with a past
        // date is dropped. A row with NULL in both columns matches neither clause. Rows are sorted
        // ascending by mileage, then date, then _id.
        return mContext.getContentResolver().query(
                contentUri,
                ReminderModel.DEFAULT_PROJECTION_MAP.keySet().toArray(new String[0]),
                "((mileage - ?) > 0) OR ((date - ?) > 0)",
                new String[] { String.valueOf(currMileage), String.valueOf(currDateMillis)},
                getSortOrderColumns(RalnolorProvider.SortOrder.ASC));
    }

    /**
     * Uses the same filter as getReminderList, but wraps it in a CursorLoader with
     * DEFAULT_PROJECTION and sorts in descending order.
     */
    public CursorLoader getReminderListLoader(long carId) {
        // Retrieves car current mileage
        CarController carSvc = new CarController(mContext);
        int currMileage = carSvc.getCurrentMileage(carId);
        long currDateMillis = Calendar.getInstance().getTimeInMillis();

        Uri contentUri = ReminderModel.getContentUri(carId);

        // The mileage and time are turned into fixed strings when the loader is built, so each
        // reload of the same loader keeps these thresholds.
        return new CursorLoader(
                mContext,
                contentUri,
                ReminderModel.DEFAULT_PROJECTION,
                "((mileage - ?) > 0) OR ((date - ?) > 0)",
                new String[] { String.valueOf(currMileage), String.valueOf(currDateMillis)},
                getSortOrderColumns(RalnolorProvider.SortOrder.DESC)
        );
    }

    /**
     * Retrieves the reminders list
     *
     * @param carId         Car ID
     */
    public List<Reminder> getAllReminders(long carId) {
        // An empty list is returned when the query yields a null cursor or no rows.
        ArrayList<Reminder> reminderList = new ArrayList<Reminder>();
        Cursor c = getReminderList(carId);

        if (c != null) {
            try {
                // moveToFirst returns false on an empty cursor, so the do-while never reads a row
                // that is not there.
                if (c.moveToFirst()) {
                    do {
                        reminderList.add(fillReminder(c));
                    } while (c.moveToNext());
                    c.close();
                }
            } finally {
                // The finally block closes the cursor even when fillReminder throws partway
                // through the rows.
                if (c != null) {
                    c.close();
                }
            }
        }

        if (c != null) {
            c.close();
        }

        return reminderList;
    }

    /**
     * Inserts a new reminder in the database.
     * @param reminder Reminder
     * @return URI for the newly created reminder.
     */
    public Uri insertReminder(Reminder reminder) {
        Uri contentUri = ReminderModel.getContentUri(reminder.getCarId());
        ContentValues values = new ContentValues();
        // Ids of 0 or below are not written to the _id column.
        if(reminder.getId() > 0) {
            values.put("_id", reminder.getId());
        }
        // An item id of 0 or below, a missing date and a mileage of 0 or below are stored as NULL.
        // fillReminder reads these back as -1, null and -1.
        values.put("item_id", (reminder.getItemId() > 0 ? reminder.getItemId() : null));
        values.put("date", (reminder.getDate() != null ? reminder.getDate().getTime() : null));
        values.put("mileage", (reminder.getMileage() > 0 ? reminder.getMileage() : null));
        // The type is stored as its int value, and ReminderType.getType maps it back when the row
        // is read.
        values.put("type", reminder.getType().getValue());
        values.put("detail", reminder.getDetails());

        // Returns whatever URI the provider reports for the new row.
        return mContext.getContentResolver().insert(contentUri, values);
    }

    /**
     * Updates a reminder.
     * @param reminder  Reminder
     */
    public void updateReminder(Reminder reminder) {
        Uri contentUri = ReminderModel.getContentUri(reminder.getCarId());
        // The reminder id is appended to the car's URI, so the update targets that single row and
        // needs no selection.
        contentUri = ContentUris.withAppendedId(contentUri, reminder.getId());
        ContentValues values = new ContentValues();
        // Neither item_id nor _id is in the values, so an update never changes which item a
        // reminder is linked to. The row count the provider returns is discarded.
        values.put("date", (reminder.getDate() != null ? reminder.getDate().getTime() : null));
        values.put("mileage", (reminder.getMileage() > 0 ? reminder.getMileage() : null));
        values.put("type", reminder.getType().getValue());
        values.put("detail", reminder.getDetails());

        mContext.getContentResolver().update(contentUri, values, null, null);
    }

    /**
     * Deletes a reminder.
     * @param reminderId Reminder ID.
     * @param carId Car ID.
     */
    public void deleteReminder(long reminderId, long carId) {
        Uri contentUri = ReminderModel.getContentUri(carId);
        // The delete is addressed by appending the reminder id to the car's URI, with no
        // selection.
        contentUri = ContentUris.withAppendedId(contentUri, reminderId);

        mContext.getContentResolver().delete(contentUri, null, null);
    }


    /**
     * Loads a reminder.
     *
     * @param reminderId        Reminder ID
     * @param carId             Car ID
     * @return Reminder, or null if reminder was not found.
     */
    public Reminder getReminderById(long reminderId, long carId) {
        // Stays null when no row matches the id.
        Reminder reminder = null;
        Uri contentUri = ReminderModel.getContentUri(carId);
        contentUri = ContentUris.withAppendedId(contentUri, reminderId);

        // No selection or sort is given, because the id in the URI picks the row.
        Cursor c = mContext.getContentResolver().query(
                contentUri,
                ReminderModel.DEFAULT_PROJECTION_MAP.keySet().toArray(new String[0]),
                null,
                null,
                null);


        try {
            if (c.moveToFirst()) {
                reminder = fillReminder(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return reminder;
    }

    /**
     * Loads a reminder based on the item ID.
     * @param carId Car ID
     * @param itemId Item ID
     * @return Reminder
     */
    public Reminder getReminderByItemId(long carId, long itemId) {
        Reminder reminder = null;
        Uri contentUri = ReminderModel.getContentUri(carId);

        // Only the first matching row is returned. With no sort order, which row comes first when
        // several reminders share an item is left to the provider.
        Cursor c = mContext.getContentResolver().query(
                contentUri,
                ReminderModel.DEFAULT_PROJECTION_MAP.keySet().toArray(new String[0]),
                "item_id = ?",
                new String[] { String.valueOf(itemId) },
                null);


        try {
            if (c.moveToFirst()) {
                reminder = fillReminder(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return reminder;
    }


    /**
     * Process the Cursor calling the properly method to fill the object with data.
     *
     * @param c Cursor
     * @return Reminder filled.
     */
    public static Reminder fillReminder(Cursor c) {
        // Needs _id, car_id, item_id, date, mileage, type and detail in the cursor's projection,
        // because every column is looked up by name.
        int id = c.getInt(c.getColumnIndex("_id"));
        int carId = c.getInt(c.getColumnIndex("car_id"));
        // Turns NULLs back into -1 (item_id and mileage) or a null date, matching what
        // insertReminder and updateReminder write.
        long itemId = (c.isNull(c.getColumnIndex("item_id")) ? -1 : c.getLong(c.getColumnIndex("item_id")));
        Long dateMillis = (c.isNull(c.getColumnIndex("date"))  ? null : c.getLong(c.getColumnIndex("date")));
        int mileage = (c.isNull(c.getColumnIndex("mileage")) ? -1 : c.getInt(c.getColumnIndex("mileage")));
        int type = c.getInt(c.getColumnIndex("type"));
        String detail = c.getString(c.getColumnIndex("detail"));

        Reminder reminder = new Reminder();

        reminder.setId(id);
        reminder.setCarId(carId);
        reminder.setItemId(itemId);
        reminder.setDate((dateMillis != null ? new Date(dateMillis) : null));
        reminder.setMileage(mileage);
        // Converts the stored int back into its ReminderType.
        reminder.setType(Reminder.ReminderType.getType(type));
        reminder.setDetails(detail);

        return reminder;
    }

    /**
     * Retrieves all the active reminders.
     *
     * @param carId Car ID
     * @return Reminder[]
     */
    public Reminder[] getActiveReminders(long carId) {
        // Stays null only when the query returns no cursor. Otherwise it becomes an array with one
        // slot per row, which is empty when nothing matches.
        Reminder[] reminders = null;

        // Retrieves car current mileage
        CarController carSvc = new CarController(mContext);
        int currMileage = carSvc.getCurrentMileage(carId);
        long currDateMillis = Calendar.getInstance().getTime().getTime();
        // Each value appears twice because the selection uses each placeholder once.
        String[] selectionArgs = new String[] { String.valueOf(currMileage), String.valueOf(currMileage), String.valueOf(currDateMillis), String.valueOf(currDateMillis) };

        Uri contentUri = ReminderModel.getContentUri(carId);

        // Selects reminders due within the next 500 mileage units or within the next 172800000 ms,
        // which is 48 hours (2 × 24 × 3600 × 1000). At a current mileage of 10000, a reminder at
        // 10400 qualifies, while one at 10600 or at exactly 10000 does not. No sort order is
        // requested.
        Cursor c = mContext.getContentResolver().query(
                contentUri,
                ReminderModel.DEFAULT_PROJECTION_MAP.keySet().toArray(new String[0]),
                "((mileage - ?) <= 500 AND (mileage - ?) > 0) OR ((date - ?) <= 172800000 AND (date - ?) > 0)",
                selectionArgs,
                null);

        if (c != null) {
            try {
                reminders = new Reminder[c.getCount()];
                int i = 0;
                // A fresh cursor sits before the first row, so moveToNext visits every row
                // starting with the first one.
                while (c.moveToNext()) {
                    reminders[i++] = fillReminder(c);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } else {
            if (c != null) {
                c.close();
            }
        }

        return reminders;
    }

    /**
     * Util to retrieve the Sort Order columns in a String.
     * @param order Sort order
     * @return Sort order columns
     */
    private String getSortOrderColumns(RalnolorProvider.SortOrder order) {
        // Any value other than ASC gives the descending order. Both orders sort by mileage, then
        // date, then _id.
        return (order == RalnolorProvider.SortOrder.ASC ?
                        "mileage ASC, date ASC, _id ASC"
                        : "mileage DESC, date DESC, _id DESC"
        );
    }
}
