/*
 * Holds one maintenance service of one car as a serializable bean with plain getters and setters.
 * The empty constructor leaves the numbers 0 and the date and texts null, and no value is
 * validated.
 */
package br.com.ralnolor.core;

import java.io.Serializable;
import java.util.Date;

/**
 * One maintenance service; typeId is the index in the maintenance type array.
 */
public class Maintenance implements Serializable {

    /**
     * Fixed at 1, so serialized services are read back only while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private long carId;
    private Date date;
    /**
     * Not checked against the length of the type array; a value past its end is stored as given.
     */
    private long typeId;
    private float cost;
    /**
     * The car's odometer reading at the service, as an int.
     */
    private int mileage;
    private String maintenanceDetail;
    private String maintenanceLocation;

    public Maintenance() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCarId() {
        return carId;
    }

    public void setCarId(long carId) {
        this.carId = carId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getTypeId() {
        return typeId;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public float getCost() {
        return cost;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public int getMileage() {
        return mileage;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public String getMaintenanceDetail() {
        return maintenanceDetail;
    }

    public void setMaintenanceDetail(String maintenanceDetail) {
        this.maintenanceDetail = maintenanceDetail;
    }

    public String getMaintenanceLocation() {
        return maintenanceLocation;
    }

    public void setMaintenanceLocation(String maintenanceLocation) {
        this.maintenanceLocation = maintenanceLocation;
    }
}
