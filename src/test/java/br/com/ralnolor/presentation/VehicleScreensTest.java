/*
 * Runs the app's vehicle screens under Robolectric: the licence check at launch, the vehicle list,
 * adding, editing and deleting vehicles, and opening a vehicle on phone and large-screen layouts.
 * Data goes in through TestData or the controllers, and each result is checked both on screen and
 * through CarController or RefuelingController. Helpers wait for the list's adapter and laid-out
 * rows to agree before any row is read, because loading happens off the test thread. Tests with
 * the large qualifier expect the edit and view fragments to appear inside MainActivity rather than
 * in a new activity.
 */
package br.com.ralnolor.presentation;

import static br.com.ralnolor.Screens.clickContextMenu;
import static br.com.ralnolor.Screens.clickMenu;
import static br.com.ralnolor.Screens.clickRow;
import static br.com.ralnolor.Screens.openVehicle;
import static br.com.ralnolor.Screens.startNext;
import static br.com.ralnolor.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralnolor.AppTestRunner;
import br.com.ralnolor.TestData;
import br.com.ralnolor.controller.CarController;
import br.com.ralnolor.controller.RefuelingController;
import br.com.ralnolor.controller.ReminderController;
import br.com.ralnolor.core.Reminder;
import br.com.ralnolor.presentation.fragment.InsuranceViewFragment;
import br.com.ralnolor.presentation.fragment.OilChangeViewFragment;
import br.com.ralnolor.presentation.fragment.RefuelingViewFragment;
import br.com.ralnolor.presentation.fragment.VehicleEditFragment;
import br.com.ralnolor.presentation.fragment.dialog.ReminderDialogFragment;
import br.com.ralnolor.pro.R;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class VehicleScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The app as a user finds it behind the licence check. */
    private static MainActivity startMain() {
        // Building MainActivity directly skips LauncherActivity, whose licence check refuses every
        // install.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView vehicleList(FragmentActivity activity, int rows) {
        ListView list = ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container_vehicles)).getListView();
        // Both the adapter count and the laid-out children must match, since rowText reads child
        // views, which exist only after layout.
        waitUntil(() -> list.getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    private static Fragment shownView(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_views);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String rowText(ListView list, int position, int id) {
        // Position counts laid-out children, so only rows already drawn can be read.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void theLauncherIsRefusedItsLicenceAndSendsToTheStore() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Idling runs the work posted on the main thread after the refusal, so the toast and the
        // store intent exist before they are checked.
        shadowOf(launcher.getMainLooper()).idle();

        assertEquals(context.getString(R.string.license_response_not_licensed), ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(launcher).getNextStartedActivity();
        // The refusal sends the user to the app's store page and closes the launcher.
        assertEquals(Uri.parse("market://details?id=br.com.ralnolor.pro"), store.getData());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void theListShowsTheStoredVehicles() {
        TestData.car(context, "AAA-1111", 100);
        TestData.car(context, "BBB-2222", 200);

        ListView list = vehicleList(startMain(), 2);

        assertEquals("AAA-1111", rowText(list, 0, R.id.lblVehicleTag));
        assertEquals("BBB-2222", rowText(list, 1, R.id.lblVehicleTag));
        assertEquals("Fiat", rowText(list, 1, R.id.lblVehicleBrand));
    }

    @Test
    public void aVehicleIsAddedFromTheListMenuOnceNoFieldIsBlank() {
        MainActivity main = startMain();
        // Waiting for an empty list first makes sure loading has finished before the menu is used.
        vehicleList(main, 0);
        clickMenu(main, R.id.menu_vehicle_list_add);
        VehicleEditActivity edit = startNext(main, VehicleEditActivity.class);

        type(edit, R.id.carBrand, "VW");
        type(edit, R.id.carModel, "Gol");
        type(edit, R.id.carMileage, "1500");
        type(edit, R.id.carTankVolume, "55.5");
        clickMenu(edit, R.id.menu_vehicle_edit_save);
        // The tag is still blank, so saving is refused with a toast naming the tag field and
        // nothing is stored.
        assertEquals(context.getString(R.string.blank_field_error_message, context.getString(R.string.car_edit_tag)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, new CarController(context).getAllCars().size());

        type(edit, R.id.carTag, "NEW-0001");
        // A blank-looking mileage is refused as a number, again with nothing stored.
        type(edit, R.id.carMileage, " ");
        clickMenu(edit, R.id.menu_vehicle_edit_save);
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new CarController(context).getAllCars().size());

        type(edit, R.id.carMileage, "1500");
        clickMenu(edit, R.id.menu_vehicle_edit_save);

        assertTrue(edit.isFinishing());
        // The tank volume keeps its fraction once saved.
        assertEquals(55.5f, new CarController(context).getAllCars().get(0).getTankVolume(), 0.001f);
        assertEquals("NEW-0001", rowText(vehicleList(main, 1), 0, R.id.lblVehicleTag));
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenAVehicleIsAddedBesideTheList() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        vehicleList(main, 0);
        clickMenu(main, R.id.menu_vehicle_list_add);
        // On a large screen the edit form replaces the list's fragment in the same activity
        // instead of starting VehicleEditActivity.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_vehicles) instanceof VehicleEditFragment);

        type(main, R.id.carTag, "BIG-0001");
        type(main, R.id.carBrand, "VW");
        type(main, R.id.carModel, "Gol");
        // What is typed stays when the screen is recreated
        controller.recreate();
        main = controller.get();
        // Lets the recreated activity restore its fragments before the field is read.
        shadowOf(main.getMainLooper()).idle();
        assertEquals("BIG-0001", ((EditText) main.findViewById(R.id.carTag)).getText().toString());
        type(main, R.id.carMileage, "1500");
        type(main, R.id.carTankVolume, "50");
        clickMenu(main, R.id.menu_vehicle_edit_save);

        // The new vehicle shows in the list once the save has gone through.
        assertEquals("BIG-0001", rowText(vehicleList(main, 1), 0, R.id.lblVehicleTag));
    }

    @Test
    public void aVehicleIsEditedFromTheContextMenu() {
        TestData.car(context, "AAA-1111", 100);
        MainActivity main = startMain();
        clickContextMenu(main, vehicleList(main, 1), 0, 101);
        VehicleEditActivity edit = startNext(main, VehicleEditActivity.class);

        assertEquals("AAA-1111", ((EditText) edit.findViewById(R.id.carTag)).getText().toString());
        type(edit, R.id.carBrand, "Ford");
        clickMenu(edit, R.id.menu_vehicle_edit_save);

        assertEquals(context.getString(R.string.car_edit_update_text), ShadowToast.getTextOfLatestToast());
        ListView list = vehicleList(main, 1);
        // The row updates after a reload, so the brand is polled rather than read at once.
        waitUntil(() -> "Ford".equals(rowText(list, 0, R.id.lblVehicleBrand)));
    }

    @Test
    public void aVehicleAndItsRecordsAreDeletedAfterConfirming() {
        long car = TestData.car(context, "AAA-1111", 100);
        // A second vehicle shows that only the chosen one is removed.
        TestData.car(context, "BBB-2222", 100);
        TestData.refueling(context, car, new Date(), 150, 10f, 2f, true, 0, null);
        MainActivity main = startMain();

        clickContextMenu(main, vehicleList(main, 2), 0, 102);
        // Deletion waits for the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("BBB-2222", rowText(vehicleList(main, 1), 0, R.id.lblVehicleTag));
        assertNull(new CarController(context).getCarById(car));
        // The car's refueling goes with it.
        assertEquals(0, new RefuelingController(context).getRefuelingCount(car));
    }

    @Test
    public void aVehicleOpensOnTheDefaultScreenAndTheMenuOpensTheOthers() {
        TestData.car(context, "AAA-1111", 100);
        // The value "2" makes the vehicle open on the oil change screen, as the assertion below
        // requires.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefDefaultTab", "2").commit();
        MainActivity main = startMain();

        clickRow(vehicleList(main, 1), 0);
        VehicleViewActivity view = startNext(main, VehicleViewActivity.class);
        shadowOf(view.getMainLooper()).idle();
        assertTrue(shownView(view) instanceof OilChangeViewFragment);

        ListView actions = (ListView) view.findViewById(android.R.id.list);
        // Row 4 of the vehicle's action list opens the insurance screen and sets the action bar
        // title.
        clickRow(actions, 4);
        assertTrue(shownView(view) instanceof InsuranceViewFragment);
        assertEquals("Insurance", view.getSupportActionBar().getTitle());
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenAVehicleOpensBesideTheList() {
        TestData.car(context, "AAA-1111", 100);
        MainActivity main = startMain();

        clickRow(vehicleList(main, 1), 0);

        // On a large screen the vehicle opens inside MainActivity, on the refuelings screen.
        assertTrue(shownView(main) instanceof RefuelingViewFragment);
        assertEquals("Refuelings", main.getSupportActionBar().getTitle());
    }

    @Test
    public void aDueReminderPopsUpOnceWhenItsVehicleOpens() {
        long car = TestData.car(context, "AAA-1111", 100);
        // A refueling at 1000 km, with a maintenance reminder set at 1300 km, makes the reminder
        // due.
        TestData.refueling(context, car, new Date(), 1000, 10f, 2f, true, 0, null);
        Reminder reminder = new Reminder();
        reminder.setCarId(car);
        reminder.setMileage(1300);
        reminder.setType(Reminder.ReminderType.MAINTENANCE);
        reminder.setDetails("Brakes");
        long id = ContentUris.parseId(new ReminderController(context).insertReminder(reminder));

        ActivityController<VehicleViewActivity> controller = openVehicle(car);
        // The dialog's tag carries the reminder id, which is what keeps one dialog per reminder.
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("reminder_dialog_" + id)
                instanceof ReminderDialogFragment);

        // After recreation the restored dialog is not shown a second time, so exactly one remains.
        controller.recreate();
        shadowOf(controller.get().getMainLooper()).idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ReminderDialogFragment).count());
    }
}
