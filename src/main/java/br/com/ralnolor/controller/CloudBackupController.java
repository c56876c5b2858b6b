/*
 * Links local car data to the cloud backup service. Each public method builds a BackupService for
 * the "/backupservice" path through RalnolorCloudServiceFactory and makes its service calls
 * through it. createAccount keeps one UUID per install in the default shared preferences.
 * createBackup gathers every car and its records into a single CloudBackup and sends it.
 * restoreBackup fetches a backup and replaces all local data with it inside a database
 * transaction.
 */
package br.com.ralnolor.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import br.com.ralnolor.client.RalnolorCloudServiceFactory;
import br.com.ralnolor.core.Car;
import br.com.ralnolor.core.CloudAccount;
import br.com.ralnolor.core.CloudBackup;
import br.com.ralnolor.core.Expense;
import br.com.ralnolor.core.Insurance;
import br.com.ralnolor.core.Maintenance;
import br.com.ralnolor.core.OilChange;
import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.core.Reminder;
import br.com.ralnolor.provider.RalnolorProvider;
import br.com.ralnolor.remote.service.BackupService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CloudBackupController {

    private Context mContext = null;

    public CloudBackupController(Context context) {
        mContext = context;
    }

    /**
     * Returns whatever version number the service reports; nothing is stored locally.
     */
    public int getCloudBackupVersion() {

        RalnolorCloudServiceFactory serviceFactory = new RalnolorCloudServiceFactory(mContext);
        BackupService service = serviceFactory.createService(BackupService.class, "/backupservice");

        return service.getCloudBackupVersion();
    }

    public CloudAccount createAccount() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The UUID is created once and then reused, so repeated calls send the same identifier. If
        // the preference is not set yet, a new random one is made.
        String uuid = preferences.getString("globalUUID", "");

        if (TextUtils.isEmpty(uuid)) {

            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("globalUUID", uuid);
            // commit writes to storage before returning, so the UUID is saved before the service
            // call. If that call fails, the next attempt reuses the same UUID.
            editor.commit();
        }

        RalnolorCloudServiceFactory serviceFactory = new RalnolorCloudServiceFactory(mContext);
        BackupService service = serviceFactory.createService(BackupService.class, "/backupservice");

        return service.createCloudAccount(uuid);
    }

    /**
     * Passes the code to the service and returns its result unchanged.
     */
    public CloudAccount getCloudAccount(String code) {

        RalnolorCloudServiceFactory serviceFactory = new RalnolorCloudServiceFactory(mContext);
        BackupService service = serviceFactory.createService(BackupService.class, "/backupservice");

        return service.getCloudAccountByCode(code);
    }

    /**
     * A null account returns false without contacting the service. Otherwise the result is
     * whatever the service's createBackup returns.
     */
    public boolean createBackup(CloudAccount account) {

        if (account != null) {

            CarController carController = new CarController(mContext);
            RefuelingController refuelingController = new RefuelingController(mContext);
            OilChangeController oilController = new OilChangeController(mContext);
            MaintenanceController maintenanceController = new MaintenanceController(mContext);
            InsuranceController insuranceController = new InsuranceController(mContext);
            ReminderController reminderController = new ReminderController(mContext);
            ExpenseController expenseController = new ExpenseController(mContext);
            CloudBackup backup = new CloudBackup();
            backup.setAccount(account);

            List<Car> carList = carController.getAllCars();

            List<Refueling> refuelingList = new ArrayList<Refueling>();
            List<OilChange> oilList = new ArrayList<OilChange>();
            List<Maintenance> maintenanceList = new ArrayList<Maintenance>();
            List<Insurance> insuranceList = new ArrayList<Insurance>();
            List<Reminder> reminderList = new ArrayList<Reminder>();
            List<Expense> expenseList = new ArrayList<Expense>();

            // Child records are fetched per local car id, so the lists come out grouped by car in
            // the order getAllCars returned the cars.
            for (Car car : carList) {

                long carId = car.getId();

                refuelingList.addAll(refuelingController.getAllRefuelings(carId));
                oilList.addAll(oilController.getAllOilChanges(carId));
                maintenanceList.addAll(maintenanceController.getAllMaintenances(carId));
                insuranceList.addAll(insuranceController.getAllInsurances(carId));
                reminderList.addAll(reminderController.getAllReminders(carId));
                expenseList.addAll(expenseController.getAllExpenses(carId));
            }

            backup.setVehicles(carList);
            backup.setRefuelings(refuelingList);
            backup.setOilChanges(oilList);
            backup.setMaintenances(maintenanceList);
            backup.setInsurances(insuranceList);
            backup.setReminders(reminderList);
            backup.setExpenses(expenseList);

            RalnolorCloudServiceFactory serviceFactory = new RalnolorCloudServiceFactory(mContext);
            BackupService service = serviceFactory.createService(BackupService.class, "/backupservice");

            return service.createBackup(backup);
        }

        return false;
    }

    /**
     * Returns true only when a backup was fetched and every insert completed. A null account, a
     * null backup or any exception returns false, and an exception is also logged.
     */
    public boolean restoreBackup(CloudAccount account) {

        SQLiteDatabase db = null;
        try {

            if (account != null) {

                RalnolorCloudServiceFactory serviceFactory = new RalnolorCloudServiceFactory(mContext);
                BackupService service = serviceFactory.createService(BackupService.class, "/backupservice");
                CloudBackup backup = service.getBackup(account);

                // A null backup returns before anything is deleted, so local data stays untouched.
                if (backup != null) {

                    CarController carController = new CarController(mContext);
                    RefuelingController refuelingController = new RefuelingController(mContext);
                    OilChangeController oilController = new OilChangeController(mContext);
                    MaintenanceController maintenanceController = new MaintenanceController(mContext);
                    InsuranceController insuranceController = new InsuranceController(mContext);
                    ReminderController reminderController = new ReminderController(mContext);
                    ExpenseController expenseController = new ExpenseController(mContext);

                    // Wipes every car and its child records first, so the restore replaces local
                    // data instead of merging with it. All of it is one transaction: when an insert
                    // fails, the local data stays as it was.
                    db = RalnolorProvider.getWritableDatabase();
                    db.beginTransaction();
                    carController.deleteAllCars();

                    // Cars are inserted before the child records, and insertCar keeps each backup
                    // id. Any list that is null is skipped.
                    if (backup.getVehicles() != null) {
                        for (Car car : backup.getVehicles()) {
                            carController.insertCar(car);
                        }
                    }

                    if (backup.getRefuelings() != null) {
                        for (Refueling ref : backup.getRefuelings()) {
                            refuelingController.insertRefueling(ref);
                        }
                    }

                    if (backup.getOilChanges() != null) {
                        for (OilChange oil : backup.getOilChanges()) {
                            oilController.insertOilChange(oil, false);
                        }
                    }

                    if (backup.getMaintenances() != null) {
                        for (Maintenance mtn : backup.getMaintenances()) {
                            maintenanceController.insertMaintenance(mtn);
                        }
                    }

                    if (backup.getInsurances() != null) {
                        for (Insurance ins : backup.getInsurances()) {
                            insuranceController.insertInsurance(ins);
                        }
                    }

                    if (backup.getReminders() != null) {
                        for (Reminder rem : backup.getReminders()) {
                            reminderController.insertReminder(rem);
                        }
                    }

                    if (backup.getExpenses() != null) {
                        for (Expense exp : backup.getExpenses()) {
                            expenseController.insertExpense(exp);
                        }
                    }

                    // Marking the transaction successful just before returning is what lets
                    // endTransaction in the finally block commit it. If an exception skips this
                    // line, the transaction is rolled back.
                    db.setTransactionSuccessful();
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("Ralnolor_CloudBackupController", "Could not restore the cloud backup: " + e.getMessage());
        } finally {
            // Checking inTransaction means endTransaction is only called when a transaction is
            // actually open. For example, it is skipped when the service call threw before
            // beginTransaction ran.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        return false;
    }
}
