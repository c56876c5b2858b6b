/*
 * Reads and writes one car's insurance records through the Android content resolver, using a
 * per-car URI from InsuranceModel.getContentUri and appending the row id for single-row
 * operations. Writes map an Insurance onto named columns, storing dates as epoch milliseconds, and
 * fillInsurance maps a row back, so both sides must use the same column names. Queries sort by
 * date, with _id as tie-breaker, ascending for plain lists and descending for the loader and the
 * latest record.
 */
package br.com.ralnolor.controller;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import br.com.ralnolor.core.Insurance;
import br.com.ralnolor.provider.RalnolorProvider.SortOrder;
import br.com.ralnolor.provider.model.InsuranceModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class InsuranceController {
	
	/**
	 * Source of the content resolver for every query and write, and the context given to
	 * CursorLoader; it is set once in the constructor.
	 */
	private Context mContext = null;
	
	public InsuranceController(Context context) {
		mContext = context;
	}

	/**
	 * Projects only _ID because just the row count matters; a null cursor gives 0.
	 */
	public int getInsuranceCount(long carId) {
		
		int numRows = 0;
		Uri insuranceUri = InsuranceModel.getContentUri(carId);
		Cursor c = mContext.getContentResolver().query(insuranceUri, new String[] {BaseColumns._ID}, null, 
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
	public Uri insertInsurance(Insurance insurance) {
		
		Uri insertUri = InsuranceModel.getContentUri(insurance.getCarId());
		
		ContentValues values = new ContentValues();
		if (insurance.getId() > 0) {
			values.put(BaseColumns._ID, insurance.getId());
		}
		values.put("date", insurance.getDate().getTime());
		values.put("due_date", insurance.getDueDate().getTime());
		values.put("cost", insurance.getCost());
		values.put(
				"company_name",
				insurance.getCompanyName());
		values.put("insurance_id", 
				insurance.getInsuranceId());
		values.put("detail", 
				insurance.getDetails());
		values.put("emergency_number", 
				insurance.getEmergencyNumber());
		
		return mContext.getContentResolver()
				.insert(insertUri, values);

	}
	
	/**
	 * Addresses the row by the car URI plus the insurance id and rewrites the same columns as the
	 * insert except _id; the updated-row count is discarded.
	 */
	public void updateInsurance(Insurance insurance) {
		Uri updateUri = 
				ContentUris.withAppendedId(
						InsuranceModel.getContentUri(insurance.getCarId()), insurance.getId());
		
		ContentValues values = new ContentValues();
		values.put("date", insurance.getDate().getTime());
		values.put("due_date", insurance.getDueDate().getTime());
		values.put("cost", insurance.getCost());
		values.put(
				"company_name", insurance.getCompanyName());
		values.put("insurance_id", 
				insurance.getInsuranceId());
		values.put("emergency_number", 
				insurance.getEmergencyNumber());
		values.put("detail", 
				insurance.getDetails());
		
		mContext.getContentResolver()
				.update(updateUri, values, null, null);
		
	}
	
	/**
	 * Deletes only the row at the car URI plus the insurance id.
	 */
	public void deleteInsurance(long insuranceId, long carId) {
		Uri deleteUri = 
				ContentUris.withAppendedId(
						InsuranceModel.getContentUri(carId), insuranceId);
		
		mContext.getContentResolver()
				.delete(deleteUri, null, null);
	}
	
    /**
     * Ascending by date; the caller owns the returned cursor and must close it.
     */
    public Cursor getInsuranceList(long carId) {
    	
    	Uri insuranceUri = InsuranceModel.getContentUri(carId);
    	
    	return mContext.getContentResolver()
				.query(insuranceUri, InsuranceModel.DEFAULT_PROJECTION, 
						null, null, this.getSortOrderColumns(SortOrder.ASC));
    }
    
    /**
     * Same query as getInsuranceList but descending, so the newest records come first.
     */
    public CursorLoader getInsuranceListLoader(long carId) {
    	Uri insuranceUri = InsuranceModel.getContentUri(carId);
        return new CursorLoader(mContext, insuranceUri, 
        		InsuranceModel.DEFAULT_PROJECTION, null, null, this.getSortOrderColumns(SortOrder.DESC));

    } 	
	
	/**
	 * Converts each row of the ascending cursor, giving an empty list when there are no rows or
	 * the cursor is null; the finally block closes the cursor even if a conversion throws.
	 */
	public List<Insurance> getAllInsurances(long carId) {
		
		List<Insurance> insuranceList = new ArrayList<Insurance>();
		Cursor c = this.getInsuranceList(carId);
		try {
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						Insurance insurance = fillInsurance(c);
						insuranceList.add(insurance);
					} while (c.moveToNext());
					
					c.close();
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		return insuranceList;
	}
	
	/**
	 * Descending order puts the latest date first and, among equal dates, the higher _id; returns
	 * null when the car has no insurance.
	 */
	public Insurance getLastCarInsurance(long carId) {
		
		Insurance insurance = null;
		Uri insuranceUri = InsuranceModel.getContentUri(carId);
		Cursor c = 
				mContext.getContentResolver()
						.query(insuranceUri, InsuranceModel.DEFAULT_PROJECTION,
								 null, null, this.getSortOrderColumns(SortOrder.DESC));
		try {
			if (c.moveToFirst()) {
				insurance = fillInsurance(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		return insurance;
	}
	
	/**
	 * Returns null when no row matches the id.
	 */
	public Insurance getInsuranceById(long insuranceId, long carId) {
		
		Insurance insurance = null;
		Uri insuranceUri = 
				ContentUris.withAppendedId(
						InsuranceModel.getContentUri(carId), insuranceId);
		Cursor c = 
				mContext.getContentResolver().query(insuranceUri, 
						InsuranceModel.DEFAULT_PROJECTION, null, null, null);
		try {
			if (c.moveToFirst()) {
				insurance = fillInsurance(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		return insurance;
	}
	
	/**
	 * The cursor must sit on a row whose projection includes every column read here, car_id among
	 * them; stored milliseconds become Date objects again.
	 */
	public static Insurance fillInsurance(Cursor c) {
		
		int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
		int carId = c.getInt(c.getColumnIndex("car_id"));
		long dateMillis = c.getLong(c.getColumnIndex("date"));
		long dueDateMillis = c.getLong(c.getColumnIndex("due_date"));
		float cost = c.getFloat(c.getColumnIndex("cost"));
		String companyName = c.getString(
				c.getColumnIndex("company_name"));
		String insuranceId = c.getString(
				c.getColumnIndex("insurance_id"));
		String detail = c.getString(
				c.getColumnIndex("detail"));
		String emergencyNumber = c.getString(
				c.getColumnIndex("emergency_number"));
		
		Insurance insurance = new Insurance();
		insurance.setId(id);
		insurance.setCarId(carId);
		insurance.setDate(new Date(dateMillis));
		insurance.setDueDate(new Date(dueDateMillis));
		insurance.setCost(cost);
		insurance.setCompanyName(companyName);
		insurance.setInsuranceId(insuranceId);
		insurance.setDetails(detail);
		insurance.setEmergencyNumber(emergencyNumber);
		
		return insurance;
	}	
	
	/**
	 * Keeps the largest due_date seen; with no rows it stays Long.MIN_VALUE. For due dates 1000
	 * and 5000 it returns 5000.
	 */
	public long getInsuranceLastDueDate(long carId) {
		long maxDueDate = Long.MIN_VALUE;
		Uri insuranceUri = InsuranceModel.getContentUri(carId);
		Cursor c = mContext.getContentResolver().query(insuranceUri, null, null, 
				null, null);
		
		try {
			if (c.moveToFirst()) {
				do {
					long dueDate = c.getLong(c.getColumnIndex("due_date"));
					if (dueDate > maxDueDate) {
						maxDueDate = dueDate;
					}
					
				} while(c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}
		return maxDueDate;
	}
	
    /**
     * Totals cost over rows dated inside the window: two rows costing 100 and 300 give TotalCost
     * 400 and AverageCost 200. With no match, including a null dateBoundaries, both stay 0 because
     * the division is skipped. Both values are boxed as Float.
     */
    public HashMap<String, Object> buildInsuranceStatistics(long carId, Date[] dateBoundaries) {
    	float sumCost = 0f;
    	float avgCost = 0f;
    	int insCount = 0;
		
		HashMap<String, Object> statMap = new HashMap<String, Object>();
		
		Uri insuranceUri = InsuranceModel.getContentUri(carId);
		
		Cursor c = mContext.getContentResolver()
				.query(insuranceUri, null, null, null, 
						this.getSortOrderColumns(SortOrder.ASC));
	
		try {
			if(c.moveToFirst()) {
				do {
					long date = 
							c.getLong(c.getColumnIndex("date"));
					if (isInPeriodWindow(date, dateBoundaries)) {
						sumCost += c.getFloat(
									c.getColumnIndex("cost"));
						insCount++;
					}
					
				} while(c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		if (insCount > 0) {
			avgCost = sumCost / insCount;
		}
			
		statMap.put("TotalCost", sumCost);
		statMap.put("AverageCost", avgCost);
		
		return statMap;
    }	
    
    /**
     * Both bounds are inclusive, and a null bound leaves that side open. An array holding two
     * nulls accepts every date, and a null array accepts none. A non-null array must have at
     * least two elements, since indexes 0 and 1 are read.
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
     * Putting _id after date fixes the order of rows that share a date, which decides the record
     * getLastCarInsurance returns.
     */
    private String getSortOrderColumns(SortOrder order) {
    	return (order == SortOrder.ASC) ? 
    			"date ASC, _id ASC" :
    				"date DESC, _id DESC";
    }	
	
}
