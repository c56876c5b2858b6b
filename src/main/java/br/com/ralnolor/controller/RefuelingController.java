/*
 * Reads and writes a car's refueling records through the ContentResolver, using the per-car
 * content URI from RefuelingModel, and derives fuel consumption and cost figures from them. Every
 * query that orders its rows goes through getSortOrderColumns, which sorts by mileage and then
 * date, so "previous" always means lower mileage. Cursor rows become Refueling objects through
 * fillRefueling; lookups that return objects close their cursors, while getRefuelingList hands its
 * open cursor to the caller. Consumption for one refueling is found either by walking back through
 * the database or through an in-memory list. buildRefuelingStatisticsByPeriod loads a date range
 * and passes it to buildRefuelingStatistics, which returns per-fuel-type maps plus one global map.
 */
package br.com.ralnolor.controller;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.SparseArray;

import br.com.ralnolor.core.Car;
import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.core.Summary;
import br.com.ralnolor.provider.RalnolorProvider;
import br.com.ralnolor.provider.model.RefuelingModel;
import br.com.ralnolor.util.ImprovedCalendar;
import br.com.ralnolor.util.StatisticsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.math.stat.descriptive.StatisticalSummary;

public class RefuelingController {

	/**
	 * Supplies the ContentResolver for every query and is also handed to a CarController when
	 * statistics need the tank volume.
	 */
	private Context mContext = null;

	public RefuelingController(Context context) {
		this.mContext = context;
	}
	

	/**
	 * Writes every column of the refueling and returns the row URI that the resolver's insert
	 * gives back.
	 */
	public Uri insertRefueling(Refueling refuel) {
		Uri insertUri = RefuelingModel.getContentUri(refuel.getCarId());
		ContentValues values = new ContentValues();
		//if id <= 0 values shouldn't contain key id.
		if(refuel.getId()>0) {
			// With no _id key the provider chooses the id, so a new refueling with id 0 still gets
			// inserted.
			values.put("_id", refuel.getId());
		}
		values.put("date", refuel.getDate().getTime());
		values.put("cost", refuel.getCost());
		values.put("price_per_unit", refuel.getPrice());
		values.put("mileage", refuel.getMileage());
		values.put("is_full", refuel.isFull());
		values.put("fuel_type", refuel.getFuelType());
		values.put("gas_station", refuel.getGasStation());
		values.put("notes", refuel.getNotes());
                
		return mContext.getContentResolver().insert(insertUri, values);
	}
	
	public void updateRefueling(Refueling refuel) {
		// Targets a single row by appending the refueling id to the car URI; _id itself is not
		// written, so the id cannot be changed here.
		Uri updateUri = ContentUris.withAppendedId(RefuelingModel.getContentUri(refuel.getCarId()), refuel.getId());
		ContentValues values = new ContentValues();
		values.put("date", refuel.getDate().getTime());
		values.put("cost", refuel.getCost());
		values.put("price_per_unit", refuel.getPrice());
		values.put("mileage", refuel.getMileage());
		values.put("is_full", refuel.isFull());
		values.put("fuel_type", refuel.getFuelType());
		values.put("gas_station", refuel.getGasStation());
		values.put("notes", refuel.getNotes());
                
		mContext.getContentResolver().update(updateUri, values, null, null);
	}
	
	public void deleteRefueling(long refuelingId, long carId) {
		Uri deleteUri = ContentUris.withAppendedId(RefuelingModel.getContentUri(carId), refuelingId);
		mContext.getContentResolver().delete(deleteUri, null, null);
	}

	public int getRefuelingCount(long carId) {
		Uri refuelingUri = RefuelingModel.getContentUri(carId);
		// Only _id is projected, since just the row count is needed; a null cursor counts as zero
		// rows.
		Cursor c = mContext.getContentResolver().query(refuelingUri, new String[] {"_id"}, null, null, null);
		int count = c != null ? c.getCount() : 0;
		if (c != null) {
			c.close();
		}
		return count;
	}

	public Cursor getRefuelingList(long carId) {
		Uri refuelingUri = RefuelingModel.getContentUri(carId);
		// Newest first by mileage. The caller owns the returned cursor and must close it.
		return mContext.getContentResolver().query(refuelingUri, RefuelingModel.DEFAULT_PROJECTION, null, null, getSortOrderColumns(RalnolorProvider.SortOrder.DESC));
	}

	public CursorLoader getRefuelingListLoader(long carId) {
		Uri refuelingUri = RefuelingModel.getContentUri(carId);
		// Same projection and order as getRefuelingList, wrapped in a CursorLoader so the query
		// can run through a loader instead of on the calling thread.
		return new CursorLoader(mContext, refuelingUri, RefuelingModel.DEFAULT_PROJECTION, null, null, getSortOrderColumns(RalnolorProvider.SortOrder.DESC));
	}
	
	
	public List<Refueling> getAllRefuelings(long carId) {

		ArrayList<Refueling> refuelingList = new ArrayList<Refueling>();
		// Rows arrive newest first, so the list is in descending mileage order.
		Cursor c = getRefuelingList(carId);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						refuelingList.add(fillRefueling(c));
					} while(c.moveToNext());			
					c.close();
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return refuelingList;
	}
	
	public Refueling getFirstRefueling(long carId) {
		Refueling refueling = null;
		
		Uri refuelingUri = RefuelingModel.getContentUri(carId);
		// Ascending order puts the lowest-mileage refueling first; an empty result returns null.
		Cursor c = mContext.getContentResolver().query(refuelingUri, RefuelingModel.DEFAULT_PROJECTION, null, null, getSortOrderColumns(RalnolorProvider.SortOrder.ASC));
		
		try {
			if (!c.moveToFirst()) {
				return refueling;
			}
			refueling = fillRefueling(c);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return refueling;
	}
	
	public Refueling getLastRefueling(long carId) {
		Refueling refueling = null;
		
		Uri refuelingUri = RefuelingModel.getContentUri(carId);
		// Descending order puts the highest-mileage refueling first; an empty result returns null.
		Cursor c = mContext.getContentResolver().query(refuelingUri, RefuelingModel.DEFAULT_PROJECTION, null, null, getSortOrderColumns(RalnolorProvider.SortOrder.DESC));
		
		try {
			if (!c.moveToFirst()) {
				return refueling;
			}
			refueling = fillRefueling(c);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return refueling;
	}
	
	public Refueling getRefuelingById(long refuelingId, long carId) {
		// Non-positive ids return null without querying.
		if (refuelingId <= 0 || carId <= 0)
			return null;
		
		Uri refuelingUri = ContentUris.withAppendedId(RefuelingModel.getContentUri(carId), refuelingId);
		Cursor c = mContext.getContentResolver().query(refuelingUri, RefuelingModel.DEFAULT_PROJECTION, null, null, null);
		
		try {
			if (c.moveToFirst())
				return fillRefueling(c);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return null;
	}

	/**
	 * Consumption ending at a full refueling: the volume (cost divided by price) of each refueling
	 * from this one back to the previous full one, excluding that full one, divided by the mileage
	 * between the two full ones. Example: full at 1000, partial of cost 20 at price 2 at 1200,
	 * full of cost 60 at price 2 at 1400 gives (1400-1000)/(30+10) = 10. Returns null when this
	 * refueling is not full or no earlier full one is reached.
	 */
	public Float getRefuelingCurrentMPG(Refueling refueling) {
		if (refueling == null) {
			return null;
		}

		if (refueling.isFull()) {
			boolean foundFullRefuel = false;
			float accountedVolume = 0;
			Refueling currRefueling = refueling;
			Refueling prevRefueling;

			do
			{
				prevRefueling = null;
				// Accessing db here could affect app performance
				long prevRefuelingId = getPreviousRefuelingId(currRefueling.getCarId(), currRefueling.getId());

				if (prevRefuelingId > 0) {
					// Accessing db here could affect app performance
					prevRefueling = getRefuelingById(prevRefuelingId, currRefueling.getCarId());
					if (prevRefueling != null)
					{
						// accounts liters/gallons added since the previous full refueling
						accountedVolume += currRefueling.getCost()/currRefueling.getPrice();

						if (prevRefueling.isFull()) {
							foundFullRefuel = true;
						}
						currRefueling = prevRefueling;
					}
				}
			} while (!foundFullRefuel && prevRefueling != null);
			
			if (foundFullRefuel && prevRefueling != null) {
				int deltaMileage = refueling.getMileage() - prevRefueling.getMileage();
				return (float) deltaMileage/accountedVolume;
			}
		}
		return null;
	}


	/**
	 * Same walk as the database version, but the previous refueling is the element one index
	 * lower, so the list must be in ascending mileage order, as getRefuelingsByPeriod returns it.
	 * Returns 0 instead of null when nothing can be computed.
	 */
	public float getRefuelingCurrentMPG(Refueling refueling, List<Refueling> refuelList) {
		if (refueling == null) {
			return 0;
		}

		if (refueling.isFull()) {
			boolean foundFullRefuel = false;
			float accountedVolume = 0;
			Refueling currRefueling = refueling;
			Refueling prevRefueling;

			do
			{
				prevRefueling = null;
				// indexOf finds the current element each pass, and index 0 has no predecessor,
				// which ends the walk.
				if(refuelList.indexOf(currRefueling)-1 >=0)
				{
					prevRefueling = refuelList.get(refuelList.indexOf(currRefueling)-1);
				}

				if (prevRefueling != null)
				{
					// accounts liters/gallons added since the previous full refueling
					accountedVolume += currRefueling.getCost()/currRefueling.getPrice();

					if (prevRefueling.isFull()) {
						foundFullRefuel = true;
					}
					currRefueling = prevRefueling;
				}
			} while (!foundFullRefuel && prevRefueling != null);
			
			if (foundFullRefuel && prevRefueling != null) {
				int deltaMileage = refueling.getMileage() - prevRefueling.getMileage();
				return (float) deltaMileage/accountedVolume;
			}
		}
		return 0;
	}

	
	/**
	 * Static so that other code holding a refueling cursor can build objects too; it needs the
	 * columns named below in the cursor.
	 */
	public static Refueling fillRefueling(Cursor c) {
		
		int id = c.getInt(c.getColumnIndex("_id"));
		int carId = c.getInt(c.getColumnIndex("car_id"));
		long dateMillis = c.getLong(c.getColumnIndex("date"));
		float cost = c.getFloat(c.getColumnIndex("cost"));
		float price = c.getFloat(c.getColumnIndex("price_per_unit"));
		int mileage = c.getInt(c.getColumnIndex("mileage"));
		// is_full is stored as an integer, and only 1 reads as true.
		boolean full = c.getInt(c.getColumnIndex("is_full")) == 1;
		int fuelType = c.getInt(c.getColumnIndex("fuel_type"));
		String gasStation = c.getString(c.getColumnIndex("gas_station"));
		String notes = c.getString(c.getColumnIndex("notes"));

		Refueling ref = new Refueling();
		ref.setId(id);
		ref.setCarId(carId);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateMillis);
		// Sets hour, minute and second to zero, so the date is shown as the start of that day in
		// the device's time zone.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		ref.setDate(cal.getTime());
		ref.setCost(cost);
		ref.setPrice(price);
		ref.setMileage(mileage);
		ref.setFull(full);
		ref.setFuelType(fuelType);
		ref.setGasStation(gasStation);
		ref.setNotes(notes);
		
		return ref;
	}
	
	/**
	 * Finds the id of the refueling with the highest mileage below the given one's mileage;
	 * returns -1 when none exists. If the given refueling is not found, the mileage bound stays 0.
	 */
	public long getPreviousRefuelingId(long carId, long refuelingId) {
		Uri refuelingUri = RefuelingModel.getContentUri(carId);
		Refueling ref = getRefuelingById(refuelingId, carId);
		int mileage = 0;
		
		if (ref != null) {
			mileage = ref.getMileage();
		}

		// Descending order makes the first row the closest lower mileage; date order breaks ties.
		Cursor c = mContext.getContentResolver().query(refuelingUri, null, "mileage < " + mileage, null, getSortOrderColumns(RalnolorProvider.SortOrder.DESC));
		
		try {
			if (!c.moveToFirst())
				return -1;
			
			return c.getLong(c.getColumnIndex("_id"));
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	public String[] getAvailableGasStations(long carId) {
		Uri refuelingUri = RefuelingModel.getContentUri(carId);
		Cursor c= mContext.getContentResolver().query(refuelingUri, RefuelingModel.GAS_STATION_PROJECTION, null, null, null);
		// Case-insensitive ordering both sorts the names and merges spellings that differ only in
		// case, so "Main St" and "main st" give one entry.
		SortedSet<String> stationSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		try {
			if (c.moveToFirst()) {
				do
				{
					String gasStation = c.getString(c.getColumnIndex("gas_station"));
					// Null or empty names are skipped, and surrounding spaces are trimmed before
					// adding.
					if (!TextUtils.isEmpty(gasStation)) {
						stationSet.add(gasStation.trim());
					}
				} while(c.moveToNext());
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		
		return stationSet.toArray(new String[stationSet.size()]);
	}

	public List<Refueling> getRefuelingsByPeriod(long carId, Date[] dateBoundaries) {
		ArrayList<Refueling> lstRefueling = new ArrayList<Refueling>();
		Uri refuelingUri = RefuelingModel.getContentUri(carId);
		
		// Both bounds are inclusive. A null bound becomes Long.MIN_VALUE or Long.MAX_VALUE,
		// leaving that side open. dateBoundaries must hold two elements.
		Cursor c = mContext.getContentResolver().query(refuelingUri, null,
				"(date >= ? AND date <= ?)",
				new String[] {	
						String.valueOf((dateBoundaries[0] == null ? Long.MIN_VALUE : dateBoundaries[0].getTime())),
						String.valueOf((dateBoundaries[1] == null ? Long.MAX_VALUE : dateBoundaries[1].getTime()))
						},
				getSortOrderColumns(RalnolorProvider.SortOrder.ASC));
	
		
		try {
			// A fresh cursor sits before the first row, so moveToNext alone visits every row.
			while ((c != null)&&(c.moveToNext())) {
				lstRefueling.add(fillRefueling(c));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return lstRefueling;
	}
	
	/**
	 * Builds a map per fuel type with min, max and average consumption, cost per distance and
	 * price, and a global map of totals, mileage range, refuelings per month and tanks per month.
	 * lstRefueling must be in ascending mileage order, because each item is compared with the one
	 * before it.
	 */
	public SparseArray<HashMap<String, Object>> buildRefuelingStatistics(long carId, List<Refueling> lstRefueling,
			Date[] dateBoundaries) {
		SparseArray<HashMap<String, Object>> statMap = new SparseArray<HashMap<String, Object>>();
		Refueling prevRefueling = null;
		
		long minDate = Long.MAX_VALUE;
		long maxDate = Long.MIN_VALUE;

		// Starting minDate at the lower boundary measures the period from the boundary, even if
		// the first refueling comes later.
		if (dateBoundaries != null && dateBoundaries[0] != null) {
			minDate = dateBoundaries[0].getTime();
		}

		int minMileage = Integer.MAX_VALUE;
		int maxMileage = Integer.MIN_VALUE;
		float globalTotalVolume = 0;
		float globalTotalCost = 0;
		
		for (int i = 0; i < lstRefueling.size(); i++) {
			Refueling refueling = lstRefueling.get(i);

			if (i > 0) {
				prevRefueling = lstRefueling.get(i-1);
			}

			globalTotalVolume += refueling.getVolume();
			globalTotalCost += refueling.getCost();
			// Each fuel type gets its value lists the first time it appears; later refuelings of
			// that type reuse them.
			if (statMap.get(refueling.getFuelType()) == null) {
				HashMap<String, Object> newMap = new HashMap<String, Object>();
				newMap.put("ConsumptionValues", new ArrayList<Double>());
				newMap.put("CPDValues", new ArrayList<Double>());
				newMap.put("PriceValues", new ArrayList<Double>());
				
				statMap.put(refueling.getFuelType(), newMap);
			}
			
			if (refueling.getDate().getTime() < minDate) {
				minDate = refueling.getDate().getTime();
			}
			if (refueling.getDate().getTime() > maxDate) {
				maxDate = refueling.getDate().getTime();
			}
			if (refueling.getMileage() < minMileage) {
				minMileage = refueling.getMileage();
			}
			if (refueling.getMileage() > maxMileage) {
				maxMileage = refueling.getMileage();
			}

			HashMap<String, Object> fuelMap = statMap.get(refueling.getFuelType());
			ArrayList<Double> priceValues = (ArrayList<Double>) fuelMap.get("PriceValues");
			// Price is booked for every refueling, full or not, under its own fuel type.
			priceValues.add((double) refueling.getPrice());
				
			if (!refueling.isFull() || prevRefueling == null) {
				// nothing to calculate (only price variation)
			}
			else {
				int deltaMileage;
				float mpg = 0.0f;
				float cpd = 0.0f;
				int fuelTypeAccount = 0;
				
				// Between two full refuelings: full at 1000, full of 40 at 1400 gives mpg 400/40 =
				// 10. Cost per distance divides the cost of those 40 by 400, for example 80/400 =
				// 0.2, as the partial branch below does. Results are booked under the previous
				// refueling's fuel type, whose map already exists since it was processed earlier.
				if (prevRefueling.isFull()) {
					deltaMileage = refueling.getMileage() - prevRefueling.getMileage();
					mpg = (float) deltaMileage/refueling.getVolume();
					cpd = refueling.getCost()/deltaMileage;
					fuelTypeAccount = prevRefueling.getFuelType();
				}
				else if (!prevRefueling.isFull() && prevRefueling.getFuelType() == refueling.getFuelType()) {
					// Walks back over consecutive partial refuelings of the same fuel type, adding
					// their volume and cost, until it reaches a full one, a different fuel type or
					// the start of the list. Example: full at 1000, partial of 10 at 1200, full of
					// 30 at 1400 gives 400/40 = 10.
					int j = i - 1;
					float sumVolume = refueling.getVolume();
					float sumCost = refueling.getCost();
					
					while (prevRefueling != null && !prevRefueling.isFull() && prevRefueling.getFuelType() == refueling.getFuelType()) {
						sumVolume += prevRefueling.getVolume();
						sumCost += prevRefueling.getCost();
						
						if (j > 0) {
							prevRefueling = lstRefueling.get(--j);
						}
						else {
							prevRefueling = null;
						}
					}
					
					// The chain only counts when it ends at a full refueling of the same fuel
					// type; otherwise mpg stays 0.
					if (prevRefueling != null && prevRefueling.isFull() && prevRefueling.getFuelType() == refueling.getFuelType()) {
						deltaMileage = refueling.getMileage() - prevRefueling.getMileage();
						mpg = (float) deltaMileage/sumVolume;
						cpd = sumCost/deltaMileage;
						fuelTypeAccount = refueling.getFuelType();
					}
				}
				
				// Cases where no branch computed a value leave mpg at 0, and a zero or negative
				// mileage difference also gives no positive value, so nothing is booked for them.
				if (mpg > 0) {
					HashMap<String, Object> accountMap = statMap.get(fuelTypeAccount);
					ArrayList<Double> consumptionValues = (ArrayList<Double>) accountMap.get("ConsumptionValues");
					ArrayList<Double> cpdValues = (ArrayList<Double>) accountMap.get("CPDValues");

					consumptionValues.add((double) mpg);
					cpdValues.add((double)cpd);
				}
			}				
		}
		
		float globalMpg = 0;
		int mpgTypeCount = 0;

		// The lists are turned into summary figures here. A type with an empty list gets 0 for its
		// min, max and average.
		for (int i = 0; i < statMap.size(); i++) {
			HashMap<String, Object> accountMap = statMap.valueAt(i);
			ArrayList<Double> mpgValues = (ArrayList<Double>) accountMap.get("ConsumptionValues");
			ArrayList<Double> cpdValues = (ArrayList<Double>) accountMap.get("CPDValues");
			ArrayList<Double> priceValues = (ArrayList<Double>) accountMap.get("PriceValues");
			
			if (mpgValues != null) {
				StatisticalSummary mpgSummary = null;
				boolean isNotEmpty = mpgValues.size() > 0;
				
				if (isNotEmpty) {
					// remove atypical values to have a reliable area for calculation
					StatisticsUtil.confidencializeValues(mpgValues);
					mpgSummary = StatisticsUtil.getStatisticalSummary(mpgValues);
					
					// The mean of the fuel types' means, kept as a running mean: type means 10,
					// 12, 14 give 12.
					mpgTypeCount++;
					globalMpg += ((float) mpgSummary.getMean() - globalMpg) / mpgTypeCount;
				}

				accountMap.put("MinConsumption", isNotEmpty ? (float) mpgSummary.getMin() : 0.0f);
				accountMap.put("MaxConsumption", isNotEmpty ? (float) mpgSummary.getMax() : 0.0f);
				accountMap.put("AvgConsumption", isNotEmpty ? (float) mpgSummary.getMean() : 0.0f);
			}
			
			if (cpdValues != null) {
				StatisticalSummary cpdSummary = null;
				boolean isNotEmpty = cpdValues.size() > 0;

				if (isNotEmpty) {
					// remove atypical values to have a reliable area for calculation
					StatisticsUtil.confidencializeValues(cpdValues);
					cpdSummary = StatisticsUtil.getStatisticalSummary(cpdValues);
				}

				accountMap.put("MinCpd", isNotEmpty ? (float) cpdSummary.getMin() : 0.0f);
				accountMap.put("MaxCpd", isNotEmpty ? (float) cpdSummary.getMax() : 0.0f);
				accountMap.put("AvgCpd", isNotEmpty ? (float) cpdSummary.getMean() : 0.0f);
			}
			
			if (priceValues != null) {
				StatisticalSummary priceSummary = null;
				boolean isNotEmpty = priceValues.size() > 0;
				
				if (isNotEmpty) {
					// Prices are summarized as they are, without removing atypical values.
					priceSummary = StatisticsUtil.getStatisticalSummary(priceValues);
				}

				accountMap.put("MinPrice", isNotEmpty ? (float) priceSummary.getMin() : 0.0f);
				accountMap.put("MaxPrice", isNotEmpty ? (float) priceSummary.getMax() : 0.0f);
				accountMap.put("AvgPrice", isNotEmpty ? (float) priceSummary.getMean() : 0.0f);
			}
		}
		
		HashMap<String, Object> globalMap = new HashMap<String, Object>();
		globalMap.put("AvgConsumption", globalMpg);
		globalMap.put("TotalVolume", globalTotalVolume);
		globalMap.put("TotalCost", globalTotalCost);
		// With an empty list these stay Integer.MAX_VALUE and Integer.MIN_VALUE.
		globalMap.put("MinMileage", minMileage);
		globalMap.put("MaxMileage", maxMileage);
		
		float monthDiff = 0;
		// monthDiff stays 0 when there is no lower boundary and no refuelings, or when the list is
		// empty, so frequency and monthly volume become 0.
		if (minDate != Long.MAX_VALUE && maxDate != Long.MIN_VALUE) {
			ImprovedCalendar calStart = new ImprovedCalendar(minDate);
			ImprovedCalendar calEnd = new ImprovedCalendar(maxDate);
			
			long dateDiff = calStart.diffDayPeriods(calEnd);
			monthDiff = dateDiff/(float)30.417; // average of days per month in a year
			
			// Periods shorter than a month count as one month, so a single day's refuelings are
			// not scaled up into a large monthly rate.
			if (monthDiff < 1)
				monthDiff = 1;
		}
		
		// Example: 6 refuelings over 60 days gives 60/30.417 ≈ 1.97 months and about 3.05
		// refuelings per month.
		float frequency = monthDiff > 0 ? (float) lstRefueling.size()/monthDiff : 0;
		globalMap.put("Frequency", frequency);
		
		CarController carServices = new CarController(mContext);
		Car car = carServices.getCarById(carId);
		// Tanks per month: a volume of 200 with a tank of 50 over 2 months gives 2.
		globalMap.put("AvgMonthlyVolume", monthDiff > 0 ? globalTotalVolume/car.getTankVolume()/monthDiff : 0.0f);
		
		// The global map shares the SparseArray with the fuel-type maps, stored under
		// Summary.FUEL_GLOBAL_TYPE_INDEX, so callers tell them apart by key.
		statMap.put(Summary.FUEL_GLOBAL_TYPE_INDEX, globalMap);
		
		return statMap;
	}
	
	public SparseArray<HashMap<String, Object>> buildRefuelingStatisticsByPeriod(long carId, Date[] dateBoundaries) {
		
		List<Refueling> lstRefueling = getRefuelingsByPeriod(carId, dateBoundaries);
		
		// The same boundaries are passed on so the period starts at the lower boundary.
		return buildRefuelingStatistics(carId, lstRefueling, dateBoundaries);
	}

	private String getSortOrderColumns(RalnolorProvider.SortOrder order) {
		// Mileage is the primary key and date only breaks ties between equal mileages.
		return (order == RalnolorProvider.SortOrder.ASC ? "mileage ASC, date ASC" :
			"mileage DESC, date DESC");
	}
}
