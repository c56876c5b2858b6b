/*
 * Holds one refueling of one car as a serializable bean with plain accessors and no checks. Volume
 * is the only value that is computed: it comes from cost and price on each call.
 */
package br.com.ralnolor.core;

import java.io.Serializable;
import java.util.Date;

/**
 * One refueling of a car; the volume is not stored but derived from cost and price.
 */
public class Refueling implements Serializable {

    /**
     * Fixed at 1, so serialized refuelings are read back only while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private long carId;
    private Date date;
    private float cost;
    /**
     * The price per unit of fuel; getVolume divides cost by it.
     */
    private float price;
    private int mileage;
    /**
     * True when the tank was filled up. A plain flag, stored as given.
     */
    private boolean full;
    /**
     * An int code; no mapping to fuel names is made here.
     */
    private int fuelType;
    private String gasStation;
    private String notes;

    public Refueling() {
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

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getMileage() {
        return mileage;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public boolean isFull() {
        return full;
    }

    public void setFull(boolean full) {
        this.full = full;
    }

    public int getFuelType() {
        return fuelType;
    }

    public void setFuelType(int fuelType) {
        this.fuelType = fuelType;
    }

    public String getGasStation() {
        return gasStation;
    }

    public void setGasStation(String gasStation) {
        this.gasStation = gasStation;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Float division on each call. For example, cost 150 at price 5 gives 30. Price 0 gives
     * Infinity, or NaN when cost is also 0, and throws no exception.
     */
    public float getVolume() {
        return cost / price;
    }
}
