/*
 * Reads and writes one car's maintenance records through the Android content resolver, using a
 * per-car URI from MaintenanceModel.getContentUri and appending the row id for single rows.
 * Maintenance objects are mapped to named columns on write and rebuilt by fillMaintenance on read,
 * with the date kept as epoch milliseconds. Queries sort by mileage, not date, with _id as
 * tie-breaker, so the first and last helpers pick rows by lowest and highest mileage. The
 * statistics method filters rows by an inclusive date window and derives total cost, a mileage
 * range and a monthly frequency.
 */
package br.com.ralnolor.controller;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import br.com.ralnolor.core.Maintenance;
import br.com.ralnolor.provider.RalnolorProvider.SortOrder;
import br.com.ralnolor.provider.model.MaintenanceModel;
import br.com.ralnolor.util.ImprovedCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MaintenanceController {
	
	/**
	 * Source of the content resolver for every query and write, and the context given to
	 * CursorLoader; it is set once in the constructor.
	 */
	private Context mContext = null;
	
	public MaintenanceController(Context context) {
		mContext = context;
	}

	/**
	 * Projects only _ID because just the row count matters; a null cursor gives 0.
	 */
	public int getMaintenanceCount(long carId) {
		
		int numRows = 0;
		Uri maintenanceUri = MaintenanceModel.getContentUri(carId);
		Cursor c = mContext.getContentResolver().query(maintenanceUri, new String[] {BaseColumns._ID}, null, 
				null, null);
		if (c != null) {
			numRows = c.getCount();
			c.close();
		}
		
		return numRows;
	}
	
	/**
	 * An id of zero or less leaves _id out of the values, so only a positive id is written
	 * explicitly. Returns the URI the resolver reports for the insert.
	 */
	public Uri insertMaintenance(Maintenance maintenance) {
		
		Uri insertUri = MaintenanceModel.getContentUri(maintenance.getCarId());
		
		ContentValues values = new ContentValues();
		if (maintenance.getId() > 0) {
			values.put(BaseColumns._ID, maintenance.getId());
		}
		values.put("date", maintenance.getDate().getTime());
		values.put("type_id", maintenance.getTypeId());
		values.put("cost", maintenance.getCost());
		values.put(
				"mileage",
				maintenance.getMileage());
		values.put("detail", 
				maintenance.getMaintenanceDetail());
		values.put("change_location", 
				maintenance.getMaintenanceLocation());
		
		return mContext.getContentResolver()
				.insert(insertUri, values);

	}
	
	/**
	 * Addresses the row by the car URI plus the maintenance id and rewrites the same columns as
	 * the insert except _id; the updated-row count is discarded.
	 */
	public void updateMaintenance(Maintenance maintenance) {
		Uri updateUri = 
				ContentUris.withAppendedId(
						MaintenanceModel.getContentUri(maintenance.getCarId()), maintenance.getId());
		
		ContentValues values = new ContentValues();
		values.put("date", maintenance.getDate().getTime());
		values.put("type_id", maintenance.getTypeId());
		values.put("cost", maintenance.getCost());
		values.put(
				"mileage", maintenance.getMileage());
		values.put("detail", 
				maintenance.getMaintenanceDetail());
		values.put("change_location", 
				maintenance.getMaintenanceLocation());
		
		mContext.getContentResolver()
				.update(updateUri, values, null, null);
		
	}
	
	/**
	 * Deletes only the row at the car URI plus the maintenance id.
	 */
	public void deleteMaintenance(long maintenanceId, long carId) {
		Uri deleteUri = 
				ContentUris.withAppendedId(
						MaintenanceModel.getContentUri(carId), maintenanceId);
		
		mContext.getContentResolver()
				.delete(deleteUri, null, null);
	}
	
    /**
     * Ascending by mileage; the caller owns the returned cursor and must close it.
     */
    public Cursor getMaintenanceList(long carId) {
    	
    	Uri maintenanceUri = MaintenanceModel.getContentUri(carId);
    	
    	return mContext.getContentResolver()
				.query(maintenanceUri, MaintenanceModel.DEFAULT_PROJECTION, 
						null, null, this.getSortOrderColumns(SortOrder.ASC));
    }
	
    /**
     * Same query as getMaintenanceList but descending, so the highest mileage comes first.
     */
    public CursorLoader getMaintenanceListLoader(long carId) {
    	Uri maintenanceUri = MaintenanceModel.getContentUri(carId);
        return new CursorLoader(mContext, maintenanceUri, 
        		MaintenanceModel.DEFAULT_PROJECTION, null, null, this.getSortOrderColumns(SortOrder.DESC));
    } 	
	
	/**
	 * Converts each row of the ascending cursor, giving an empty list when there are no rows or
	 * the cursor is null; the finally block closes the cursor even if a conversion throws.
	 */
	public List<Maintenance> getAllMaintenances(long carId) {
		
		List<Maintenance> maintenanceList = new ArrayList<Maintenance>();
		Cursor c = this.getMaintenanceList(carId);
		try {
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						Maintenance maintenance = fillMaintenance(c);
						maintenanceList.add(maintenance);
					} while (c.moveToNext());
					
					c.close();
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		return maintenanceList;
	}
	
	/**
	 * Ascending order makes the first row the one with the lowest mileage, not the earliest date;
	 * returns null when there are no rows.
	 */
	public Maintenance getFirstCarMaintenance(long carId) {
		
		Maintenance maintenance = null;
		Uri maintenanceUri = MaintenanceModel.getContentUri(carId);
		Cursor c = mContext.getContentResolver().query(maintenanceUri,
				MaintenanceModel.DEFAULT_PROJECTION, null, null, this.getSortOrderColumns(SortOrder.ASC));
		try {
			if (c.moveToFirst()) {
				maintenance = fillMaintenance(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		return maintenance;
	}	
	
	/**
	 * Descending order returns the highest-mileage record, with the higher _id winning a tie.
	 */
	public Maintenance getLastCarMaintenance(long carId) {
		
		Maintenance maintenance = null;
		Uri maintenanceUri = MaintenanceModel.getContentUri(carId);
		Cursor c = mContext.getContentResolver().query(maintenanceUri,
				MaintenanceModel.DEFAULT_PROJECTION, null, null, this.getSortOrderColumns(SortOrder.DESC));
		try {
			if (c.moveToFirst()) {
				maintenance = fillMaintenance(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		return maintenance;
	}
	
	/**
	 * Returns null when no row matches the id.
	 */
	public Maintenance getMaintenanceById(long maintenanceId, long carId) {
		
		Maintenance maintenance = null;
		Uri maintenanceUri = 
				ContentUris.withAppendedId(
						MaintenanceModel.getContentUri(carId), maintenanceId);
		Cursor c = 
				mContext.getContentResolver().query(maintenanceUri, 
						MaintenanceModel.DEFAULT_PROJECTION, null, null, null);
		try {
			if (c.moveToFirst()) {
				maintenance = fillMaintenance(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		return maintenance;
	}
	
	/**
	 * The cursor must sit on a row whose projection includes every column read here, car_id among
	 * them; the stored milliseconds become a Date again.
	 */
	public static Maintenance fillMaintenance(Cursor c) {
		
		int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
		int carId = c.getInt(c.getColumnIndex("car_id"));
		long dateMillis = c.getLong(c.getColumnIndex("date"));
		long typeId = c.getLong(c.getColumnIndex("type_id"));
		float cost = c.getFloat(c.getColumnIndex("cost"));
		int mileage = c.getInt(
				c.getColumnIndex("mileage"));
		String detail = c.getString(
				c.getColumnIndex("detail"));
		String location = c.getString(
				c.getColumnIndex("change_location"));
		
		Maintenance maintenance = new Maintenance();
		maintenance.setId(id);
		maintenance.setCarId(carId);
		maintenance.setDate(new Date(dateMillis));
		maintenance.setTypeId(typeId);
		maintenance.setCost(cost);
		maintenance.setMileage(mileage);
		maintenance.setMaintenanceDetail(detail);
		maintenance.setMaintenanceLocation(location);
		
		return maintenance;
	}	
	
    /**
     * Only rows dated inside the window count: their costs are summed and their mileages give
     * MinMileage and MaxMileage. Those stay Integer.MAX_VALUE and Integer.MIN_VALUE when nothing
     * matches, as with a null dateBoundaries.
     */
    public HashMap<String, Object> buildMaintenanceStatistics(long carId, Date[] dateBoundaries) {
    	
    	int minMileage = Integer.MAX_VALUE;
    	int maxMileage = Integer.MIN_VALUE;
    	
    	long minDate = Long.MAX_VALUE;
    	long maxDate;
    	// The span ends at the upper bound when one is given, otherwise at the current time.
    	if (dateBoundaries != null && dateBoundaries[1] != null) {
    		maxDate = dateBoundaries[1].getTime();
    	} else {
    		maxDate = System.currentTimeMillis();
    	}
    	
    	float sumCost = 0f;
    	int mtnCount = 0;
    	
		HashMap<String, Object> statMap = new HashMap<String, Object>();
		
		Uri maintenanceUri = MaintenanceModel.getContentUri(carId);
		
		Cursor c = mContext.getContentResolver()
				.query(maintenanceUri, null, null, null, 
						this.getSortOrderColumns(SortOrder.ASC));
		try {
			if(c.moveToFirst()) {
				do {
					long date = 
							c.getLong(c.getColumnIndex("date"));
					if (this.isInPeriodWindow(date, dateBoundaries)) {
						sumCost += c.getFloat(c.getColumnIndex("cost"));
						
						// Rows arrive ordered by mileage, not date, so the earliest date must be
						// tracked explicitly.
						if (date < minDate) {
							minDate = date;
						}
						
						int mileage = c.getInt(c.getColumnIndex("mileage"));
						
						if (mileage < minMileage) {
							minMileage = mileage;
						}
						
						if (mileage > maxMileage) {
							maxMileage = mileage;
						}
						mtnCount++;
					}
				} while(c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		float monthDiff = 0;
		// A minDate still at Long.MAX_VALUE means no row matched, which leaves monthDiff at 0 and
		// frequency at 0.
		if (minDate != Long.MAX_VALUE && maxDate != Long.MIN_VALUE) {
			ImprovedCalendar calStart = new ImprovedCalendar(minDate);	
			ImprovedCalendar calEnd = new ImprovedCalendar(maxDate);
			// The diffDayPeriods result is divided by 30.417 as days per month. A result of 91
			// gives about 2.99 months, and three counted rows then give a frequency near 1.0.
			long dateDiff = calStart.diffDayPeriods(calEnd);
			monthDiff = dateDiff / 30.417f;
			// Spans under one month are raised to 1. A result of 10 gives 0.33, which is raised to
			// 1, so the frequency equals the count.
			if (monthDiff < 1) {
				monthDiff = 1;
			}
		}
		
		float frequency = (monthDiff > 0) ? (mtnCount / monthDiff) : 0;

		// TotalCost and Frequency are boxed as Float, and the mileage extremes as Integer.
		statMap.put("TotalCost", sumCost);
		statMap.put("Frequency", frequency);
		statMap.put("MinMileage", minMileage);
		statMap.put("MaxMileage", maxMileage);
		
		return statMap;
    }	
    
    /**
     * Both bounds are inclusive, and a null bound leaves that side open. Two null bounds accept
     * every date, and a null array accepts none.
     * A non-null array must have at least two elements.
     */
    private boolean isInPeriodWindow(long dateInMillis, Date[] dateBoundaries) {
    	
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateInMillis);
		Date compareDate = cal.getTime();
		
		return ((dateBoundaries != null) && (
				(dateBoundaries[0] == null || (compareDate.compareTo(dateBoundaries[0])) >= 0) &&
				(dateBoundaries[1] == null || (compareDate.compareTo(dateBoundaries[1])) <= 0)));
    }    
	
    /**
     * Sorting by mileage with _id as tie-breaker decides which rows getFirstCarMaintenance and
     * getLastCarMaintenance return.
     */
    private String getSortOrderColumns(SortOrder order) {
    	return (order == SortOrder.ASC) ? 
    			"mileage ASC, _id ASC" :
    				"mileage DESC, _id DESC";
    }	 
}
