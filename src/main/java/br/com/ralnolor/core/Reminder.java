package br.com.ralnolor.core;

import java.io.Serializable;
import java.util.Date;

/**
 * A reminder due at a date, a mileage or both; itemId is the record it was made for, or -1.
 */
public class Reminder implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long carId;
    private long itemId;
    private Date date;
    private int mileage;
    private ReminderType type;
    private String details;

    public Reminder() {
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

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getMileage() {
        return mileage;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public ReminderType getType() {
        return type;
    }

    public void setType(ReminderType type) {
        this.type = type;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * Reminder types; each value is its position in the car_tab_rem_type array.
     */
    public enum ReminderType {
        GENERAL(0), MAINTENANCE(1), OIL(2), INSURANCE(3);

        private final int value;

        ReminderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The type with this value; an unknown value gives GENERAL.
         */
        public static ReminderType getType(int value) {
            for (ReminderType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return GENERAL;
        }
    }
}
