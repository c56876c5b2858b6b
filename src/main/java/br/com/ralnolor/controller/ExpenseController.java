package br.com.ralnolor.controller;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import br.com.ralnolor.core.Expense;
import br.com.ralnolor.provider.RalnolorProvider;
import br.com.ralnolor.provider.model.ExpenseModel;
import br.com.ralnolor.util.ImprovedCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Thin wrapper over the content resolver for one car's expenses. Every URI is scoped by car id, so
 * a call with the wrong car id finds no rows.
 */
public class ExpenseController{

	private Context mContext = null;

	public ExpenseController(Context context) {
		mContext = context;
	}

	public int getExpenseCount(long carId){
		Uri expenseUri = ExpenseModel.getContentUri(carId);
		// Only _id is fetched, since just the row count is needed. A null cursor counts as zero.
		Cursor c = mContext.getContentResolver().query(expenseUri, new String[]{"_id"}, null, null, null);
		if (c == null) {
			return 0;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
	
	/**
	 * Insert a new expense into the database
	 * @param expense Object to be inserted
	 * @return URI of the inserted item
	 */
	public Uri insertExpense(Expense expense){
		
		Uri insertUri = ExpenseModel.getContentUri(expense.getCarId());
		
		ContentValues values = new ContentValues();
		// _id is set only for positive ids. For zero or negative ids the provider assigns one; a
		// positive id is stored as given.
		if (expense.getId() > 0)
			values.put("_id", expense.getId());
		values.put("date", expense.getDate().getTime());
		values.put("type_id", expense.getTypeId());
		values.put("type_other", expense.getTypeOther());
		values.put("cost", expense.getCost());
		values.put("mileage", expense.getMileage());
		values.put("detail", expense.getDetail());
		values.put("location", expense.getLocation());
		
		return mContext.getContentResolver().insert(insertUri, values);
	}
	
	/**
	 * Update existing expense
	 * @param expense Object to update
	 * @return Number of updated items
	 */
	public int updateExpense(Expense expense){
		
		// Build the URI with the Car Id to be used
		Uri updateUri = ContentUris.withAppendedId(ExpenseModel.getContentUri(expense.getCarId()), 
				expense.getId());
		
		// _id is not put here because the URI already names the row to update.
		ContentValues values = new ContentValues();
		values.put("date", expense.getDate().getTime());
		values.put("type_id", expense.getTypeId());
		values.put("type_other", expense.getTypeOther());
		values.put("cost", expense.getCost());
		values.put("mileage", expense.getMileage());
		values.put("detail", expense.getDetail());
		values.put("location", expense.getLocation());
		
		return mContext.getContentResolver().update(updateUri, values, null, null);
	}
	
	/**
	 * Delete an existing expense from the database
	 * @param expenseId Expense identification number
	 * @param carId Vehicle identification number
	 * @return Number of deleted items (normally 1)
	 */
	public int deleteExpense(final long expenseId, final long carId){
		
		// Build the URI for the given vehicle ID and expense ID
		Uri deleteUri = ContentUris.withAppendedId(ExpenseModel.getContentUri(carId), expenseId);
		
		return mContext.getContentResolver().delete(deleteUri, null, null);
	}


    public CursorLoader getExpenseListLoader(long carId){
        Uri expenseUri = ExpenseModel.getContentUri(carId);
        // The loader lists newest first, while getExpenseList returns oldest first.
        return new CursorLoader(mContext, expenseUri, ExpenseModel.DEFAULT_PROJECTION, null, null,
                getSortOrderColumns(RalnolorProvider.SortOrder.DESC));
    }

    /**
     * Get all expenses from the database
     * @param carId Vehicle identification number
     * @return Cursor with the expense list
     */
    public Cursor getExpenseList(long carId){
        Uri expenseUri = ExpenseModel.getContentUri(carId);
        return mContext.getContentResolver().query(expenseUri, ExpenseModel.DEFAULT_PROJECTION, null, null,
                getSortOrderColumns(RalnolorProvider.SortOrder.ASC));
    }

    /**
     * Get all expenses from the database
     * @param carId Vehicle identification number
     * @return Expense list
     */
    public List<Expense> getAllExpenses(long carId) {

        List<Expense> expenseList = new ArrayList<Expense>();

        Cursor c = getExpenseList(carId);
        try{
            if (c != null && c.moveToFirst()) {
                do {
                    Expense expense = fillExpense(c);

                    // Add to the array list
                    expenseList.add(expense);
                } while (c.moveToNext());

                c.close();
            }

        }finally{
            if (c != null) c.close();

        }

        return expenseList;
    }

	/**
	 * Get first expense made with current car
	 * @param carId Vehicle identification number
	 * @return Expense object
	 */
	public Expense getFirstCarExpense(long carId){
		Expense expense = null;
		
		Uri expenseUri = ExpenseModel.getContentUri(carId);
		Cursor c = mContext.getContentResolver().query(expenseUri, ExpenseModel.DEFAULT_PROJECTION, null, null, 
				getSortOrderColumns(RalnolorProvider.SortOrder.ASC));
		
		try{
			if (c.moveToFirst()){
				expense = fillExpense(c);
			}
		}finally{
			if (c != null){
				c.close();
			}
		}
		
		return expense;
	}
	
	/**
	 * Get last expense made with current car
	 * @param carId Vehicle identification number
	 * @return Expense object
	 */
	public Expense getLastCarExpense(long carId){
		Expense expense = null;
		
		Uri expenseUri = ExpenseModel.getContentUri(carId);
		Cursor c = mContext.getContentResolver().query(expenseUri, ExpenseModel.DEFAULT_PROJECTION, null, null, 
				getSortOrderColumns(RalnolorProvider.SortOrder.DESC));
		
		try{
			if (c.moveToFirst()){
				expense = fillExpense(c);
			}
		}finally{
			if (c != null){
				c.close();
			}
		}
		
		return expense;
	}
	
	/**
	 * Get a specific expense
	 * @param expenseId Expense identification number
	 * @param carId Vehicle identification number
	 * @return Expense object
	 */
	public Expense getExpenseById(long expenseId, long carId){
		Expense expense = null;
		
		// Build the URI for the given vehicle ID and expense ID
		Uri expenseUri = ContentUris.withAppendedId(ExpenseModel.getContentUri(carId), expenseId);
		
		Cursor c = mContext.getContentResolver().query(expenseUri, ExpenseModel.DEFAULT_PROJECTION, null, null, null);
		try {
			if (c.moveToFirst()){
				expense = fillExpense(c);
			}
		}finally{
			if (c != null){
				c.close();
			}
		}
		
		return expense;
	}
	
	/**
	 * Fill Expense with data obtained from Cursor object
	 * @param c Cursor object with fetched data
	 * @return Expense with data
	 */
	public static Expense fillExpense(Cursor c){
		
		int id = c.getInt(c.getColumnIndex("_id"));
		int carId = c.getInt(c.getColumnIndex("car_id"));
		// Date
		long dateMillis = c.getLong(c.getColumnIndex("date"));
		// Type Id
		long typeId = c.getLong(c.getColumnIndex("type_id")); 
		String typeOther = c.getString(c.getColumnIndex("type_other"));
		// Cost
		float cost = c.getFloat(c.getColumnIndex("cost"));
		// Mileage
		int mileage = c.getInt(c.getColumnIndex("mileage"));
		// Detail
		String detail = c.getString(c.getColumnIndex("detail")); 
		String location = c.getString(c.getColumnIndex("location"));
		
		Expense expense = new Expense();
		expense.setId(id);
		expense.setCarId(carId);
		// Convert date from long to Date object
		expense.setDate(new Date(dateMillis));
		expense.setTypeId(typeId);
		expense.setTypeOther(typeOther);
		expense.setCost(cost);
		expense.setMileage(mileage);
		expense.setDetail(detail);
		expense.setLocation(location);
		
		return expense;
	}

	/**
	 * Get list of all other expense types already saved on database for a specific car
	 * @param carId Car identification number
	 * @return List of all other expense types
	 */
	public String[] getAllExpenseOtherTypes(long carId) {
		Uri expenseUri = ExpenseModel.getContentUri(carId);
		Cursor c = mContext.getContentResolver().query(expenseUri, ExpenseModel.TYPE_OTHER_PROJECTION, null, null, null);
		// The case-insensitive set keeps one spelling per name: "Parking" and "parking" collapse
		// to whichever is read first. The result is in alphabetical order, ignoring case.
		SortedSet<String> otherTypeSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		
		try {
			if (c.moveToFirst()){
				do {
					String otherType = c.getString(c.getColumnIndex("type_other"));
					
					// Null and empty type names are skipped, so expenses without a custom type add
					// nothing.
					if (!TextUtils.isEmpty(otherType)){
						otherTypeSet.add(otherType);
					}
					
				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		return otherTypeSet.toArray(new String[otherTypeSet.size()]);
	}
	
	/**
	 * Build statistics data related to expenses
	 * @param carId Car identification number
	 * @param period Period of time
	 * @return Map with statistics
	 */
	public HashMap<String, Object> buildExpenseStatistics(long carId, Date[] period) {
		HashMap<String, Object> statMap = new HashMap<String, Object>();
		
		// Initializing attributes
		int minMileage = Integer.MAX_VALUE;
		int maxMileage = Integer.MIN_VALUE;
		long minDate = Long.MAX_VALUE;
		long maxDate;
		float sumCost = 0f;
		int expCount = 0;
		
		// Verify if there's max date, if not assume now
		if (period != null && period[1] != null)
			maxDate = period[1].getTime();
		else 
			maxDate = System.currentTimeMillis();
		
		Uri uri = ExpenseModel.getContentUri(carId);
		Cursor c = mContext.getContentResolver().query(uri, null, null, null,
				getSortOrderColumns(RalnolorProvider.SortOrder.ASC));
		
		try {
			
			if (c.moveToFirst()){
				
				do {
					long date = c.getLong(c.getColumnIndex("date"));
					
					if (isInPeriodWindow(date, period)) {
						// Sum total cost
						sumCost += c.getFloat(c.getColumnIndex("cost"));
						
						if (date < minDate)
							minDate = date;
						
						// Track minimum and maximum mileage
						int mileage = c.getInt(c.getColumnIndex("mileage"));
						// Mileage of 0 or less is left out of the range. If no expense in the
						// window has a positive mileage, MinMileage stays Integer.MAX_VALUE and
						// MaxMileage stays Integer.MIN_VALUE.
						if (mileage > 0) {
							if (mileage < minMileage)
								minMileage = mileage;
							
							if (mileage > maxMileage)
								maxMileage = mileage;
						}
						
						expCount++;
					}
					
				} while (c.moveToNext());
			}
		}finally{
			if (c != null)
				c.close();
		}
		
		// Calculate the frequency
		float monthDiff = 0f;
		
		if (minDate != Long.MAX_VALUE && maxDate != Long.MIN_VALUE){
			ImprovedCalendar calStart = new ImprovedCalendar(minDate);
			ImprovedCalendar calEnd = new ImprovedCalendar(maxDate);
			long dateDiff = calStart.diffDayPeriods(calEnd);
			// 30.417 is 365 / 12, the average number of days in a month. For example, 61 days /
			// 30.417 ≈ 2.0 months, and 6 expenses over that span give a frequency of 3 per month.
			monthDiff = dateDiff / 30.417f;
			
			// Spans shorter than one month count as a full month. Otherwise a few expenses on
			// nearby days would give a huge per-month frequency.
			if (monthDiff < 1f)
				monthDiff = 1f;
		}
		
		float frequency = monthDiff > 0 ? (expCount / monthDiff) : 0;
		
		// Storing statistics
		statMap.put("TotalCost", sumCost);
		statMap.put("Frequency", frequency);
		statMap.put("MinMileage", minMileage);
		statMap.put("MaxMileage", maxMileage);
		
		return statMap;
	}

	private boolean isInPeriodWindow(long dateInMillis, Date[] period) {
		boolean inWindow = false;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateInMillis);
		Date compareDate = cal.getTime();

		// Both bounds are inclusive, and a null bound leaves that side open, so two null bounds
		// take every date. A null period puts nothing in the window, so the statistics then come
		// out empty.
		if (period != null && ((period[0] == null || compareDate.compareTo(period[0]) >= 0) && 
				(period[1] == null || compareDate.compareTo(period[1]) <= 0
				))
				) {
			inWindow = true;
		}

		return inWindow;
	}
	
	/**
	 * Get sort order for Expense queries
	 * @param sortOrder Object with possible values
	 * @return Sort order parameter to be supplied to the query
	 */
	private String getSortOrderColumns(RalnolorProvider.SortOrder sortOrder){
		
		// Sorting on _id after date makes expenses on the same date come out in a fixed order.
		// That keeps the first and last expense picks, and the listing order, the same on every
		// query.
		return sortOrder == RalnolorProvider.SortOrder.ASC ? 
				"date ASC, _id ASC" : 
				"date DESC, _id DESC";
	}
	

}
