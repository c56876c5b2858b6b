/*
 * Holds one insurance policy of one car as a serializable bean with plain accessors. The empty
 * constructor leaves the dates and texts null and the numbers 0. Nothing checks the dates, the
 * cost or the texts.
 */
package br.com.ralnolor.core;

import java.io.Serializable;
import java.util.Date;

/**
 * One insurance policy, valid from date to dueDate.
 */
public class Insurance implements Serializable {

    /**
     * Fixed at 1; serialized policies are read back only while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private long carId;
    private Date date;
    /**
     * May be null, and nothing checks that it falls after date.
     */
    private Date dueDate;
    /**
     * A float total, held approximately for decimal amounts.
     */
    private float cost;
    private String companyName;
    /**
     * A text code, kept apart from the numeric record id above.
     */
    private String insuranceId;
    private String details;
    private String emergencyNumber;

    public Insurance() {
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

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public float getCost() {
        return cost;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getInsuranceId() {
        return insuranceId;
    }

    public void setInsuranceId(String insuranceId) {
        this.insuranceId = insuranceId;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getEmergencyNumber() {
        return emergencyNumber;
    }

    public void setEmergencyNumber(String emergencyNumber) {
        this.emergencyNumber = emergencyNumber;
    }
}
