/*
 * Holds a set of aggregate figures: a mileage range, money spent and volume per category,
 * frequencies, per-key refuel statistics and the last insurance due date. Values arrive through
 * setters from the caller and are read back through getters. Only three methods do more than store
 * or return a value: the mileage delta, the two spending totals that add the categories together,
 * and the insurance date setter that ignores non-positive input. Results therefore depend on which
 * setters the caller has run; anything never set keeps the constructor's default.
 */
package br.com.ralnolor.core;

import android.util.SparseArray;

import java.util.Date;
import java.util.HashMap;

public class Summary {

	public static final Integer FUEL_GLOBAL_TYPE_INDEX = -1;
	
	/**
	 * Starts at Integer.MAX_VALUE, and maxMileage at Integer.MIN_VALUE, so an unset range is
	 * detectable; getCarMileageDelta turns that case into 0.
	 */
	private int minMileage;
	private int maxMileage;
	
	private float fuelMoneySpent;
	/**
	 * Alternative fuel total that only getCarRelaxedMoneySpent reads, in place of fuelMoneySpent;
	 * it has a setter but no getter.
	 */
	private float fuelRelaxedMoneySpent;
	private float fuelTotalVolume;
	private float fuelAvgConsumption;
	private float fuelFrequency;
	private float fuelMonthlyVolume;
	/**
	 * Each int key maps to a name/value map whose contents are decided entirely by the caller of
	 * setRefuelStatistics.
	 */
	private SparseArray<HashMap<String, Object>> refuelStatistics;
	
	private float oilMoneySpent;
	private float oilTotalVolume;
	private float oilAvgCost;
	
	private float maintenanceMoneySpent;
	private float maintenanceFrequency;
	
	private float expenseMoneySpent;
	private float expenseFrequency;
	
	private float insuranceMoneySpent;
	/**
	 * Remains null unless setInsuranceLastDueDate receives a positive millisecond value.
	 */
	private Date lastInsuranceDueDate;
	
	public Summary() {
		this.minMileage = Integer.MAX_VALUE;
		this.maxMileage = Integer.MIN_VALUE;
		this.fuelMoneySpent = 0;
		this.fuelRelaxedMoneySpent = 0;
		this.fuelTotalVolume = 0;
		this.fuelAvgConsumption = 0;
		this.fuelFrequency = 0;
		this.fuelMonthlyVolume = 0;
		// Stays null until setRefuelStatistics is called, so readers of getRefuelStatistics must
		// handle null.
		this.refuelStatistics = null;
		
		this.oilMoneySpent = 0;
		this.oilTotalVolume = 0;
		this.oilAvgCost = 0;
		
		this.maintenanceMoneySpent = 0;
		this.maintenanceFrequency = 0;
		this.expenseMoneySpent = 0;
		this.expenseFrequency = 0;
		
		this.insuranceMoneySpent = 0;
		this.lastInsuranceDueDate = null;
	}
	
	public int getMinMileage() {
		return minMileage;
	}

	public void setMinMileage(int minMileage) {
		this.minMileage = minMileage;
	}

	public int getMaxMileage() {
		return maxMileage;
	}

	public void setMaxMileage(int maxMileage) {
		this.maxMileage = maxMileage;
	}
	
	/**
	 * A non-positive maxMileage, which includes the unset MIN_VALUE, gives 0, and any negative
	 * difference is clamped to 0. With min 1200 and max 5400 the result is 4200. With max 5400 but
	 * min still MAX_VALUE, the difference is negative, so the result is 0.
	 */
	public int getCarMileageDelta() {
		int delta = (maxMileage > 0 ? (maxMileage - minMileage) : 0);
		return (delta <= 0 ? 0 : delta);
	}

	/**
	 * Adds fuel, oil, maintenance and expense spending, plus insurance only when asked. For
	 * example, 300 + 50 + 120 + 30 gives 500 without insurance, or 900 with 400 of insurance.
	 */
	public float getCarMoneySpent(boolean includeInsurance) {
		return fuelMoneySpent + oilMoneySpent + maintenanceMoneySpent + expenseMoneySpent + ((includeInsurance) ? insuranceMoneySpent : 0);		
	}
	
	/**
	 * Same sum as getCarMoneySpent, but it uses fuelRelaxedMoneySpent as the fuel term.
	 */
	public float getCarRelaxedMoneySpent(boolean includeInsurance) {
		return fuelRelaxedMoneySpent + oilMoneySpent + maintenanceMoneySpent + expenseMoneySpent + ((includeInsurance) ? insuranceMoneySpent : 0);
	}
	
	public float getFuelMoneySpent() {
		return fuelMoneySpent;
	}

	public void setFuelMoneySpent(float fuelMoneySpent) {
		this.fuelMoneySpent = fuelMoneySpent;
	}

	public void setFuelRelaxedMoneySpent(float fuelRelaxedMoneySpent) {
		this.fuelRelaxedMoneySpent = fuelRelaxedMoneySpent;
	}
	
	public float getFuelTotalVolume() {
		return fuelTotalVolume;
	}

	public void setFuelTotalVolume(float fuelTotalVolume) {
		this.fuelTotalVolume = fuelTotalVolume;
	}

	public float getFuelAvgConsumption() {
		return fuelAvgConsumption;
	}

	public void setFuelAvgConsumption(float fuelAvgConsumption) {
		this.fuelAvgConsumption = fuelAvgConsumption;
	}

	public float getFuelFrequency() {
		return fuelFrequency;
	}

	public void setFuelFrequency(float fuelFrequency) {
		this.fuelFrequency = fuelFrequency;
	}

	public float getFuelMonthlyVolume() {
		return fuelMonthlyVolume;
	}

	public void setFuelMonthlyVolume(float fuelMonthlyVolume) {
		this.fuelMonthlyVolume = fuelMonthlyVolume;
	}
	
	public SparseArray<HashMap<String, Object>> getRefuelStatistics() {
		return refuelStatistics;
	}

	public void setRefuelStatistics(SparseArray<HashMap<String, Object>> refuelStatistics) {
		this.refuelStatistics = refuelStatistics;
	}
	
	public float getOilMoneySpent() {
		return oilMoneySpent;
	}

	public void setOilMoneySpent(float oilMoneySpent) {
		this.oilMoneySpent = oilMoneySpent;
	}

	public float getOilTotalVolume() {
		return oilTotalVolume;
	}

	public void setOilTotalVolume(float oilTotalVolume) {
		this.oilTotalVolume = oilTotalVolume;
	}

	public float getOilAvgCost() {
		return oilAvgCost;
	}

	public void setOilAvgCost(float oilAvgCost) {
		this.oilAvgCost = oilAvgCost;
	}

	public float getMaintenanceMoneySpent() {
		return maintenanceMoneySpent;
	}

	public void setMaintenanceMoneySpent(float maintenanceMoneySpent) {
		this.maintenanceMoneySpent = maintenanceMoneySpent;
	}

	public float getMaintenanceFrequency() {
		return maintenanceFrequency;
	}

	public void setMaintenanceFrequency(float maintenanceFrequency) {
		this.maintenanceFrequency = maintenanceFrequency;
	}

	public float getExpenseMoneySpent() {
		return expenseMoneySpent;
	}

	public void setExpenseMoneySpent(float expenseMoneySpent) {
		this.expenseMoneySpent = expenseMoneySpent;
	}

	public float getExpenseFrequency() {
		return expenseFrequency;
	}

	public void setExpenseFrequency(float expenseFrequency) {
		this.expenseFrequency = expenseFrequency;
	}
	
	public void setInsuranceMoneySpent(float insuranceMoneySpent) {
		this.insuranceMoneySpent = insuranceMoneySpent;
	}
	
	public float getInsuranceMoneySpent() {
		return insuranceMoneySpent;
	}
	
	public void setInsuranceLastDueDate(long lastDueDateMillis) {
		// Zero or negative input is ignored and leaves the previous date in place, so this method
		// cannot reset the date to null.
		if (lastDueDateMillis > 0) this.lastInsuranceDueDate = new Date(lastDueDateMillis);
	}
	
	public Date getInsuranceLastDueDate() {
		return lastInsuranceDueDate;
	}
}
