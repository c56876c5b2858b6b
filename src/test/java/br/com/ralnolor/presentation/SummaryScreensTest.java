/*
 * Drives a vehicle's summary and chart-gallery screens under Robolectric and checks the figures
 * they show against records stored through TestData. Each test stores refuelings and other costs
 * for the one car that every test instance creates, then opens the vehicle, picks a screen from
 * its action list and waits for background loading to fill the views. Shown figures are read from
 * TextViews, while chart data is read from the GraphicalActivity intent that a click on a chart
 * starts. A refueling's float argument acts as its total cost and the next as the unit price, so
 * 50f at 2f is 25 litres; every expected value below follows from that.
 */
package br.com.ralnolor.presentation;

import static br.com.ralnolor.Screens.clickRow;
import static br.com.ralnolor.Screens.openVehicle;
import static br.com.ralnolor.Screens.waitUntil;
import static br.com.ralnolor.TestData.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralnolor.AppTestRunner;
import br.com.ralnolor.TestData;
import br.com.ralnolor.pro.R;

import java.util.Calendar;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalActivity;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SummaryScreensTest {

    /**
     * Positions of the summary and chart screens in the vehicle's action list, as passed to
     * clickRow.
     */
    private static final int SUMMARY = 6, CHARTS = 7;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets its own car, which starts at mileage
     * 500.
     */
    private final long car = TestData.car(context, "AAA-1111", 500);
    /**
     * 400 days before the current month, so records dated here fall outside the current month and
     * outside a year counted back from it.
     */
    private final Date lastYear = new Date(thisMonth(0).getTime() - 400 * DAY);

    /** Noon on the first day of the current month, plus some days. */
    private static Date thisMonth(int plusDays) {
        // Only the day and hour are set, so minutes and seconds keep the current time; noon leaves
        // twelve hours of slack on each side, so adding whole days stays on the intended calendar
        // day even when a day is an hour longer or shorter.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        return new Date(cal.getTimeInMillis() + plusDays * DAY);
    }

    private VehicleViewActivity open(long vehicle, int action) {
        // Opens the vehicle's screen, then taps the action row at the given position, which swaps
        // the chosen screen into the view.
        VehicleViewActivity view = openVehicle(vehicle).get();
        clickRow((ListView) view.findViewById(android.R.id.list), action);
        return view;
    }

    private static void waitForText(View root, int id, String text) {
        // The summary fills its labels after loading in the background, so this polls until the
        // label holds exactly the text instead of reading it at once.
        waitUntil(() -> text.equals(((TextView) root.findViewById(id)).getText().toString()));
    }

    private static void pickDate(VehicleViewActivity view, int button, Date date) {
        // The custom period dialog must already be showing; its start or end button opens a
        // separate date picker fragment.
        DialogFragment period = (DialogFragment) view.getSupportFragmentManager().findFragmentByTag("customPeriodDialog");
        period.getDialog().findViewById(button).performClick();
        // Idling lets the fragment transaction that adds the date picker run, otherwise the lookup
        // below finds nothing.
        shadowOf(view.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) view.getSupportFragmentManager()
                .findFragmentByTag("datePickerDialog")).getDialog();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again delivers the picked date back to the period dialog before the next button
        // is pressed.
        shadowOf(view.getMainLooper()).idle();
    }

    @Test
    public void theSummaryShowsThePeriodsFigures() {
        // Costs 50 at price 2 (25 litres) at 800 km, 400 days back, so only the full history and
        // the custom period below include it.
        TestData.refueling(context, car, lastYear, 800, 50f, 2f, true, 0, "Shell");
        TestData.refueling(context, car, thisMonth(0), 1000, 40f, 2f, true, 0, "Shell");
        // Fuel type 1 at another station; the 300 km since the 1000 km fill over 15 litres gives
        // 20, the 1000 km fill gives 200/20 = 10.
        TestData.refueling(context, car, thisMonth(1), 1300, 30f, 2f, true, 1, "Esso");
        TestData.oilChange(context, car, thisMonth(1), 1100, 30f);
        TestData.maintenance(context, car, lastYear, 900, 200f);
        TestData.expense(context, car, thisMonth(2), 1200, 15f);
        TestData.insurance(context, car, thisMonth(0), thisMonth(300), 600f);
        // commit() writes at once, so the preference is in place before the summary reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefIncludeInsuranceSummary", false).commit();
        View withoutInsurance = open(car, SUMMARY).findViewById(R.id.container_views);
        // Fuel 50 + 40 + 30 = 120, oil change 30, maintenance 200 and expense 15 give 365 with
        // insurance left out.
        waitForText(withoutInsurance, R.id.lblCarTotalMoneySpentValue, "365.00");

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefIncludeInsuranceSummary", true).commit();
        // Opened anew so the summary reads the changed preference; the 600 insurance raises the
        // total to 965.
        VehicleViewActivity view = open(car, SUMMARY);
        View summary = view.findViewById(R.id.container_views);
        waitForText(summary, R.id.lblCarTotalMoneySpentValue, "965.00");
        assertEquals("120.00", ((TextView) summary.findViewById(R.id.lblFuelTotalCostValue)).getText().toString());
        // 1300, the highest mileage stored, less the car's starting 500.
        assertEquals("800", ((TextView) summary.findViewById(R.id.lblCarMileageDeltaValue)).getText().toString());
        // The mean of the two consumptions, 10 and 20.
        assertEquals("15.00", ((TextView) summary.findViewById(R.id.lblFuelAvgConsumptionValue)).getText().toString());
        // One statistics row per fuel, with a divider between them
        ViewGroup stats = (ViewGroup) summary.findViewById(R.id.refuelStatContainer);
        // Two fuel rows and the divider between them.
        assertEquals(3, stats.getChildCount());
        assertEquals("Gasoline", ((TextView) stats.getChildAt(0).findViewById(R.id.fuelType)).getText().toString());
        // Both consumptions are filed under Gasoline, the fuel already in the tank when each
        // distance was driven, not the fuel of the fill that measured it.
        assertEquals("10.00", ((TextView) stats.getChildAt(0).findViewById(R.id.fuelConsumptionMinValue)).getText().toString());
        assertEquals("20.00", ((TextView) stats.getChildAt(0).findViewById(R.id.fuelConsumptionMaxValue)).getText().toString());
        assertTrue(((ViewGroup) summary.findViewById(R.id.refuelChartContainer)).getChildAt(0) instanceof GraphicalView);

        summary.findViewById(R.id.btnNextPeriod).performClick();
        // One step forward from the first period lands on the current month.
        assertEquals("Current month", ((TextView) summary.findViewById(R.id.lblCurrentPeriod)).getText().toString());
        waitForText(summary, R.id.lblFuelTotalCostValue, "70.00");
        // The current month holds fuel 40 + 30, oil 30, expense 15 and insurance 600, giving 715;
        // the maintenance record is 400 days old, hence 0.00.
        assertEquals("715.00", ((TextView) summary.findViewById(R.id.lblCarTotalMoneySpentValue)).getText().toString());
        assertEquals("0.00", ((TextView) summary.findViewById(R.id.lblMaintenanceTotalCostValue)).getText().toString());

        summary.findViewById(R.id.btnPrevPeriod).performClick();
        summary.findViewById(R.id.btnPrevPeriod).performClick();
        assertEquals("Custom period", ((TextView) summary.findViewById(R.id.lblCurrentPeriod)).getText().toString());
        // Runs the pending work that shows the custom period dialog, which pickDate looks up by
        // tag.
        shadowOf(view.getMainLooper()).idle();
        // Four days around lastYear take in only the 800 km refueling and the maintenance dated
        // then.
        pickDate(view, R.id.btnSummaryPickStartDate, new Date(lastYear.getTime() - 2 * DAY));
        pickDate(view, R.id.btnSummaryPickEndDate, new Date(lastYear.getTime() + 2 * DAY));
        ((AlertDialog) ((DialogFragment) view.getSupportFragmentManager().findFragmentByTag("customPeriodDialog"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 50 of that one refueling, with the 200 maintenance beside it.
        waitForText(summary, R.id.lblFuelTotalCostValue, "50.00");
        assertEquals("200.00", ((TextView) summary.findViewById(R.id.lblMaintenanceTotalCostValue)).getText().toString());
    }

    @Test
    public void theGalleryChartsTheRefuelingsAndOpensThemFullScreen() {
        TestData.refueling(context, car, lastYear, 800, 50f, 2f, true, 0, "Shell");
        // Costs 50 at 2.5, so 20 litres and a second Gasoline price.
        TestData.refueling(context, car, thisMonth(0), 1000, 50f, 2.5f, true, 0, "Shell");
        TestData.refueling(context, car, thisMonth(1), 1300, 30f, 2f, true, 1, "Esso");
        VehicleViewActivity view = open(car, CHARTS);
        // Each container is expected to hold exactly one chart view once loaded; tapping it starts
        // GraphicalActivity with the chart data as the DATASET extra.
        int[] containers = {R.id.fuelConsumptionChartContainer, R.id.fuelCPDChartContainer, R.id.fuelPriceChartContainer,
                R.id.fuelConsumptionByStationChartContainer, R.id.fuelDistributionChartContainer};
        Intent[] shown = new Intent[containers.length];
        for (int i = 0; i < containers.length; i++) {
            ViewGroup container = (ViewGroup) view.findViewById(containers[i]);
            waitUntil(() -> container.getChildCount() == 1);
            container.getChildAt(0).performClick();
            // The started intent is collected so each dataset can be checked after the loop.
            shown[i] = shadowOf(view).getNextStartedActivity();
            assertEquals(GraphicalActivity.class.getName(), shown[i].getComponent().getClassName());
        }

        XYSeries consumption = ((XYMultipleSeriesDataset) shown[0].getSerializableExtra(ChartFactory.DATASET)).getSeriesAt(0);
        assertEquals("Gasoline", consumption.getTitle());
        // Two consumption points, measured at 1000 and 1300 km; the second is 300 km over 15
        // litres = 20.
        assertEquals(2, consumption.getItemCount());
        assertEquals(1300, consumption.getX(1), 0.001);
        assertEquals(20, consumption.getY(1), 0.001);

        XYSeries costPerDistance = ((XYMultipleSeriesDataset) shown[1].getSerializableExtra(ChartFactory.DATASET)).getSeriesAt(0);
        assertEquals(1.6, costPerDistance.getX(0), 0.001);
        assertEquals(1.6 / 15, costPerDistance.getY(0), 0.001);

        XYMultipleSeriesDataset prices = (XYMultipleSeriesDataset) shown[2].getSerializableExtra(ChartFactory.DATASET);
        // One price series per fuel type.
        assertEquals(2, prices.getSeriesCount());
        assertEquals(2.5, prices.getSeriesAt(0).getY(1), 0.001);
        // Stored refuelings keep the day, not the time
        assertEquals(thisMonth(0).getTime() - 12 * 60 * 60 * 1000, prices.getSeriesAt(0).getX(1), 60 * 60 * 1000);

        XYSeries stations = ((XYMultipleSeriesDataset) shown[3].getSerializableExtra(ChartFactory.DATASET)).getSeriesAt(0);
        // Esso then Shell; Shell's fuel gave 10, then 20
        assertEquals(0, stations.getY(0), 0.001);
        // Shell's mean of 10 and 20.
        assertEquals(15, stations.getY(1), 0.001);
        // Stations are placed at 1, 2 and so on along the x axis.
        assertEquals(2, stations.getX(1), 0.001);

        CategorySeries distribution = (CategorySeries) shown[4].getSerializableExtra(ChartFactory.DATASET);
        // Gasoline took 25 + 20 = 45 of 60 litres, 75 percent.
        assertEquals("Gasoline 75.00%", distribution.getCategory(0));
        assertEquals(45, distribution.getValue(0), 0.001);

        // Building the full-screen activity from the same intent shows that the chart title
        // travels in it.
        GraphicalActivity fullScreen = Robolectric.buildActivity(GraphicalActivity.class, shown[4]).setup().get();
        assertEquals(context.getString(R.string.car_tab_cha_fuel_stat_distribution_chart_title), fullScreen.getTitle());
    }

    @Test
    public void theStationChartShowsTheMeanConsumptionAtTheStation() {
        int[] mileages = {1000, 1100, 1220, 1360};
        for (int i = 0; i < mileages.length; i++) {
            // Each fill costs 20 at 2, so 10 litres; the gaps of 100, 120 and 140 km give 10, 12
            // and 14.
            TestData.refueling(context, car, thisMonth(i), mileages[i], 20f, 2f, true, 0, "Shell");
        }
        VehicleViewActivity view = open(car, CHARTS);
        ViewGroup container = (ViewGroup) view.findViewById(R.id.fuelConsumptionByStationChartContainer);
        waitUntil(() -> container.getChildCount() == 1);
        container.getChildAt(0).performClick();

        XYSeries stations = ((XYMultipleSeriesDataset) shadowOf(view).getNextStartedActivity()
                .getSerializableExtra(ChartFactory.DATASET)).getSeriesAt(0);
        // Of 10, 12 and 14
        assertEquals(12, stations.getY(0), 0.001);
    }

    @Test
    public void withoutRefuelingsTheGallerySaysThereIsNoData() {
        // With no refuelings the container holds a single text view instead of a chart.
        VehicleViewActivity view = open(car, CHARTS);
        ViewGroup container = (ViewGroup) view.findViewById(R.id.fuelDistributionChartContainer);
        waitUntil(() -> container.getChildCount() == 1);
        assertEquals(context.getString(R.string.car_tab_cha_gallery_no_chart_data),
                ((TextView) container.getChildAt(0)).getText().toString());
    }
}
