/*
 * Robolectric tests that drive the preferences screen as a user would and then check the effect.
 * They open it from the main activity's menu, click preferences and pick dialog items, then look
 * at shared preferences, other screens, exported files, backups and a locally started backup
 * server. The helpers openPreferences, click, choose, answerYes and waitForToast bundle each click
 * with the main-looper idling or polling it needs, so queued work has run before an assertion
 * reads the result. Each test seeds its own vehicle through TestData and reads or writes the
 * default shared preferences through the prefs field.
 */
package br.com.ralnolor.presentation;

import static br.com.ralnolor.Screens.clickMenu;
import static br.com.ralnolor.Screens.openVehicle;
import static br.com.ralnolor.Screens.startNext;
import static br.com.ralnolor.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.ralnolor.AppTestRunner;
import br.com.ralnolor.TestData;
import br.com.ralnolor.controller.CarController;
import br.com.ralnolor.controller.OilChangeController;
import br.com.ralnolor.core.Car;
import br.com.ralnolor.core.CloudBackup;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.remote.server.BackupServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PreferencesScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences are where Preference objects persist their values, so the
     * test reads here what the screen stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** Preferences as the user opens them, from the vehicle list's menu. */
    private static Preferences openPreferences() {
        // setup() takes the activity through create, start and resume, which it must reach before
        // its options menu can be clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(main, R.id.menu_main_preferences);
        return startNext(main, Preferences.class);
    }

    @SuppressWarnings("deprecation")
    private static Preference click(Preferences preferences, String key) {
        Preference preference = preferences.findPreference(key);
        // Idling the main looper after the click lets the dialog or work that the click posted run
        // before callers assert. The preference is returned so callers can cast it to its concrete
        // type, as the cloud test does with EditTextPreference.
        preference.performClick(preferences.getPreferenceScreen());
        shadowOf(preferences.getMainLooper()).idle();
        return preference;
    }

    private static void choose(int item) {
        // Clicks an item of the most recent AlertDialog, such as a ListPreference's choices. The
        // item is the position in that list, and idling lets the change listener's effects land.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
    }

    private static void answerYes() {
        // This does not idle the looper, unlike choose, because every caller follows it with
        // waitForToast, which polls.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void waitForToast(Context context, int message) {
        // Polls until the latest toast reads the given string resource; used where the result
        // arrives from asynchronous work rather than straight after the click.
        waitUntil(() -> context.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void theUnitsAndFlagsChosenReachTheScreens() {
        long car = TestData.car(context, "AAA-1111", 100);
        TestData.refueling(context, car, new Date(), 1000, 40f, 2f, true, 0, null);
        Preferences preferences = openPreferences();
        Preference system = preferences.findPreference("prefMeasureSystem");
        CheckBoxPreference european = (CheckBoxPreference) preferences.findPreference("prefUseEuropeanMPG");
        // With nothing chosen yet, the summary names the US system and the European-MPG flag is
        // disabled.
        assertEquals(context.getString(R.string.preferences_cat_measurement_units_system_summary, "US (miles, gallons)"), system.getSummary());
        assertFalse(european.isEnabled());

        click(preferences, "prefMeasureSystem");
        // Item 1 is the metric system, as the summary asserted next shows, and choosing it enables
        // the European flag.
        choose(1);
        assertEquals(context.getString(R.string.preferences_cat_measurement_units_system_summary, "Metric (kilometres, litres)"), system.getSummary());
        assertTrue(european.isEnabled());
        click(preferences, "prefUseEuropeanMPG");
        assertTrue(prefs.getBoolean("prefUseEuropeanMPG", false));
        // These turn on three-digit display and full tank by default; their effect is checked in
        // the refueling editor and view below.
        click(preferences, "prefShow3Digits");
        click(preferences, "prefDefaultFullTank");

        VehicleViewActivity view = openVehicle(car).get();
        clickMenu(view, R.id.menu_refueling_view_add);
        assertEquals("Mileage (Kilometres)", ((TextView) view.findViewById(R.id.lblMileage)).getText().toString());
        assertEquals("Volume (Litres)", ((TextView) view.findViewById(R.id.lblFuelVolume)).getText().toString());
        assertTrue(((CheckBox) view.findViewById(R.id.chkIsFullTank)).isChecked());
        clickMenu(view, R.id.menu_refueling_edit_discard);
        // The refueling seeded with 40 and 2 shows a volume of 20.000, with three decimals because
        // prefShow3Digits was switched on.
        waitUntil(() -> "20.000".equals(((TextView) view.findViewById(R.id.lblFuelVolumeValue)).getText().toString()));

        click(preferences, "prefMeasureSystem");
        choose(2);
        assertFalse(european.isEnabled());
        // The default passed here is true, so the check passes only if false was actually stored
        // when leaving metric, not if the key was merely absent.
        assertFalse(prefs.getBoolean("prefUseEuropeanMPG", true));
    }

    @Test
    public void anExportZipsTheVehiclesAndRecordsAsCsv() throws Exception {
        long car = TestData.car(context, "AAA-1111", 100);
        TestData.refueling(context, car, new Date(), 1234, 40f, 2f, true, 0, "Shell; Main St");
        click(openPreferences(), "prefCreateExport");
        // The export finishes within the click, so its toast can be read at once without polling.
        assertEquals(context.getString(R.string.preferences_cat_import_export_do_export_success), ShadowToast.getTextOfLatestToast());

        File[] zips = new File(Environment.getExternalStorageDirectory(), "ralnolor/export").listFiles();
        // Exactly one archive is expected in the export folder.
        assertEquals(1, zips.length);
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                zip.transferTo(content);
                // The numeric suffix is stripped so entries can be looked up by a stable name; for
                // example "fuel_info_123.csv" becomes "fuel_info".
                files.put(entry.getName().replaceAll("_\\d+\\.csv$", ""), content.toString("UTF-8"));
            }
        }
        assertTrue(files.get("car_info").contains("AAA-1111"));
        assertTrue(files.get("fuel_info").contains(";1234;"));
        // The station name contains the semicolon separator, so the CSV must quote the whole
        // field.
        assertTrue(files.get("fuel_info").contains(";\"Shell; Main St\";"));
        assertTrue(files.get("fuel_type_info").contains("0;Gasoline"));
    }

    @Test
    public void aLocalBackupIsListedAndRestored() {
        long car = TestData.car(context, "AAA-1111", 100);
        Preferences preferences = openPreferences();
        click(preferences, "prefCreateBackup");
        // The backup's name is cut out of the toast "Backup <name> created." and looked up in the
        // restore list.
        String name = ShadowToast.getTextOfLatestToast().replaceAll("Backup (.*) created\\.", "$1");
        ListPreference restore = (ListPreference) preferences.findPreference("prefRestoreBackupList");
        assertTrue(Arrays.asList(restore.getEntries()).contains(name));

        // The vehicle is deleted so that the restore visibly brings it back.
        new CarController(context).deleteCar(car);
        click(preferences, "prefRestoreBackupList");
        // The entry is picked by the position of the backup's name, since other backups may be
        // listed alongside it.
        choose(Arrays.asList(restore.getEntries()).indexOf(name));
        assertEquals(context.getString(R.string.preferences_cat_backup_restore_success), ShadowToast.getTextOfLatestToast());
        assertEquals("AAA-1111", new CarController(context).getCarById(car).getTag());

        // Leaving a record editor makes the automatic backup.
        ActivityController<VehicleViewActivity> vehicle = openVehicle(car);
        clickMenu(vehicle.get(), R.id.menu_refueling_view_add);
        // Pausing and stopping the vehicle screen while the refueling editor is open is what
        // writes the automatic backup file.
        vehicle.pause().stop();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ralnolor/backup/ralnolor_auto.db").exists());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void theCloudBackupGoesThroughTheServer() throws Exception {
        long car = TestData.car(context, "AAA-1111", 100);
        TestData.oilChange(context, car, new Date(), 2000, 80f);
        Preferences preferences = openPreferences();
        click(preferences, "prefScreenBackupCloud");
        // No server is running yet, so entering the cloud screen must report the network as
        // unavailable.
        waitForToast(context, R.string.network_unavailable);

        // The server listens on the port the app connects to, and the finally block stops it so
        // the port is freed even when an assertion fails.
        BackupServer server = new BackupServer(BackupServer.PORT);
        server.start();
        try {
            Preference create = preferences.findPreference("prefCreateCloudAccountID");
            click(preferences, "prefScreenBackupCloud");
            // Re-entering the screen now reaches the server, and account creation is offered once
            // that check succeeds.
            waitUntil(create::isEnabled);
            click(preferences, "prefCreateCloudAccountID");
            // A created account's code is stored under prefCloudAccountID, then shown as a title
            // and explained in a dialog.
            waitUntil(() -> prefs.getString("prefCloudAccountID", null) != null);
            String code = prefs.getString("prefCloudAccountID", null);
            assertEquals(code, preferences.findPreference("prefShowCloudAccountID").getTitle());
            assertEquals(context.getString(R.string.preferences_cat_backup_cloud_account_id_email),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            ShadowDialog.getLatestDialog().dismiss();

            EditTextPreference enter = (EditTextPreference) click(preferences, "prefCloudAccountID");
            // A code the server does not know is rejected; entering the real code afterwards is
            // accepted.
            enter.getEditText().setText("unknown");
            ((AlertDialog) enter.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForToast(context, R.string.preferences_cat_backup_cloud_account_id_invalid);
            enter = (EditTextPreference) click(preferences, "prefCloudAccountID");
            enter.getEditText().setText(code);
            ((AlertDialog) enter.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForToast(context, R.string.preferences_cat_backup_cloud_account_id_success);

            click(preferences, "prefCreateBackupCloud");
            answerYes();
            waitForToast(context, R.string.preferences_cat_backup_cloud_backup_new_success);

            // The car is deleted after the upload, so the restore must bring back both the vehicle
            // and its oil change at 2000.
            new CarController(context).deleteCar(car);
            click(preferences, "prefRestoreBackupCloud");
            answerYes();
            waitForToast(context, R.string.preferences_cat_backup_cloud_backup_restore_success);
            assertEquals("AAA-1111", new CarController(context).getCarById(car).getTag());
            assertEquals(2000, new OilChangeController(context).getLastCarOilChange(car).getMileage());

            // A backup whose vehicle can't be stored leaves the local data as it was.
            CloudBackup broken = new CloudBackup();
            // The broken backup is filed under the same account, so it becomes the one the next
            // restore fetches.
            broken.setAccount(server.getCloudAccountByCode(code));
            broken.setVehicles(Arrays.asList(new Car(0, null, "Fiat", "Uno", 0, 50f)));
            server.createBackup(broken);
            click(preferences, "prefRestoreBackupCloud");
            answerYes();
            waitForToast(context, R.string.preferences_cat_backup_cloud_backup_restore_error);
            assertEquals("AAA-1111", new CarController(context).getCarById(car).getTag());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theAboutDialogShowsOncePerVersionAndOnRequest() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // On the first launch the about dialog opens by itself and names version "1.0" in its
        // changes header.
        View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(context.getString(R.string.about_changes_header, "1.0"),
                ((TextView) about.findViewById(R.id.lblAboutChangesHeader)).getText().toString());

        // Resetting clears the record of the last dialog, so a null afterwards means the second
        // launch of the same version showed none.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // From the preferences, the about entry still opens the dialog on request.
        click(openPreferences(), "prefAbout");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
