/*
 * Carries one whole backup as a single serializable object: the account and one list for each kind
 * of record. Each part is set and read whole through its getter and setter. The setters keep the
 * caller's list itself, so a caller that changes a list after setting it also changes the backup.
 * A list that is never set stays null.
 */
package br.com.ralnolor.core;

import java.io.Serializable;
import java.util.List;

/**
 * Every vehicle and record of one account, as sent to and read from the cloud backup service.
 */
public class CloudBackup implements Serializable {

    /**
     * Fixed at 1, so serialization matches the same field layout on both sides. This only holds
     * while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until set; nothing ties the lists below to this account.
     */
    private CloudAccount account;
    /**
     * Nothing here checks that the records' carId values match these vehicles. The lists keep
     * whatever order the caller gave.
     */
    private List<Car> vehicles;
    private List<Refueling> refuelings;
    private List<OilChange> oilChanges;
    private List<Maintenance> maintenances;
    private List<Insurance> insurances;
    private List<Reminder> reminders;
    private List<Expense> expenses;

    public CloudBackup() {
    }

    public CloudAccount getAccount() {
        return account;
    }

    public void setAccount(CloudAccount account) {
        this.account = account;
    }

    public List<Car> getVehicles() {
        return vehicles;
    }

    public void setVehicles(List<Car> vehicles) {
        this.vehicles = vehicles;
    }

    public List<Refueling> getRefuelings() {
        return refuelings;
    }

    public void setRefuelings(List<Refueling> refuelings) {
        this.refuelings = refuelings;
    }

    public List<OilChange> getOilChanges() {
        return oilChanges;
    }

    public void setOilChanges(List<OilChange> oilChanges) {
        this.oilChanges = oilChanges;
    }

    public List<Maintenance> getMaintenances() {
        return maintenances;
    }

    public void setMaintenances(List<Maintenance> maintenances) {
        this.maintenances = maintenances;
    }

    public List<Insurance> getInsurances() {
        return insurances;
    }

    public void setInsurances(List<Insurance> insurances) {
        this.insurances = insurances;
    }

    public List<Reminder> getReminders() {
        return reminders;
    }

    public void setReminders(List<Reminder> reminders) {
        this.reminders = reminders;
    }

    public List<Expense> getExpenses() {
        return expenses;
    }

    public void setExpenses(List<Expense> expenses) {
        this.expenses = expenses;
    }
}
