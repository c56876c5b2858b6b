/*
 * Holds one vehicle's data as a serializable bean with an empty constructor and a full one. Each
 * field is read and written only through its getter and setter, and no value is checked.
 */
package br.com.ralnolor.core;

import java.io.Serializable;

/**
 * A vehicle; mileage is the distance shown when it was registered.
 */
public class Car implements Serializable {

    /**
     * Fixed at 1, so Java serialization reads stored or sent objects only while the field layout
     * stays compatible. Change it when the fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String tag;
    private String brand;
    private String model;
    private int mileage;
    private float tankVolume;

    public Car() {
    }

    /**
     * Sets all six fields in the order id, tag, brand, model, mileage and tank volume, with no
     * checks.
     */
    public Car(long id, String tag, String brand, String model, int mileage, float tankVolume) {
        this.id = id;
        this.tag = tag;
        this.brand = brand;
        this.model = model;
        this.mileage = mileage;
        this.tankVolume = tankVolume;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getMileage() {
        return mileage;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public float getTankVolume() {
        return tankVolume;
    }

    public void setTankVolume(float tankVolume) {
        this.tankVolume = tankVolume;
    }
}
