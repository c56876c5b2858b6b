package br.com.ralnolor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import br.com.ralnolor.pro.R;

/**
 * Measurement Units utility.
 */
public class MeasurementUnits {
    private Resources mResources = null;
    private int mMeasureSystemIndex = 0;
    private boolean mUseEuropeanMpg = false;
    private boolean mShow3DecimalDigits = false;

    public MeasurementUnits(Context context) {
        mResources = context.getResources();

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);

        // The preference is stored as a string, so a non-numeric value throws
        // NumberFormatException here. The parsed index must lie within every unit array read
        // below.
        this.mMeasureSystemIndex = Integer.parseInt(sharedPref.getString(
                "prefMeasureSystem", "0"));

        this.mUseEuropeanMpg = sharedPref.getBoolean("prefUseEuropeanMPG", false);

        this.mShow3DecimalDigits = sharedPref.getBoolean("prefShow3Digits", false);
    }

    /**
     * Is metric system being used?
     */
    private boolean isMetricSystem() {
        return (this.mMeasureSystemIndex == 1);
    }

    /**
     * IS UK Imperial system being used?
     */
    private boolean isUKImperialSystem() {
        return (this.mMeasureSystemIndex == 2);
    }

    /**
     * Get the traveled distance unity in a given measurement system.
     */
    public String getTraveledDistanceUnity() {
        return mResources
                .getStringArray(R.array.distanceTraveledUnits)[this.mMeasureSystemIndex];
    }

    /**
     * Get the distance unity code in a given measurement system.
     */
    public String getDistanceUnityCode() {
        return mResources
                .getStringArray(R.array.distanceUnitsCode)[this.mMeasureSystemIndex];
    }

    /**
     * Get the volume unity code in a given measurement system.
     */
    public String getVolumeUnityCode() {
        return mResources
                .getStringArray(R.array.volumeUnitsCode)[this.mMeasureSystemIndex];
    }

    /**
     * Get the volume unity in a given measurement system.
     */
    public String getVolumeUnity() {
        return mResources.getStringArray(R.array.volumeUnits)[this.mMeasureSystemIndex];
    }

    /**
     * Get the volume unity to oil in a given measurement system.
     */
    public String getOilVolumeUnity() {
        return mResources.getStringArray(R.array.volumeOilUnits)[this.mMeasureSystemIndex];
    }

    /**
     * Should the European MPG ("L/100Km") be used?
     *
     * @return True if user is using metric system and enabled prefUseEuropeanMPG
     * option.
     */
    public boolean useEuropeanMPG() {
        // The European preference is ignored unless the metric system is selected.
        return this.isMetricSystem() && this.mUseEuropeanMpg;
    }

    /**
     * Should UK Imperial MPG be used?
     *
     * @return True if user is using UK Imperial system
     * option.
     */
    public boolean useUKImperialMPG() {
        return this.isUKImperialSystem();
    }

    /**
     * Get Consumption Unity.
     */
    public String getConsumptionUnity() {
        // Index 3 sits past the system indexes and is only used for the European (L/100Km) unit,
        // so consumptionUnits needs at least four entries.
        int key = 3;

        if (this.useEuropeanMPG()) {
            return mResources.getStringArray(R.array.consumptionUnits)[key];
        } else {
            return mResources.getStringArray(R.array.consumptionUnits)[this.mMeasureSystemIndex];
        }
    }

    /**
     * Convert KM/L to European MPG, also known as (L/100Km)
     *
     * @param kml Consumption in KM/L
     * @return Consumption in L/100Km or 0 if kml is invalid
     */
    public float metricToEuropeanMpg(float kml) {
        // Zero or negative input returns 0, which avoids a division by zero. For example, 12.5
        // km/L gives 100 / 12.5 = 8 L/100Km.
        return (kml > 0) ? 100 / kml : 0;
    }

    /**
     * Convert miles per litre to UK Imperial MPG
     *
     * @param mpl Consumption in miles per litre
     * @return UK Imperial Consumption or 0 if mpl is invalid
     */
    public float getUKImperialMpg(float mpl) {
        // This multiplies by litres per UK gallon. For example, 10 miles per litre gives about
        // 45.46 mpg. Input of zero or less returns 0.
        return (mpl > 0) ? 4.546092f * mpl : 0;
    }

    /**
     * Get how many number of decimal digits should be shown on calculations
     */
    public String getNumberOfDecimalDigits() {
        // This returns a format pattern for String.format, not a digit count.
        return (this.mShow3DecimalDigits) ? "%.3f" : "%.2f";
    }
}
