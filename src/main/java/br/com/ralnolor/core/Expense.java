/*
 * Holds one expense of one car as a serializable bean. The empty constructor leaves the numbers at
 * 0 and the date and texts null. Every field is set and read through plain accessors with no
 * checks.
 */
package br.com.ralnolor.core;

import java.io.Serializable;
import java.util.Date;

/**
 * One expense; typeId 0 is the free-text type held in typeOther, the others index the expense type array.
 */
public class Expense implements Serializable {

    /**
     * Fixed at 1, so serialized expenses are read back only while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * Links the expense to a car by id value only.
     */
    private long carId;
    private Date date;
    private long typeId;
    /**
     * Stored as given for any typeId. Nothing clears it when typeId is not 0.
     */
    private String typeOther;
    /**
     * A float, so an amount such as 0.1 is held only approximately.
     */
    private float cost;
    private int mileage;
    private String detail;
    private String location;

    public Expense() {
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

    public String getTypeOther() {
        return typeOther;
    }

    public void setTypeOther(String typeOther) {
        this.typeOther = typeOther;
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

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
