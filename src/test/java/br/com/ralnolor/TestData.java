/*
 * Each helper fills one core object with the given values plus fixed defaults, inserts it through
 * the matching controller, and returns the row id parsed from the content URI that the insert
 * returns. Record helpers take the car id that car() returned, so a car must be stored first.
 */
package br.com.ralnolor;

import android.content.ContentUris;
import android.content.Context;

import br.com.ralnolor.controller.CarController;
import br.com.ralnolor.controller.ExpenseController;
import br.com.ralnolor.controller.InsuranceController;
import br.com.ralnolor.controller.MaintenanceController;
import br.com.ralnolor.controller.OilChangeController;
import br.com.ralnolor.controller.RefuelingController;
import br.com.ralnolor.core.Car;
import br.com.ralnolor.core.Expense;
import br.com.ralnolor.core.Insurance;
import br.com.ralnolor.core.Maintenance;
import br.com.ralnolor.core.OilChange;
import br.com.ralnolor.core.Refueling;

import java.util.Date;

/**
 * Stores vehicles and records through the app's controllers, for the tests to start from.
 */
public final class TestData {

    /**
     * A fixed 24 hours in milliseconds; adding it ignores daylight-saving changes, so a step
     * across one lands an hour off the same clock time.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    public static long car(Context context, String tag, int mileage) {
        // The mileage argument is stored on the car itself, and DataLayerTest expects a summary's
        // minimum mileage to come from it rather than from the earliest record.
        return ContentUris.parseId(new CarController(context).insertCar(new Car(0, tag, "Fiat", "Uno", mileage, 50f)));
    }

    /**
     * Only cost and price per unit are given, and the volume read back is cost over price, so 60
     * at 2 gives 30, as DataLayerTest checks. The fuel type is the index under which refueling
     * statistics group this fill, and the station may be null.
     */
    public static long refueling(Context context, long carId, Date date, int mileage, float cost, float price,
                                 boolean full, int fuelType, String station) {
        Refueling r = new Refueling();
        r.setCarId(carId);
        r.setDate(date);
        r.setMileage(mileage);
        r.setCost(cost);
        r.setPrice(price);
        r.setFull(full);
        r.setFuelType(fuelType);
        r.setGasStation(station);
        return ContentUris.parseId(new RefuelingController(context).insertRefueling(r));
    }

    public static long oilChange(Context context, long carId, Date date, int mileage, float cost) {
        OilChange o = new OilChange();
        o.setCarId(carId);
        o.setDate(date);
        o.setMileage(mileage);
        o.setCost(cost);
        o.setVolume(4f);
        // The next change is always set 5000 past this change's mileage.
        o.setNextChange(mileage + 5000);
        return ContentUris.parseId(new OilChangeController(context).insertOilChange(o, true));
    }

    public static long maintenance(Context context, long carId, Date date, int mileage, float cost) {
        Maintenance m = new Maintenance();
        m.setCarId(carId);
        m.setDate(date);
        m.setMileage(mileage);
        m.setCost(cost);
        m.setTypeId(2);
        m.setMaintenanceDetail("Brake pads");
        return ContentUris.parseId(new MaintenanceController(context).insertMaintenance(m));
    }

    public static long expense(Context context, long carId, Date date, int mileage, float cost) {
        Expense e = new Expense();
        e.setCarId(carId);
        e.setDate(date);
        e.setMileage(mileage);
        e.setCost(cost);
        e.setTypeId(1);
        return ContentUris.parseId(new ExpenseController(context).insertExpense(e));
    }

    public static long insurance(Context context, long carId, Date date, Date dueDate, float cost) {
        Insurance i = new Insurance();
        i.setCarId(carId);
        i.setDate(date);
        i.setDueDate(dueDate);
        i.setCost(cost);
        i.setCompanyName("Acme");
        i.setInsuranceId("P-1");
        return ContentUris.parseId(new InsuranceController(context).insertInsurance(i));
    }
}
