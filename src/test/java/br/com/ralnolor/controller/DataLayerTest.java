/*
 * Runs the controllers against the app's provider under AppTestRunner. Each test stores cars and
 * records through TestData, reads totals, averages, counts or backups back through the
 * controllers, and compares them with numbers worked out by hand. Record dates come from
 * thisMonth, or from a fixed offset before it, so they fall inside the current month or clearly
 * outside it. A Date pair of two nulls asks for statistics over all of a car's records.
 */
package br.com.ralnolor.controller;

import static br.com.ralnolor.TestData.DAY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import org.robolectric.RuntimeEnvironment;

import br.com.ralnolor.AppTestRunner;
import br.com.ralnolor.TestData;
import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.core.Summary;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DataLayerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Noon on the first day of the current month, inside every period that holds this month. */
    private static Date thisMonth(int plusDays) {
        // Day and hour are set, while minutes and seconds keep the current time. plusDays moves in
        // whole 24-hour steps, so small offsets stay within the month and thisMonth(300) serves as
        // a due date months later.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        return new Date(cal.getTimeInMillis() + plusDays * DAY);
    }

    @Test
    public void consumptionCountsPartialRefuelingsUpToTheLastFullOne() {
        long car = TestData.car(context, "ABC", 900);
        TestData.refueling(context, car, thisMonth(0), 1000, 100f, 2f, true, 0, "A");
        TestData.refueling(context, car, thisMonth(1), 1200, 40f, 2f, false, 0, "A");
        // Between the full fills at 1000 and 1500 lie a partial fill of 40 and this full fill of
        // 60, both at price 2.
        long last = TestData.refueling(context, car, thisMonth(2), 1500, 60f, 2f, true, 0, "B");
        RefuelingController controller = new RefuelingController(context);

        Refueling refueling = controller.getRefuelingById(last, car);
        assertEquals(30f, refueling.getVolume(), 0.001f);
        // 500 distance units on 20 + 30 volume units
        assertEquals(10f, controller.getRefuelingCurrentMPG(refueling), 0.001f);
        // The first refueling has no earlier full fill to measure from, so it has no consumption.
        assertNull(controller.getRefuelingCurrentMPG(controller.getFirstRefueling(car)));

        // Both dates null leaves the period open; index 0 is the bucket for fuel type 0, which
        // every fill here uses.
        HashMap<String, Object> gasoline = controller.buildRefuelingStatisticsByPeriod(car, new Date[]{null, null}).get(0);
        assertEquals(10f, (Float) gasoline.get("AvgConsumption"), 0.001f);
        // Cost per distance: the 40 and 60 spent after the first full fill, 100 in all, over the
        // 500 driven gives 0.2.
        assertEquals(100f / 500, (Float) gasoline.get("AvgCpd"), 0.001f);
        // Station A was used twice but is listed once.
        assertArrayEquals(new String[]{"A", "B"}, controller.getAvailableGasStations(car));

        // Full to full: the 80 that filled the tank again pays for those 500
        TestData.refueling(context, car, thisMonth(3), 2000, 80f, 2f, true, 0, "B");
        HashMap<String, Object> more = controller.buildRefuelingStatisticsByPeriod(car, new Date[]{null, null}).get(0);
        // Two full-to-full windows, 0.2 and 80 over 500 (0.16), average to 0.18.
        assertEquals((100f / 500 + 80f / 500) / 2, (Float) more.get("AvgCpd"), 0.001f);
    }

    @Test
    public void fuelStatisticsDropAnOutlyingConsumption() {
        long car = TestData.car(context, "ABC", 0);
        int mileage = 1000;
        // Mileages run 1200, 1400 and so on up to 2400, then 3200; every fill is full, costs 40 at
        // price 2 and is of fuel type 1.
        for (int i = 0; i < 8; i++) {
            // 20 volume units each time; 200 distance units give 10, the last jump of 800 gives 40
            mileage += (i == 7 ? 800 : 200);
            TestData.refueling(context, car, thisMonth(i), mileage, 40f, 2f, true, 1, null);
        }

        SparseArray<HashMap<String, Object>> stats =
                new RefuelingController(context).buildRefuelingStatisticsByPeriod(car, new Date[]{null, null});

        HashMap<String, Object> ethanol = stats.get(1);
        // The seven consumptions are six of 10 and one of 40, giving a mean of about 14.3 and a
        // sample deviation of about 11.3. The 40 lies about 25.7 from the mean, beyond twice the
        // deviation (about 22.7), while each 10 lies 4.3 away. Only with the 40 dropped are the
        // maximum and the average both 10.
        assertEquals(10f, (Float) ethanol.get("MaxConsumption"), 0.001f);
        assertEquals(10f, (Float) ethanol.get("AvgConsumption"), 0.001f);
        assertEquals(2f, (Float) ethanol.get("AvgPrice"), 0.001f);
        // The total volume keeps all eight fills of 20, including the outlier and the first fill.
        assertEquals(160f, (Float) stats.get(Summary.FUEL_GLOBAL_TYPE_INDEX).get("TotalVolume"), 0.001f);
    }

    @Test
    public void summaryTotalsFollowThePeriod() {
        long car = TestData.car(context, "ABC", 500);
        // Going 400 days back keeps these records out of the current-month period, while the
        // all-records period still holds them.
        Date lastYear = new Date(thisMonth(0).getTime() - 400 * DAY);
        TestData.refueling(context, car, lastYear, 800, 50f, 2f, true, 0, null);
        TestData.refueling(context, car, thisMonth(0), 1000, 40f, 2f, true, 0, null);
        TestData.oilChange(context, car, thisMonth(1), 1100, 30f);
        TestData.maintenance(context, car, lastYear, 900, 200f);
        TestData.expense(context, car, thisMonth(2), 1200, 15f);
        TestData.insurance(context, car, thisMonth(0), thisMonth(300), 600f);
        SummaryController controller = new SummaryController(context);

        Summary all = controller.buildCarSummary(car, 0);
        assertEquals(90f, all.getFuelMoneySpent(), 0.001f);
        // All six records count: 50 + 40 fuel, 30 oil, 200 maintenance, 15 expense and 600
        // insurance.
        assertEquals(935f, all.getCarMoneySpent(true), 0.001f);
        // Without the last refueling nor the insurance
        assertEquals(295f, all.getCarRelaxedMoneySpent(false), 0.001f);
        // The first record's mileage gives way to the car's own
        assertEquals(500, all.getMinMileage());
        // The expense's 1200 is the highest mileage of any record kind, so the maximum spans all
        // kinds.
        assertEquals(1200, all.getMaxMileage());

        // Period 1 takes in the records dated this month and leaves out last year's refueling and
        // maintenance.
        Summary month = controller.buildCarSummary(car, 1);
        assertEquals(40f, month.getFuelMoneySpent(), 0.001f);
        assertEquals(30f, month.getOilMoneySpent(), 0.001f);
        assertEquals(0f, month.getMaintenanceMoneySpent(), 0.001f);
        assertEquals(15f, month.getExpenseMoneySpent(), 0.001f);

        // The two days around lastYear hold only that refueling and the maintenance.
        Summary custom = controller.buildCarSummary(car, new Date(lastYear.getTime() - DAY), new Date(lastYear.getTime() + DAY));
        assertEquals(50f, custom.getFuelMoneySpent(), 0.001f);
        assertEquals(200f, custom.getMaintenanceMoneySpent(), 0.001f);
        assertEquals(0f, custom.getExpenseMoneySpent(), 0.001f);
        // Without the period's own last refueling, not a later one
        assertEquals(200f, custom.getCarRelaxedMoneySpent(false), 0.001f);

        // A period with no end reaches to the last record
        Summary since = controller.buildCarSummary(car, new Date(lastYear.getTime() - DAY), null);
        assertEquals(90f, since.getFuelMoneySpent(), 0.001f);
        assertEquals(30f, since.getOilMoneySpent(), 0.001f);
        assertEquals(200f, since.getMaintenanceMoneySpent(), 0.001f);
        assertEquals(15f, since.getExpenseMoneySpent(), 0.001f);
        assertEquals(600f, since.getInsuranceMoneySpent(), 0.001f);

        assertNull(controller.getDateBoundariesByPeriod(8));
    }

    @Test
    public void averagesAreTheMeansOfTheirValues() {
        long car = TestData.car(context, "ABC", 0);
        // The mean of 10, 20 and 60 is 30, while the middle value is 20, so the oil and insurance
        // checks below tell a mean from a median.
        float[] costs = {10f, 20f, 60f};
        for (int i = 0; i < costs.length; i++) {
            TestData.oilChange(context, car, thisMonth(i), 100 * (i + 1), costs[i]);
            TestData.insurance(context, car, thisMonth(i), thisMonth(300), costs[i] * 10);
        }
        int[] mileages = {1000, 1100, 1220, 1360};
        // Each fill has its own fuel type, 0 to 3, so the global bucket pools one consumption per
        // type from gaps of 100, 120 and 140. Their mean of 12 lies within twice their deviation
        // of 2 from all three values.
        for (int i = 0; i < mileages.length; i++) {
            // 10 volume units each; the distance to the next fill counts for this one's fuel
            TestData.refueling(context, car, thisMonth(i), mileages[i], 20f, 2f, true, i, null);
        }
        HashMap<String, Object> global = new RefuelingController(context)
                .buildRefuelingStatisticsByPeriod(car, new Date[]{null, null}).get(Summary.FUEL_GLOBAL_TYPE_INDEX);
        // Of the fuels' 10, 12 and 14
        assertEquals(12f, (Float) global.get("AvgConsumption"), 0.001f);

        assertEquals(30f, new SummaryController(context).buildCarSummary(car, 0).getOilAvgCost(), 0.001f);
        // Insurance costs are ten times the oil costs, 100, 200 and 600, whose mean is 300.
        assertEquals(300f, (Float) new InsuranceController(context).buildInsuranceStatistics(car, new Date[]{null, null})
                .get("AverageCost"), 0.001f);
    }

    @Test
    public void deletingACarRemovesItsRecordsOnly() {
        long car = TestData.car(context, "ABC", 0);
        long other = TestData.car(context, "XYZ", 0);
        for (long id : new long[]{car, other}) {
            TestData.refueling(context, id, thisMonth(0), 100, 10f, 2f, true, 0, null);
            TestData.oilChange(context, id, thisMonth(0), 100, 30f);
            TestData.maintenance(context, id, thisMonth(0), 100, 20f);
            TestData.expense(context, id, thisMonth(0), 100, 5f);
            TestData.insurance(context, id, thisMonth(0), thisMonth(300), 600f);
        }

        new CarController(context).deleteCar(car);

        assertNull(new CarController(context).getCarById(car));
        assertEquals(0, new RefuelingController(context).getRefuelingCount(car));
        assertEquals(0, new OilChangeController(context).getOilChangeCount(car));
        assertEquals(0, new MaintenanceController(context).getMaintenanceCount(car));
        assertEquals(0, new ExpenseController(context).getExpenseCount(car));
        assertEquals(0, new InsuranceController(context).getInsuranceCount(car));
        // No reminder is stored directly, yet the other car is expected to keep exactly one.
        // Storing one of these records therefore creates a reminder, and deleting the car removes
        // that reminder too.
        assertEquals(0, new ReminderController(context).getAllReminders(car).size());
        assertEquals(1, new RefuelingController(context).getRefuelingCount(other));
        assertEquals(1, new ReminderController(context).getAllReminders(other).size());
    }

    @Test
    public void aLocalBackupBringsBackDataDeletedAfterIt() {
        long car = TestData.car(context, "ABC", 0);
        TestData.refueling(context, car, thisMonth(0), 100, 10f, 2f, true, 0, null);
        BackupController backups = new BackupController(context);

        // createBackup returns the backup's name, which getAllBackups then lists and restoreBackup
        // takes.
        String name = backups.createBackup();
        assertNotNull(name);
        assertTrue(Arrays.asList(backups.getAllBackups()).contains(name));
        new CarController(context).deleteCar(car);

        assertTrue(backups.restoreBackup(name));
        // The car comes back under its old id, together with its refueling.
        assertEquals("ABC", new CarController(context).getCarById(car).getTag());
        assertEquals(1, new RefuelingController(context).getRefuelingCount(car));
        // Restoring a name that no backup has returns false.
        assertTrue(!backups.restoreBackup("missing.db"));
    }
}
