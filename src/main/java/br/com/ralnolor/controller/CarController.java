/*
 * Reads and writes car rows through the app's content provider and turns cursor rows into Car
 * objects with fillCar. List queries use CarModel.CONTENT_URI, and single-car operations append
 * the id to it. Deleting a car first removes its refuelings, oil changes, maintenances, reminders,
 * insurances and expenses through each model's per-car URI. getCurrentMileage asks the other
 * record controllers for the car's latest entries and keeps the highest mileage.
 */
package br.com.ralnolor.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import br.com.ralnolor.core.Car;
import br.com.ralnolor.core.Expense;
import br.com.ralnolor.core.Maintenance;
import br.com.ralnolor.core.OilChange;
import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.provider.model.CarModel;
import br.com.ralnolor.provider.model.ExpenseModel;
import br.com.ralnolor.provider.model.InsuranceModel;
import br.com.ralnolor.provider.model.MaintenanceModel;
import br.com.ralnolor.provider.model.OilChangeModel;
import br.com.ralnolor.provider.model.RefuelingModel;
import br.com.ralnolor.provider.model.ReminderModel;

import java.util.ArrayList;
import java.util.List;

public class CarController {

    private Context mContext = null;

    public CarController(Context context) {
        mContext = context;
    }

    /**
     * Runs the query on the calling thread and hands the cursor to the caller, who must close it.
     * ContentResolver.query can return null, so callers check for it.
     */
    @Deprecated
    public Cursor getVehicleList() {
        return mContext.getContentResolver().query(CarModel.CONTENT_URI, CarModel.DEFAULT_PROJECTION, null, null, null);
    }

    /**
     * Same query as getVehicleList, but wrapped in a CursorLoader, which runs it in the background
     * and manages the cursor when used with a LoaderManager.
     */
    public CursorLoader getVehicleListLoader() {
        return new CursorLoader(mContext, CarModel.CONTENT_URI, CarModel.DEFAULT_PROJECTION, null, null, null);
    }

    /**
     * Returns an empty list when the cursor is null or has no rows. The finally block closes the
     * cursor even if fillCar throws part way through.
     */
    public List<Car> getAllCars() {

        List<Car> list = new ArrayList<Car>();
        Cursor c = getVehicleList();

        try {

            if (c != null) {

                if (c.moveToFirst()) {
                    do {
                        Car car = fillCar(c);
                        list.add(car);

                    } while (c.moveToNext());
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    public Car getCarById(long id) {

        // Appends the id as a path segment, so id 7 turns CONTENT_URI into CONTENT_URI/7 and the
        // provider returns only that row.
        Uri idUri = Uri.withAppendedPath(CarModel.CONTENT_URI, String.valueOf(id));

        Cursor c = mContext.getContentResolver().query(idUri, CarModel.DEFAULT_PROJECTION, null, null, null);

        try {
            // If no row matches, the method falls through to return null after the cursor is
            // closed.
            if (c.moveToFirst()) {
                return fillCar(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    public Uri insertCar(Car car) {

        ContentValues values = new ContentValues();

        // The id is only written when it is positive, so a car taken from a backup keeps its id.
        // An id of 0 or less leaves _id out of the values.
        if (car.getId() > 0) {
            values.put("_id", car.getId());
        }

        values.put("tag", car.getTag());
        values.put("brand", car.getBrand());
        values.put("model", car.getModel());
        values.put("mileage", car.getMileage());
        values.put("tank_volume", car.getTankVolume());

        return mContext.getContentResolver().insert(CarModel.CONTENT_URI, values);
    }

    public void updateCar(Car car) {

        // The id goes in the URI, not in the values, so an update never changes _id itself.
        Uri updateUri = Uri.withAppendedPath(CarModel.CONTENT_URI, String.valueOf(car.getId()));

        ContentValues values = new ContentValues();
        values.put("tag", car.getTag());
        values.put("brand", car.getBrand());
        values.put("model", car.getModel());
        values.put("mileage", car.getMileage());
        values.put("tank_volume", car.getTankVolume());

        mContext.getContentResolver().update(updateUri, values, null, null);
    }

    public void deleteCar(long id) {

        Uri deleteCarUri = Uri.withAppendedPath(CarModel.CONTENT_URI, String.valueOf(id));
        Uri deleteRefuelingsUri = RefuelingModel.getContentUri(id);
        Uri deleteOilChangesUri = OilChangeModel.getContentUri(id);
        Uri deleteMaintenancesUri = MaintenanceModel.getContentUri(id);
        Uri deleteRemindersUri = ReminderModel.getContentUri(id);
        Uri deleteInsurancesUri = InsuranceModel.getContentUri(id);
        Uri deleteExpensesUri = ExpenseModel.getContentUri(id);

        // Child records are deleted before the car row, so if a later delete fails, no child rows
        // remain that point at a removed car.
        mContext.getContentResolver().delete(deleteRefuelingsUri, null, null);
        mContext.getContentResolver().delete(deleteOilChangesUri, null, null);
        mContext.getContentResolver().delete(deleteMaintenancesUri, null, null);
        mContext.getContentResolver().delete(deleteRemindersUri, null, null);
        mContext.getContentResolver().delete(deleteInsurancesUri, null, null);
        mContext.getContentResolver().delete(deleteExpensesUri, null, null);
        mContext.getContentResolver().delete(deleteCarUri, null, null);
    }

    public void deleteAllCars() {

        Cursor c = getVehicleList();

        try {
            if (c != null) {

                if (c.moveToFirst()) {
                    do {

                        // Each car goes through deleteCar, so its child records are removed along
                        // with it.
                        long id = c.getLong(c.getColumnIndex("_id"));
                        deleteCar(id);

                    } while (c.moveToNext());
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the highest mileage among the car's latest refueling, oil change, maintenance and
     * expense; the car's own mileage column is not consulted. For example, refueling 12000, oil
     * change 11500, no maintenance and expense 12300 gives 12300. When none of the four records
     * exists, the result stays Integer.MIN_VALUE, which callers must treat as "no mileage known".
     */
    public int getCurrentMileage(long id) {

        RefuelingController refController = new RefuelingController(mContext);
        OilChangeController oilController = new OilChangeController(mContext);
        MaintenanceController mtnController = new MaintenanceController(mContext);
        ExpenseController expController = new ExpenseController(mContext);

        Refueling lastRefueling = refController.getLastRefueling(id);
        OilChange lastOilChange = oilController.getLastCarOilChange(id);
        Maintenance lastMaintenance = mtnController.getLastCarMaintenance(id);
        Expense lastExpense = expController.getLastCarExpense(id);

        int maxMileage = Integer.MIN_VALUE;

        if (lastRefueling != null && (lastRefueling.getMileage() > maxMileage)) {
            maxMileage = lastRefueling.getMileage();
        }

        if (lastOilChange != null && (lastOilChange.getMileage() > maxMileage)) {
            maxMileage = lastOilChange.getMileage();
        }

        if (lastMaintenance != null && (lastMaintenance.getMileage() > maxMileage)) {
            maxMileage = lastMaintenance.getMileage();
        }

        if (lastExpense != null && (lastExpense.getMileage() > maxMileage)) {
            maxMileage = lastExpense.getMileage();
        }

        return maxMileage;
    }

    /**
     * Columns are looked up by name, so the cursor must be on a row whose projection includes all
     * six columns. All six are read with the getters shown, and _id is read with getInt.
     */
    private static Car fillCar(Cursor c) {

        int id = c.getInt(c.getColumnIndex("_id"));
        String tag = c.getString(c.getColumnIndex("tag"));
        String brand = c.getString(c.getColumnIndex("brand"));
        String model = c.getString(c.getColumnIndex("model"));
        int mileage = c.getInt(c.getColumnIndex("mileage"));
        float tankVolume = c.getFloat(c.getColumnIndex("tank_volume"));

        return new Car(id, tag, brand, model, mileage, tankVolume);
    }
}
