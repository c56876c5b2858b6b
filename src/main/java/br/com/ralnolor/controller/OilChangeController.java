/*
 * Wraps content-resolver access to one car's oil change rows, addressed by a per-car content URI
 * plus an optional row id. Inserts, updates and deletes also try to keep a linked OIL reminder in
 * step through ReminderController; a reminder failure is only logged, so the row change is kept.
 * Reads go through fillOilChange, which turns a cursor row into an OilChange, and through a shared
 * mileage-then-date sort order. buildOilStatistics adds up the rows whose date falls inside an
 * optional date window.
 */
package br.com.ralnolor.controller;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import br.com.ralnolor.core.OilChange;
import br.com.ralnolor.core.Reminder;
import br.com.ralnolor.provider.RalnolorProvider;
import br.com.ralnolor.provider.model.OilChangeModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class OilChangeController {

	/**
	 * Used for every content resolver call and handed to each ReminderController this class
	 * creates.
	 */
	private Context mContext = null;

	public OilChangeController(Context context) {
		this.mContext = context;
	}

	/**
	 * Asks only for the _id column, since just the row count is needed; a null cursor is reported
	 * as zero rows.
	 */
	public int getOilChangeCount(long carId) {
		Uri changeUri = OilChangeModel.getContentUri(carId);
		Cursor c = mContext.getContentResolver().query(changeUri, new String[] { "_id" }, null, null, null);
		if (c == null) {
			return 0;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	public Uri insertOilChange(OilChange oilChange, boolean createReminder) {
		Uri insertUri = OilChangeModel.getContentUri(oilChange.getCarId());
		ContentValues values = new ContentValues();
		// The id is written only when it is positive; otherwise the _id column is left out of the
		// insert.
		if(oilChange.getId() > 0){
			values.put("_id", oilChange.getId());
		}
		values.put("date", oilChange.getDate().getTime());
		values.put("cost", oilChange.getCost());
		values.put("volume", oilChange.getVolume());
		values.put("mileage", oilChange.getMileage());
		values.put("next_change", oilChange.getNextChange());
		values.put("change_location", oilChange.getChangeLocation());
		
		Uri changeUri = mContext.getContentResolver().insert(insertUri, values);

		// Any failure in this block is caught, including a null changeUri or a last path segment
		// that is not a number, so the oil change stays inserted without a reminder.
		if(createReminder){
			try
			{
				ReminderController remController = new ReminderController(mContext);
				Reminder rem = new Reminder();
				rem.setCarId(oilChange.getCarId());				
				// Takes the fourth path segment of the returned URI as the new oil change id that
				// links the reminder to this row.
				rem.setItemId(Long.valueOf(changeUri.getPathSegments().get(3)));
				
				DateFormat sf = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
				// The details hold today's date in the device's short format, not the date of the
				// oil change itself.
				String localizedDate = sf.format(Calendar.getInstance().getTime());
				
				rem.setDetails(String.format("[auto_oil] %s", localizedDate));//Automatically set the details based on the insertion date
				// The reminder fires at the next_change mileage, not at the mileage of this
				// change.
				rem.setMileage(oilChange.getNextChange());
				rem.setType(Reminder.ReminderType.OIL);
				remController.insertReminder(rem);
			}
			catch(Exception e){
				Log.e("Ralnolor", "Could not create a reminder for this oil change. " + e.toString());
			}			
		}
		
		return changeUri;

	}
	
	public void updateOilChange(OilChange oilChange) {
		// The id goes into the URI rather than into the values, so the _id column itself is never
		// rewritten.
		Uri updateUri = ContentUris.withAppendedId(OilChangeModel.getContentUri(oilChange.getCarId()), oilChange.getId());

		ContentValues values = new ContentValues();
		values.put("date", oilChange.getDate().getTime());
		values.put("cost", oilChange.getCost());
		values.put("volume", oilChange.getVolume());
		values.put("mileage", oilChange.getMileage());
		values.put("next_change", oilChange.getNextChange());
		values.put("change_location", oilChange.getChangeLocation());
		
		mContext.getContentResolver().update(updateUri, values, null, null);
		
		//Now try to update any existing Reminder for this oil change
		try
		{
			ReminderController remController = new ReminderController(mContext);
			// The reminder is found by car id and oil change id, the same pairing that
			// insertOilChange stores as the item id.
			Reminder reminder = remController.getReminderByItemId(oilChange.getCarId(), oilChange.getId());
			
			//Check if there is an existing Reminder for this oil change. If yes, update its details
			if(reminder != null){
				reminder.setMileage(oilChange.getNextChange());
				DateFormat sf = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
				String localizedDate = sf.format(Calendar.getInstance().getTime());
	
				reminder.setDetails(String.format("[auto_oil] %s", localizedDate));//Automatically set the details based on the update date
				remController.updateReminder(reminder);
			}
		}
		catch(Exception e){
			Log.e("Ralnolor", "Could not update the associated reminder for this oil change. " + e.toString());
		}
		
	}
	
	public void deleteOilChange(long changeId, long carId) {
		// The row is deleted before the reminder lookup, so a failing lookup cannot stop the
		// deletion.
		Uri deleteUri = ContentUris.withAppendedId(OilChangeModel.getContentUri(carId), changeId);
		mContext.getContentResolver().delete(deleteUri, null, null);
		
		//Try to delete any associated reminder for this oil change
		try
		{
			ReminderController remController = new ReminderController(mContext);
			Reminder reminder = remController.getReminderByItemId(carId, changeId);
			
			//If a reminder is found, delete it
			if(reminder != null){
				remController.deleteReminder(reminder.getId(), carId);
			}
		}
		catch(Exception e){
			Log.e("Ralnolor", "Could not delete the associated reminder for this oil change. " + e.toString());
		}
		
	}

	/**
	 * The caller owns the returned cursor and must close it; rows come with the highest mileage
	 * first and the latest date first on ties.
	 */
	public Cursor getOilChangeList(long carId) {
		Uri changeUri = OilChangeModel.getContentUri(carId);
		return mContext.getContentResolver().query(changeUri, OilChangeModel.DEFAULT_PROJECTION, null, null, getSortOrderColumns(RalnolorProvider.SortOrder.DESC));
	}
	
	/**
	 * Uses the same URI, projection and descending order as getOilChangeList, so that a loader can
	 * run the query off the main thread.
	 */
	public CursorLoader getOilChangeListLoader(long carId){
		Uri changeUri = OilChangeModel.getContentUri(carId);
		return new CursorLoader(mContext, changeUri, OilChangeModel.DEFAULT_PROJECTION, null, null, getSortOrderColumns(RalnolorProvider.SortOrder.DESC));
	}
	
	/**
	 * Returns an empty list when the cursor is null or has no rows; the list follows the
	 * descending cursor order.
	 */
	public List<OilChange> getAllOilChanges(long carId) {
		List<OilChange> oilList = new ArrayList<OilChange>();

		Cursor c = getOilChangeList(carId);

		if (c != null) {

			try {
				if (c.moveToFirst()) {
					do {
						oilList.add(this.fillOilChange(c));
					} while (c.moveToNext());
					c.close();
				}
			}
			catch (Throwable e) {
				if (c != null) {
					c.close();
					c = null;
				} // try to close the cursor
				throw e;
			}

		}

		if (c != null) {
			c.close();
			c = null;
		} // try to (re)close the cursor

		return oilList;
	}
	
	/**
	 * The ascending order makes the first row the change with the lowest mileage, with the
	 * earliest date first on ties; it returns null when the car has no rows.
	 */
	public OilChange getFirstCarOilChange(long carId){

		OilChange change = null;

		Uri changeUri = OilChangeModel.getContentUri(carId);
		Cursor c = mContext.getContentResolver().query(changeUri, OilChangeModel.DEFAULT_PROJECTION, null, null, getSortOrderColumns(RalnolorProvider.SortOrder.ASC));

		try {

			if (c.moveToFirst()) {
				change = this.fillOilChange(c);
			}

		}
		finally {
			if (c != null) c.close(); // try to close the cursor
		}

		return change;
	}

	/**
	 * The descending order makes the first row the change with the highest mileage, and the latest
	 * date on ties.
	 */
	public OilChange getLastCarOilChange(long carId){

		OilChange change = null;

		Uri changeUri = OilChangeModel.getContentUri(carId);
		Cursor c = mContext.getContentResolver().query(changeUri, OilChangeModel.DEFAULT_PROJECTION, null, null, getSortOrderColumns(RalnolorProvider.SortOrder.DESC));

		try {

			if (c.moveToFirst()) {
				change = this.fillOilChange(c);
			}

		}
		finally {
			if (c != null) c.close(); // try to close the cursor
		}

		return change;
	}
	
	/**
	 * Returns null when no row matches both the car and the change id.
	 */
	public OilChange getOilChangeById(long changeId, long carId){

		OilChange change = null;

		Uri changeUri = ContentUris.withAppendedId(OilChangeModel.getContentUri(carId), changeId);

		Cursor c = mContext.getContentResolver().query(changeUri, OilChangeModel.DEFAULT_PROJECTION, null, null, null);

		try {

			if (c.moveToFirst()) {
				change = this.fillOilChange(c);
			}

		}
		finally {
			if (c != null) c.close(); // try to close the cursor
		}
		return change;
	}

	/**
	 * Expects the cursor to sit on a valid row that includes all eight named columns; it reads the
	 * columns and never moves the cursor.
	 */
	public static OilChange fillOilChange(Cursor c){
		int id = c.getInt(c.getColumnIndex("_id"));
		int carId = c.getInt(c.getColumnIndex("car_id"));
		long dateMillis = c.getLong(c.getColumnIndex("date"));
		float cost = c.getFloat(c.getColumnIndex("cost"));
		float volume = c.getFloat(c.getColumnIndex("volume"));
		int mileage = c.getInt(c.getColumnIndex("mileage"));
		int nextChange = c.getInt(c.getColumnIndex("next_change"));
		String changeLocation = c.getString(c.getColumnIndex("change_location"));		

		OilChange change = new OilChange();
		
		change.setId(id);
		change.setCarId(carId);
		change.setDate(new Date(dateMillis));
		change.setCost(cost);
		change.setVolume(volume);
		change.setMileage(mileage);
		change.setNextChange(nextChange);
		change.setChangeLocation(changeLocation);
		
		return change;
	}

	/**
	 * Only rows whose date passes isInPeriodWindow count toward the results. For example, costs of
	 * 30 and 50 in the window give TotalCost 80 and AverageCost 40.
	 */
	public HashMap<String, Object> buildOilStatistics(long carId, Date[] dateBoundaries) {

		float sumVolume =0.0f, sumCost=0.0f, avgCost=0.0f;
		int oilCount = 0;
		// With no row in the window these sentinels are returned as they are: MinMileage stays
		// Integer.MAX_VALUE and MaxMileage stays Integer.MIN_VALUE.
		int minMileage = Integer.MAX_VALUE;
		int maxMileage = Integer.MIN_VALUE;

		HashMap<String, Object> statMap = new HashMap<String, Object>();
		
		Uri oilChangeUri = OilChangeModel.getContentUri(carId);
		// Rows come in ascending mileage then date order, which none of the results depend on.
		Cursor c = mContext.getContentResolver().query(oilChangeUri, null, null, null, getSortOrderColumns(RalnolorProvider.SortOrder.ASC));	
		
		try {

			if (c.moveToFirst()) {
				do {
					
					long date = c.getLong(c.getColumnIndex("date"));
					
					if(isInPeriodWindow(date, dateBoundaries)){
					
						sumVolume += c.getFloat(c.getColumnIndex("volume"));
		
						sumCost += c.getFloat(c.getColumnIndex("cost"));
		
						oilCount++;
		
						int mileage = c.getInt(c.getColumnIndex("mileage"));
		
						if (mileage < minMileage) minMileage = mileage;
		
						if (mileage > maxMileage) maxMileage = mileage;
					}
					
				} while (c.moveToNext());
			}

		}
		finally {
			if (c != null) c.close(); // try to close the cursor
		}

		// The mean cost of the in-window changes
		if (oilCount > 0) {
			// The guard on oilCount keeps AverageCost at 0 instead of dividing by zero.
			avgCost = sumCost / oilCount;
		}

		statMap.put("TotalCost", sumCost);
		statMap.put("TotalVolume", sumVolume);
		statMap.put("AverageCost", avgCost);
		statMap.put("MinMileage", minMileage);
		statMap.put("MaxMileage", maxMileage);

		return statMap;
	}
	
	/**
	 * Both bounds are inclusive. With a start of Jan 1 and a null end, a change dated Mar 3 passes
	 * the check. A null array rejects every date, so buildOilStatistics then reports zero totals.
	 */
	private boolean isInPeriodWindow(long dateInMillis, Date[] dateBoundaries){
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateInMillis);
		Date compareDate =  cal.getTime();
		
		//Expects the start date of the range at the first position (0) and the end date as the second (1)
		//A null bound leaves that side of the range open
		return dateBoundaries != null && ( 
				(dateBoundaries[0] == null || compareDate.compareTo(dateBoundaries[0]) >= 0) && (dateBoundaries[1] == null || compareDate.compareTo(dateBoundaries[1]) <= 0) );
	}
	
	/**
	 * Builds the SQL ORDER BY clause used for oil changes,
	 * sorting by mileage and then by date in the given direction.
	 * 
	 * @param sortBy {@link RalnolorProvider.SortOrder} indicating the ordering direction
	 * @return A SQL ORDER BY clause
	 */
	private String getSortOrderColumns(RalnolorProvider.SortOrder sortBy) {			

		// Any value other than ASC, null included, gives the descending clause.
		String sortOrder = null;
		
		//Sort the oil changes first by mileage then by date
		if(sortBy == RalnolorProvider.SortOrder.ASC){

			sortOrder = "mileage ASC, date ASC";
		}
		else{			

			sortOrder = "mileage DESC, date DESC";

		}
		
		return sortOrder;
	}
}
