/*
 * Holds one oil change of one car as a serializable bean. It has plain accessors and no checks,
 * and the empty constructor leaves numbers 0 and the date and location null.
 */
package br.com.ralnolor.core;

import java.io.Serializable;
import java.util.Date;

/**
 * One oil change; nextChange is the mileage at which the next one is due.
 */
public class OilChange implements Serializable {

    /**
     * Fixed at 1; serialized oil changes are read back only while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private long carId;
    private Date date;
    private float cost;
    /**
     * Stored directly, unlike a refueling, whose volume is derived.
     */
    private float volume;
    private int mileage;
    /**
     * For example, mileage 50000 and nextChange 55000 put the next change 5000 further on. Nothing
     * checks that it exceeds mileage.
     */
    private int nextChange;
    private String changeLocation;

    public OilChange() {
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

    public float getCost() {
        return cost;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public int getMileage() {
        return mileage;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public int getNextChange() {
        return nextChange;
    }

    public void setNextChange(int nextChange) {
        this.nextChange = nextChange;
    }

    public String getChangeLocation() {
        return changeLocation;
    }

    public void setChangeLocation(String changeLocation) {
        this.changeLocation = changeLocation;
    }
}
