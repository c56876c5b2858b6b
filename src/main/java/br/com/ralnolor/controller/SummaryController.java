/*
 * Builds a Summary for one car over a chosen period. It asks the refueling, oil change,
 * maintenance, expense and insurance controllers for statistics within that period's date bounds
 * and copies the results into the summary. buildCarSummary stores the car id and period code in
 * fields, and each private set*Info method reads them and recomputes the bounds through
 * getDateBoundariesByPeriod. Most of these methods also widen the summary's minimum and maximum
 * mileage, and setInitialMileage runs last to adjust the minimum. Period 7 reads the start and end
 * dates kept by the three-argument overload, and those fields persist, so a later period-7 build
 * without new dates reuses the previous custom range.
 */
package br.com.ralnolor.controller;

import android.content.Context;
import android.util.SparseArray;

import br.com.ralnolor.core.Expense;
import br.com.ralnolor.core.Maintenance;
import br.com.ralnolor.core.OilChange;
import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.core.Summary;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Summary controller
 */
public class SummaryController {

    // ----------------------------------------------
    // ATTRIBUTES
    // ----------------------------------------------

    private long mCarId = 0;
    /**
     * Period code from 0 to 7, interpreted by getDateBoundariesByPeriod.
     */
    private int mCurrentPeriod = 0;
    /**
     * mStartDate and mEndDate are read only for period 7.
     */
    private Date mStartDate = null;
    private Date mEndDate = null;

    // Data access services
    private CarController mCarServices = null;
    private RefuelingController mRefServices = null;
    private OilChangeController mOilServices = null;
    private MaintenanceController mMtnServices = null;
    private ExpenseController mExpServices = null;
    private InsuranceController mInsServices = null;

    // ----------------------------------------------
    // CONSTRUCTORS
    // ----------------------------------------------

    public SummaryController(Context aContext) {
        // Initialize DAOs
        this.mCarServices = new CarController(aContext);
        // Every data controller is built on the same context passed to this constructor.
        this.mRefServices = new RefuelingController(aContext);
        this.mOilServices = new OilChangeController(aContext);
        this.mMtnServices = new MaintenanceController(aContext);
        this.mExpServices = new ExpenseController(aContext);
        this.mInsServices = new InsuranceController(aContext);
    }

    // ----------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------

    public Summary buildCarSummary(long carId, int period) {
        // These fields must be set before the set*Info calls, because those methods take the car
        // and period from here rather than from parameters.
        this.mCarId = carId;
        this.mCurrentPeriod = period;

        // Summary object to be filled
        Summary summary = new Summary();

        // Calls private methods to build each object property
        this.setRefuelingInfo(summary);
        // setInitialMileage must come after every set*Info call, because it compares against the
        // final minimum mileage.
        this.setOilInfo(summary);
        this.setMaintenanceInfo(summary);
        this.setExpenseInfo(summary);
        this.setInsuranceInfo(summary);

        // Finally, confirm is the car information are still valid, based
        // on the oldest information available.
        this.setInitialMileage(summary);

        // Returns the summary with all information filled
        return summary;
    }

    /**
     * Stores the custom range, then delegates to the main overload with period code 7, which reads
     * the range from these fields.
     */
    public Summary buildCarSummary(long carId, Date startDate, Date endDate) {
        this.mStartDate = startDate;
        this.mEndDate = endDate;
        // Custom period
        return this.buildCarSummary(carId, 7);
    }

    /**
     * Returns {start, end}. Both entries are null for period 0, and the whole array is null for an
     * unknown code. That null array is what the statistics calls receive for such a code.
     */
    public Date[] getDateBoundariesByPeriod(int period) {
        int maxDay = 0;
        int minDay = 0;
        Date aStartDate = null;
        Date aEndDate   = null;

        Calendar cal = Calendar.getInstance();

        switch(period) {
            // Whole history
            case 0:
                // Whole history: no bounds, so both entries stay null.
                break;

            // Current month
            case 1:
                // Current month: runs from day 1 to the last day of the month, both at 00:00 local
                // time. In a 30-day month the end is day 30 at midnight.
                cal.setTimeInMillis(System.currentTimeMillis());
                maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                minDay = cal.getMinimum(Calendar.DAY_OF_MONTH);

                // The Date constructor takes the year minus 1900 and a 0-based month, the same
                // convention as Calendar.MONTH.
                aStartDate = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), minDay);
                aEndDate   = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), maxDay);
                break;

            // Previous month
            case 2:
                cal.setTimeInMillis(System.currentTimeMillis());

                // Subtracting one month in January rolls the year back as well, so the previous
                // month becomes December of last year.
                cal.add(Calendar.MONTH, -1);
                maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                minDay = cal.getMinimum(Calendar.DAY_OF_MONTH);

                aStartDate = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), minDay);
                aEndDate   = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), maxDay);
                break;

            // Last three months
            case 3:
                cal.setTimeInMillis(System.currentTimeMillis());
                // Both the current instant and the instant three months earlier keep their time of
                // day.
                aEndDate = cal.getTime();
                cal.add(Calendar.MONTH, -3);
                aStartDate = cal.getTime();
                break;

            // Last six months
            case 4:
                cal.setTimeInMillis(System.currentTimeMillis());
                aEndDate = cal.getTime();
                cal.add(Calendar.MONTH, -6);
                aStartDate = cal.getTime();
                break;

            // Current year
            case 5:
                cal.setTimeInMillis(System.currentTimeMillis());
                aEndDate = cal.getTime();
                // Current year: runs from 1 January at midnight to now. Setting MONTH keeps the
                // day of the month, but only YEAR and MONTH are read afterwards.
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                minDay = cal.getMinimum(Calendar.DAY_OF_MONTH);
                aStartDate = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), minDay);
                break;

            // Previous year
            case 6:
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.add(Calendar.YEAR, -1);

                cal.set(Calendar.MONTH, Calendar.DECEMBER);
                // getMaximum returns the largest day any month can have, which is 31 and equals
                // December's length. The result is 31 December of last year at 00:00.
                maxDay = cal.getMaximum(Calendar.DAY_OF_MONTH);
                aEndDate = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), maxDay);

                cal.set(Calendar.MONTH, Calendar.JANUARY);
                minDay = cal.getMinimum(Calendar.DAY_OF_MONTH);
                aStartDate = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), minDay);
                break;

            // Custom period
            case 7:
                // Custom: returns the stored dates unchanged, which may be null if no range was
                // ever given.
                aStartDate = this.mStartDate;
                aEndDate = this.mEndDate;
                break;

            default:
                return null;
        }

        return new Date[]{aStartDate, aEndDate};
    }

    // ----------------------------------------------
    // PRIVATE METHODS
    // ----------------------------------------------

    private void setRefuelingInfo(Summary summary) {
        SparseArray<HashMap<String, Object>> refuelMap = null;
        Refueling lastRefueling = null;
        float fuelGlobalAvg =0, fuelGlobalTotalVolume = 0, fuelGlobalTotalCost = 0, fuelFrequency = 0, fuelMonthlyVolume = 0;
        int minMileage = 0, maxMileage = 0;

        // Retrieves fuel statistics
        refuelMap = this.mRefServices.buildRefuelingStatisticsByPeriod(this.mCarId, getDateBoundariesByPeriod(this.mCurrentPeriod));
        // Retrieves the period's last refueling
        List<Refueling> periodRefuelings = this.mRefServices.getRefuelingsByPeriod(this.mCarId, getDateBoundariesByPeriod(this.mCurrentPeriod));
        // Takes the final element of the period's list as the last refueling, or null when the
        // period has none.
        lastRefueling = periodRefuelings.isEmpty() ? null : periodRefuelings.get(periodRefuelings.size() - 1);

        // Process current statistics to create the summary
        // First all information concerning all fuel types
        fuelGlobalAvg = (Float)refuelMap.get(Summary.FUEL_GLOBAL_TYPE_INDEX).get("AvgConsumption");
        // The entry at FUEL_GLOBAL_TYPE_INDEX holds totals across all fuel types. Each cast needs
        // a boxed Float or Integer, and unboxing a missing key throws a NullPointerException.
        fuelGlobalTotalVolume = (Float)refuelMap.get(Summary.FUEL_GLOBAL_TYPE_INDEX).get("TotalVolume");
        fuelGlobalTotalCost = (Float)refuelMap.get(Summary.FUEL_GLOBAL_TYPE_INDEX).get("TotalCost");

        // Frequency
        fuelFrequency = (Float)refuelMap.get(Summary.FUEL_GLOBAL_TYPE_INDEX).get("Frequency");

        // Monthly Volume
        fuelMonthlyVolume = (Float)refuelMap.get(Summary.FUEL_GLOBAL_TYPE_INDEX).get("AvgMonthlyVolume");

        // Min, max mileage
        minMileage = (Integer)refuelMap.get(Summary.FUEL_GLOBAL_TYPE_INDEX).get("MinMileage");
        maxMileage = (Integer)refuelMap.get(Summary.FUEL_GLOBAL_TYPE_INDEX).get("MaxMileage");

        // Removing the global entry leaves only the per-fuel-type entries, and that map is what
        // goes into refuelStatistics below. The removal changes the map returned by the refueling
        // controller.
        refuelMap.remove(Summary.FUEL_GLOBAL_TYPE_INDEX);

        // Verifies mileage
        if (minMileage < summary.getMinMileage()) {
            // Widens the summary range. A lower minimum or a higher maximum from this source
            // replaces the current value.
            summary.setMinMileage(minMileage);
        }
        if (maxMileage > summary.getMaxMileage()) {
            summary.setMaxMileage(maxMileage);
        }

        // Calculates the money spent of fuel excluding the cost of last refueling
        if (lastRefueling != null) {
            // The last refueling is the period's own. This value stays unset when the period has
            // no refueling.
            summary.setFuelRelaxedMoneySpent(fuelGlobalTotalCost - lastRefueling.getCost());
        };

        // Sets the statistics into summary object
        summary.setFuelMoneySpent(fuelGlobalTotalCost);
        // The relaxed figure is set above only when a last refueling exists. With a total of 300
        // and a last cost of 80 it is 220.
        summary.setFuelTotalVolume(fuelGlobalTotalVolume);
        summary.setFuelAvgConsumption(fuelGlobalAvg);
        summary.setRefuelStatistics(refuelMap);

        summary.setFuelFrequency(fuelFrequency);

        summary.setFuelMonthlyVolume(fuelMonthlyVolume);
    }

    private void setOilInfo(Summary summary) {
        // Oil statistics are computed over the same period bounds.
        HashMap<String, Object> oilMap = this.mOilServices.buildOilStatistics(this.mCarId, getDateBoundariesByPeriod(this.mCurrentPeriod));
        int minMileage = 0, maxMileage = 0;

        // Retrieves min, max mileage
        minMileage = (Integer)oilMap.get("MinMileage");
        maxMileage = (Integer)oilMap.get("MaxMileage");

        // Verifies mileage
        if (minMileage < summary.getMinMileage()) {
            summary.setMinMileage(minMileage);
        }
        if (maxMileage > summary.getMaxMileage()) {
            summary.setMaxMileage(maxMileage);
        }

        summary.setOilMoneySpent((Float)oilMap.get("TotalCost"));
        summary.setOilTotalVolume((Float)oilMap.get("TotalVolume"));
        summary.setOilAvgCost((Float)oilMap.get("AverageCost"));
    }

    private void setMaintenanceInfo(Summary summary) {
        // Maintenance statistics are computed over the same period bounds, and their mileage range
        // widens the summary like the refueling and oil ranges do.
        HashMap<String, Object> mtnMap = this.mMtnServices.buildMaintenanceStatistics(this.mCarId, getDateBoundariesByPeriod(this.mCurrentPeriod));
        int minMileage = 0, maxMileage = 0;

        // Retrieves min, max mileage
        minMileage = (Integer)mtnMap.get("MinMileage");
        maxMileage = (Integer)mtnMap.get("MaxMileage");

        // Verifies mileage
        if (minMileage < summary.getMinMileage()) {
            summary.setMinMileage(minMileage);
        }
        if (maxMileage > summary.getMaxMileage()) {
            summary.setMaxMileage(maxMileage);
        }

        // Sets values
        summary.setMaintenanceMoneySpent((Float)mtnMap.get("TotalCost"));
        summary.setMaintenanceFrequency((Float)mtnMap.get("Frequency"));
    }

    private void setExpenseInfo(Summary summary) {
        HashMap<String, Object> expMap = this.mExpServices.buildExpenseStatistics(this.mCarId, getDateBoundariesByPeriod(this.mCurrentPeriod));
        int minMileage = 0, maxMileage = 0;

        // Retrieves min, max mileage
        minMileage = (Integer)expMap.get("MinMileage");
        maxMileage = (Integer)expMap.get("MaxMileage");

        // Verifies mileage
        if (minMileage > 0 && minMileage < summary.getMinMileage()) {
            summary.setMinMileage(minMileage);
        }
        if (maxMileage > 0 && maxMileage > summary.getMaxMileage()) {
            summary.setMaxMileage(maxMileage);
        }

        // Sets values
        summary.setExpenseMoneySpent((Float)expMap.get("TotalCost"));
        summary.setExpenseFrequency((Float)expMap.get("Frequency"));
    }

    private void setInsuranceInfo(Summary summary) {
        // Insurance adds a cost but no mileage. The last due date is looked up for the car as a
        // whole, not limited to the period.
        HashMap<String, Object> insMap = this.mInsServices.buildInsuranceStatistics(this.mCarId, getDateBoundariesByPeriod(this.mCurrentPeriod));

        summary.setInsuranceMoneySpent((Float)insMap.get("TotalCost"));
        summary.setInsuranceLastDueDate(this.mInsServices.getInsuranceLastDueDate(this.mCarId));
    }

    /**
     * Each first record is fetched over the car's whole history. The checks run in order:
     * refueling, oil change, maintenance, expense. If the first record found with a mileage equal
     * to the summary minimum exists, the minimum is replaced by the car's registered mileage. At
     * most one branch runs, and every branch sets the same value.
     */
    private void setInitialMileage(Summary summary) {
        // If the minimum mileage comes from the first record of any kind,
        // it is replaced by the mileage registered for the car itself
        Refueling firstRef = this.mRefServices.getFirstRefueling(this.mCarId);
        OilChange firstOil = this.mOilServices.getFirstCarOilChange(this.mCarId);
        Maintenance firstMtn = this.mMtnServices.getFirstCarMaintenance(this.mCarId);
        Expense firstExp = this.mExpServices.getFirstCarExpense(this.mCarId);

        // Compares the mileage of each first record with the minimum mileage
        if (firstRef != null && firstRef.getMileage() == summary.getMinMileage()) {
            // For example, if the first refueling is at 12000 and the summary minimum is 12000,
            // the minimum becomes the car's own mileage, such as 10000. getCarById must return a
            // car here.
            summary.setMinMileage(this.mCarServices.getCarById(this.mCarId).getMileage());
        } else if (firstOil != null && firstOil.getMileage() == summary.getMinMileage()) {
            summary.setMinMileage(this.mCarServices.getCarById(this.mCarId).getMileage());
        } else if (firstMtn != null && firstMtn.getMileage() == summary.getMinMileage()) {
            summary.setMinMileage(this.mCarServices.getCarById(this.mCarId).getMileage());
        } else if (firstExp != null && firstExp.getMileage() == summary.getMinMileage()) {
            summary.setMinMileage(this.mCarServices.getCarById(this.mCarId).getMileage());
        }
    }
}
