/*
 * Robolectric tests for the record screens inside VehicleViewActivity: refuelings, maintenance,
 * oil changes, expenses, insurance and reminders. Each test opens the seeded vehicle, clicks a row
 * of its action list (positions given by the constants) and then works each editor through its
 * menu items. It checks what shows in the pagers and lists and what the controllers report as
 * stored. Pager pages and list rows appear after asynchronous loading, so page and waitUntil poll
 * for them instead of reading once. The car field is created per test instance, so every test
 * starts with its own vehicle "AAA-1111".
 */
package br.com.ralnolor.presentation;

import static br.com.ralnolor.Screens.clickContextMenu;
import static br.com.ralnolor.Screens.clickMenu;
import static br.com.ralnolor.Screens.clickRow;
import static br.com.ralnolor.Screens.openVehicle;
import static br.com.ralnolor.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.ralnolor.AppTestRunner;
import br.com.ralnolor.TestData;
import br.com.ralnolor.controller.ExpenseController;
import br.com.ralnolor.controller.InsuranceController;
import br.com.ralnolor.controller.MaintenanceController;
import br.com.ralnolor.controller.OilChangeController;
import br.com.ralnolor.controller.RefuelingController;
import br.com.ralnolor.controller.ReminderController;
import br.com.ralnolor.core.Expense;
import br.com.ralnolor.core.Maintenance;
import br.com.ralnolor.core.Reminder;
import br.com.ralnolor.presentation.fragment.MaintenanceViewFragment;
import br.com.ralnolor.presentation.fragment.RefuelingViewFragment;
import br.com.ralnolor.presentation.fragment.ReminderEditFragment;
import br.com.ralnolor.presentation.fragment.dialog.FuelConsumptionHelpDialogFragment;
import br.com.ralnolor.pro.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class RecordScreensTest {

    /**
     * These are row positions in the vehicle's action list. The editor-menu test also uses
     * REFUELINGS through INSURANCE (0 to 4) as indexes into its parallel records and items arrays.
     */
    private static final int REFUELINGS = 0, MAINTENANCE = 1, OIL_CHANGES = 2, EXPENSES = 3, INSURANCE = 4, REMINDERS = 5;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test inserts a fresh vehicle here.
     */
    private final long car = TestData.car(context, "AAA-1111", 100);

    /** Opens the vehicle, then the action menu's row. */
    private ActivityController<VehicleViewActivity> openController(int action) {
        // The controller is returned, not just the activity, so tests can recreate, pause or stop
        // the screen later.
        ActivityController<VehicleViewActivity> controller = openVehicle(car);
        clickRow((ListView) controller.get().findViewById(android.R.id.list), action);
        return controller;
    }

    private VehicleViewActivity open(int action) {
        return openController(action).get();
    }

    private static Fragment shown(VehicleViewActivity activity) {
        // The fragment in container_views tells which screen is showing: a record view, its list
        // or an editor.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_views);
    }

    /** The pager's page whose label shows this text. */
    private static View page(Activity activity, int pagerId, int labelId, String text) {
        // A one-element array lets the lambda hand the found page out, since a lambda can only
        // capture effectively final locals.
        View[] found = new View[1];
        waitUntil(() -> {
            ViewGroup pager = (ViewGroup) activity.findViewById(pagerId);
            // The pager may not exist yet while the screen loads, so a null pager counts as not
            // found and polling continues. The first child whose label matches wins.
            for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
                if (text.equals(text(pager.getChildAt(i), labelId))) {
                    found[0] = pager.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Selects by item id rather than position; when several positions match the last one wins, and
     * when none match the selection stays as it was.
     */
    private static void selectId(Activity activity, int spinnerId, long itemId) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemIdAtPosition(i) == itemId) {
                spinner.setSelection(i);
            }
        }
        // Idling lets the spinner's selection listener run, which for the expense editor reveals
        // the free-text type field.
        shadowOf(activity.getMainLooper()).idle();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling after the click lets the confirmed action, such as a delete, finish before the
        // toast or stored count is checked.
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
    }

    /**
     * Covers all six record kinds for this car, so the refusal tests prove that nothing at all was
     * saved.
     */
    private void assertNothingStored() {
        assertEquals(0, new RefuelingController(context).getRefuelingCount(car));
        assertEquals(0, new MaintenanceController(context).getMaintenanceCount(car));
        assertEquals(0, new OilChangeController(context).getOilChangeCount(car));
        assertEquals(0, new ExpenseController(context).getExpenseCount(car));
        assertEquals(0, new InsuranceController(context).getInsuranceCount(car));
        assertEquals(0, new ReminderController(context).getAllReminders(car).size());
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refuelingsAreAddedViewedEditedAndDeleted() {
        VehicleViewActivity view = open(REFUELINGS);
        clickMenu(view, R.id.menu_refueling_view_add);
        // The date is set to yesterday through the picker dialog, which later shows as the
        // "yesterday" date difference on the first page.
        view.findViewById(R.id.btnGasTabPickDate).performClick();
        shadowOf(view.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) view.getSupportFragmentManager()
                .findFragmentByTag("datePickerDialog")).getDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(view.getMainLooper()).idle();
        ((Spinner) view.findViewById(R.id.spnFuelType)).setSelection(1);
        type(view, R.id.txtNotes, "First fill");
        type(view, R.id.txtMileage, "1000");
        type(view, R.id.txtFuelCost, "100");
        type(view, R.id.txtFuelPrice, "2");
        ((CheckBox) view.findViewById(R.id.chkIsFullTank)).setChecked(true);
        ((AutoCompleteTextView) view.findViewById(R.id.autocompleteGasStation)).setText("Shell");
        clickMenu(view, R.id.menu_refueling_edit_save);
        assertEquals(context.getString(R.string.car_tab_gas_save_text), toast());

        // The second one is given by cost and volume; leaving the volume works out the price.
        clickMenu(view, R.id.menu_refueling_view_add);
        type(view, R.id.txtMileage, "1400");
        type(view, R.id.txtFuelCost, "50");
        EditText volume = (EditText) view.findViewById(R.id.txtFuelVolume);
        // Cost 50 and volume 20 give a price of 50 / 20 = 2.50. The focus-loss listener that
        // computes it is called directly, because setting the text does not move focus.
        volume.setText("20");
        volume.getOnFocusChangeListener().onFocusChange(volume, false);
        assertEquals("2.50", ((EditText) view.findViewById(R.id.txtFuelPrice)).getText().toString());
        ((CheckBox) view.findViewById(R.id.chkIsFullTank)).setChecked(true);
        clickMenu(view, R.id.menu_refueling_edit_save);

        View second = page(view, R.id.pagerRefueling, R.id.lblMileageValue, "1400");
        assertEquals("20.00", text(second, R.id.lblFuelVolumeValue));
        // The mileage difference is 1400 - 1000 = 400 miles, and consumption is 400 / 20 = 20.00.
        assertEquals("(400 mi)", text(second, R.id.lblRefuelMileageDiff));
        assertEquals("20.00", text(second, R.id.lblFuelAvgConsumptionValue));
        View first = page(view, R.id.pagerRefueling, R.id.lblMileageValue, "1000");
        assertEquals("Shell", text(first, R.id.lblGasStationValue));
        assertEquals("Ethanol", text(first, R.id.lblFuelTypeValue));
        assertEquals("First fill", text(first, R.id.lblNotesValue));
        assertEquals(context.getString(R.string.car_tab_view_date_diff_yesterday), text(first, R.id.lblRefuelDateDiff));
        // The first refueling has no earlier one to measure from, so its consumption reads not
        // available.
        assertEquals(context.getString(R.string.not_avaliable), text(first, R.id.lblFuelAvgConsumptionValue));
        first.findViewById(R.id.imgAvgConsumptionHelp).performClick();
        shadowOf(view.getMainLooper()).idle();
        assertTrue(view.getSupportFragmentManager().findFragmentByTag("fuelHelpDialog") instanceof FuelConsumptionHelpDialogFragment);

        // The page shown first is the latest refueling.
        clickMenu(view, R.id.menu_refueling_view_edit);
        // The editor opens on the 1400 refueling, confirming that the shown page is the latest
        // one.
        assertEquals("1400", ((EditText) view.findViewById(R.id.txtMileage)).getText().toString());
        type(view, R.id.txtMileage, "1500");
        clickMenu(view, R.id.menu_refueling_edit_save);
        assertEquals(context.getString(R.string.car_tab_gas_update_text), toast());
        page(view, R.id.pagerRefueling, R.id.lblMileageValue, "1500");

        clickMenu(view, R.id.menu_refueling_view_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.car_tab_gas_delete_text), toast());
        // Deleting the edited 1500 refueling leaves only the 1000 one.
        assertEquals(1000, new RefuelingController(context).getAllRefuelings(car).get(0).getMileage());
        assertEquals(1, new RefuelingController(context).getRefuelingCount(car));
    }

    @Test
    public void refuelingsShowAsAListWhoseRowsOpenTheirPage() {
        TestData.refueling(context, car, new Date(), 1000, 100f, 2f, true, 0, null);
        TestData.refueling(context, car, new Date(), 1400, 40f, 2f, true, 1, null);
        VehicleViewActivity view = open(REFUELINGS);
        page(view, R.id.pagerRefueling, R.id.lblMileageValue, "1400");

        clickMenu(view, R.id.menu_refueling_view_aslist);
        ListView list = ((ListFragment) shown(view)).getListView();
        waitUntil(() -> list.getChildCount() == 2);
        // The list puts the latest refueling first; its 40 at price 2 gives volume 20.00, and 400
        // miles / 20 gives 20.00 MPG.
        assertEquals("1400", text(list.getChildAt(0), R.id.lblRefuelMileageValue));
        assertEquals("20.00", text(list.getChildAt(0), R.id.lblRefuelVolumeValue));
        assertEquals("20.00", text(list.getChildAt(0), R.id.lblRefuelMPGValue));

        clickMenu(view, R.id.menu_refueling_list_normal);
        assertTrue(shown(view) instanceof RefuelingViewFragment);

        clickMenu(view, R.id.menu_refueling_view_aslist);
        ListView again = ((ListFragment) shown(view)).getListView();
        waitUntil(() -> again.getChildCount() == 2);
        // Row 1 is the older 1000 refueling; clicking it switches back to the pager on that page.
        clickRow(again, 1);
        assertTrue(shown(view) instanceof RefuelingViewFragment);
        page(view, R.id.pagerRefueling, R.id.lblMileageValue, "1000");
    }

    @Test
    public void anOilChangeIsSavedWithItsAutomaticReminderThenEditedAndDeleted() {
        VehicleViewActivity view = open(OIL_CHANGES);
        clickMenu(view, R.id.menu_oilchange_view_add);
        type(view, R.id.txtChangeCost, "80");
        type(view, R.id.txtMileage, "2000");
        type(view, R.id.txtNextChangeMileage, "7000");
        type(view, R.id.txtOilVolume, "3.5");
        // The up button raises the typed 3.5 to 4.5, the value shown after saving.
        view.findViewById(R.id.btnOilVolumeUp).performClick();
        type(view, R.id.txtChangeLocation, "Garage");
        clickMenu(view, R.id.menu_oilchange_edit_save);

        View shown = page(view, R.id.pagerOilChange, R.id.lblMileageValue, "2000");
        assertEquals("7000", text(shown, R.id.lblNextChangeMileageValue));
        assertEquals("4.5", text(shown, R.id.lblOilVolumeValue));
        // Saving the oil change also creates a single OIL reminder at its next-change mileage of
        // 7000.
        List<Reminder> reminders = new ReminderController(context).getAllReminders(car);
        assertEquals(1, reminders.size());
        assertEquals(7000, reminders.get(0).getMileage());
        assertEquals(Reminder.ReminderType.OIL, reminders.get(0).getType());

        clickMenu(view, R.id.menu_oilchange_view_edit);
        type(view, R.id.txtChangeLocation, "Shop");
        clickMenu(view, R.id.menu_oilchange_edit_save);
        assertEquals("Shop", text(page(view, R.id.pagerOilChange, R.id.lblMileageValue, "2000"), R.id.lblChangeLocationValue));

        clickMenu(view, R.id.menu_oilchange_view_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.car_tab_oil_delete_text), toast());
        assertEquals(0, new OilChangeController(context).getOilChangeCount(car));
    }

    @Test
    public void aMaintenanceWithAReminderHandsOverToTheReminderEditor() {
        VehicleViewActivity view = open(MAINTENANCE);
        clickMenu(view, R.id.menu_maintenance_view_add);
        // Service type id 2 is the one shown as "Brakes", and the reminder detail is built from it
        // as "Brakes: Pads".
        selectId(view, R.id.spnServiceType, 2);
        type(view, R.id.txtMaintenanceCost, "300");
        type(view, R.id.txtMileage, "3000");
        type(view, R.id.txtMaintenanceDetail, "Pads");
        ((CheckBox) view.findViewById(R.id.chkHasReminder)).setChecked(true);
        clickMenu(view, R.id.menu_maintenance_edit_save);

        // Because the reminder box was ticked, saving opens the reminder editor with the detail
        // and type position 1 filled in, instead of returning to the view.
        assertTrue(shown(view) instanceof ReminderEditFragment);
        assertEquals("Brakes: Pads", ((EditText) view.findViewById(R.id.txtReminderDetail)).getText().toString());
        assertEquals(1, ((Spinner) view.findViewById(R.id.spnReminderType)).getSelectedItemPosition());
        type(view, R.id.txtReminderMileage, "13000");
        clickMenu(view, R.id.menu_reminder_edit_save);

        assertTrue(shown(view) instanceof MaintenanceViewFragment);
        View shownPage = page(view, R.id.pagerMaintenance, R.id.lblMileageValue, "3000");
        assertEquals("Brakes", text(shownPage, R.id.lblServiceTypeValue));
        Maintenance saved = new MaintenanceController(context).getLastCarMaintenance(car);
        // The reminder is tied to the maintenance through its item id.
        assertEquals(saved.getId(), new ReminderController(context).getAllReminders(car).get(0).getItemId());

        clickMenu(view, R.id.menu_maintenance_view_edit);
        type(view, R.id.txtMaintenanceDetail, "Discs");
        clickMenu(view, R.id.menu_maintenance_edit_save);
        assertEquals("Discs", text(page(view, R.id.pagerMaintenance, R.id.lblMileageValue, "3000"), R.id.lblMaintenanceDetailValue));

        clickMenu(view, R.id.menu_maintenance_view_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new MaintenanceController(context).getMaintenanceCount(car));
    }

    @Test
    public void expensesOfAListedTypeAndOfAFreeTextTypeAreKept() {
        VehicleViewActivity view = open(EXPENSES);
        clickMenu(view, R.id.menu_expense_view_add);
        selectId(view, R.id.spnExpenseType, 2);
        type(view, R.id.txtExpenseCost, "7.5");
        clickMenu(view, R.id.menu_expense_edit_save);
        assertEquals(context.getString(R.string.car_tab_exp_save_text), toast());

        clickMenu(view, R.id.menu_expense_view_add);
        // Type id 0 is the free-text type, which shows the field for typing the type's name.
        selectId(view, R.id.spnExpenseType, 0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.containerTypeOther).getVisibility());
        ((AutoCompleteTextView) view.findViewById(R.id.autocompleteExpenseTypeOther)).setText("Parking permit");
        type(view, R.id.txtExpenseCost, "30");
        type(view, R.id.txtMileage, "5000");
        clickMenu(view, R.id.menu_expense_edit_save);

        View other = page(view, R.id.pagerExpense, R.id.lblMileageValue, "5000");
        assertEquals("Parking permit", text(other, R.id.lblExpenseTypeOtherValue));
        assertEquals(View.VISIBLE, other.findViewById(R.id.lblExpenseTypeOther).getVisibility());

        clickMenu(view, R.id.menu_expense_view_add);
        AutoCompleteTextView offered = (AutoCompleteTextView) view.findViewById(R.id.autocompleteExpenseTypeOther);
        // A free-text type once saved is offered as the first autocomplete suggestion in the next
        // expense.
        assertEquals("Parking permit", offered.getAdapter().getItem(0));
        clickMenu(view, R.id.menu_expense_edit_discard);

        clickMenu(view, R.id.menu_expense_view_edit);
        type(view, R.id.txtExpenseCost, "35");
        clickMenu(view, R.id.menu_expense_edit_save);
        List<Expense> expenses = new ExpenseController(context).getAllExpenses(car);
        // The edit applies to the shown page, the Parking permit expense, so that record now costs
        // 35.
        assertTrue(expenses.stream().anyMatch(e -> e.getCost() == 35f && "Parking permit".equals(e.getTypeOther())));

        clickMenu(view, R.id.menu_expense_view_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.car_tab_exp_delete_text), toast());
        assertEquals(1, new ExpenseController(context).getExpenseCount(car));
    }

    @Test
    public void anInsuranceIsKeptAndANewOneOffersToCopyTheLast() {
        VehicleViewActivity view = open(INSURANCE);
        clickMenu(view, R.id.menu_insurance_view_add);
        // Adding an insurance first asks whether to copy the last one; the negative button starts
        // with an empty form.
        answer(DialogInterface.BUTTON_NEGATIVE);
        type(view, R.id.txtInsuranceCompanyName, "Acme");
        type(view, R.id.txtInsuranceID, "P-42");
        type(view, R.id.txtInsuranceCost, "900");
        type(view, R.id.txtInsuranceEmergencyNumber, "0800 123");
        clickMenu(view, R.id.menu_insurance_edit_save);

        View shownPage = page(view, R.id.pagerInsurance, R.id.lblInsuranceIDValue, "P-42");
        assertEquals("Acme", text(shownPage, R.id.lblInsuranceCompanyNameValue));
        assertEquals("0800 123", text(shownPage, R.id.lblInsuranceEmergencyNumberValue));
        assertEquals("900.00", text(shownPage, R.id.lblInsuranceCostValue));
        // No validity date was typed, yet the page shows one, so the editor fills it in.
        assertTrue(text(shownPage, R.id.lblInsuranceValidityDateValue).length() > 0);

        clickMenu(view, R.id.menu_insurance_view_edit);
        type(view, R.id.txtInsuranceCompanyName, "Zeta");
        clickMenu(view, R.id.menu_insurance_edit_save);
        assertEquals("Zeta", text(page(view, R.id.pagerInsurance, R.id.lblInsuranceIDValue, "P-42"), R.id.lblInsuranceCompanyNameValue));

        clickMenu(view, R.id.menu_insurance_view_add);
        // The positive button copies the last insurance, so its id P-42 is already filled in.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("P-42", ((EditText) view.findViewById(R.id.txtInsuranceID)).getText().toString());
        clickMenu(view, R.id.menu_insurance_edit_save);
        assertEquals(2, new InsuranceController(context).getInsuranceCount(car));

        clickMenu(view, R.id.menu_insurance_view_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.car_tab_ins_delete_text), toast());
        assertEquals(1, new InsuranceController(context).getInsuranceCount(car));
    }

    @Test
    public void remindersAreListedShownAddedEditedAndDeleted() {
        // The seeded refueling sets the vehicle at 1000, so a reminder at 900 has already passed
        // and only the one at 5000 is listed.
        TestData.refueling(context, car, new Date(), 1000, 10f, 2f, true, 0, null);
        VehicleViewActivity view = open(REMINDERS);
        clickMenu(view, R.id.menu_reminder_list_add);
        type(view, R.id.txtReminderMileage, "900");
        type(view, R.id.txtReminderDetail, "Past");
        clickMenu(view, R.id.menu_reminder_edit_save);
        clickMenu(view, R.id.menu_reminder_list_add);
        type(view, R.id.txtReminderMileage, "5000");
        type(view, R.id.txtReminderDetail, "Tyres");
        clickMenu(view, R.id.menu_reminder_edit_save);

        // Only the pending one is listed.
        ListView list = ((ListFragment) shown(view)).getListView();
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Tyres", text(list.getChildAt(0), R.id.lblReminderDetailValue));
        clickRow(list, 0);
        // Clicking a row opens a dialog showing that reminder's details.
        assertEquals("Tyres", text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), R.id.lblReminderDetailValue));
        ShadowDialog.getLatestDialog().dismiss();

        // Context item 101 opens the reminder editor, as the typing that follows shows; item 102,
        // used below, deletes after confirmation.
        clickContextMenu(view, list, 0, 101);
        type(view, R.id.txtReminderDetail, "Winter tyres");
        clickMenu(view, R.id.menu_reminder_edit_save);
        ListView edited = ((ListFragment) shown(view)).getListView();
        waitUntil(() -> edited.getChildCount() == 1 && "Winter tyres".equals(text(edited.getChildAt(0), R.id.lblReminderDetailValue)));

        clickContextMenu(view, edited, 0, 102);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.car_tab_rem_delete_text), toast());
        // getCount is used because an empty adapter is the end state, rather than waiting for
        // child views.
        waitUntil(() -> edited.getCount() == 0);
    }

    @Test
    public void aReminderBeingWrittenKeepsItsVehicleWhenTheScreenIsRecreated() {
        ActivityController<VehicleViewActivity> controller = openController(REMINDERS);
        clickMenu(controller.get(), R.id.menu_reminder_list_add);

        // Recreating the activity while the reminder editor is open must keep the vehicle, so the
        // reminder saves under car.
        controller.recreate();
        shadowOf(controller.get().getMainLooper()).idle();
        type(controller.get(), R.id.txtReminderMileage, "5000");
        clickMenu(controller.get(), R.id.menu_reminder_edit_save);

        assertEquals(5000, new ReminderController(context).getAllReminders(car).get(0).getMileage());
    }

    @Test
    public void editAndDeleteAreOfferedOnceTheVehicleHasARecord() {
        Runnable[] records = {
                () -> TestData.refueling(context, car, new Date(), 1000, 10f, 2f, true, 0, null),
                () -> TestData.maintenance(context, car, new Date(), 1000, 20f),
                () -> TestData.oilChange(context, car, new Date(), 1000, 30f),
                () -> TestData.expense(context, car, new Date(), 1000, 5f),
                () -> TestData.insurance(context, car, new Date(), new Date(), 600f)};
        int[][] items = {
                {R.id.menu_refueling_view_edit, R.id.menu_refueling_view_delete},
                {R.id.menu_maintenance_view_edit, R.id.menu_maintenance_view_delete},
                {R.id.menu_oilchange_view_edit, R.id.menu_oilchange_view_delete},
                {R.id.menu_expense_view_edit, R.id.menu_expense_view_delete},
                {R.id.menu_insurance_view_edit, R.id.menu_insurance_view_delete}};
        for (int action = REFUELINGS; action <= INSURANCE; action++) {
            VehicleViewActivity view = open(action);
            // The same menu, prepared again, as the action bar does
            Menu menu = new RoboMenu(view);
            // The same menu object is prepared before and after a record exists, as the action bar
            // does, to check that visibility is recomputed.
            view.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            view.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            // With no record yet, edit is hidden; once a record is inserted directly, preparing
            // again shows edit and delete.
            assertFalse(menu.findItem(items[action][0]).isVisible());
            records[action].run();
            view.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            assertTrue(menu.findItem(items[action][0]).isVisible());
            assertTrue(menu.findItem(items[action][1]).isVisible());
        }
    }

    @Test
    public void everyEditorRefusesANumberThatDoesNotReadAndStoresNothing() {
        // The action, its add and save items, the number that does not read, then the other required fields
        int[][] editors = {
                {REFUELINGS, R.id.menu_refueling_view_add, R.id.menu_refueling_edit_save, R.id.txtFuelCost,
                        R.id.txtFuelPrice, R.id.txtMileage},
                {MAINTENANCE, R.id.menu_maintenance_view_add, R.id.menu_maintenance_edit_save, R.id.txtMaintenanceCost,
                        R.id.txtMileage, R.id.txtMaintenanceDetail},
                {OIL_CHANGES, R.id.menu_oilchange_view_add, R.id.menu_oilchange_edit_save, R.id.txtChangeCost,
                        R.id.txtOilVolume, R.id.txtMileage, R.id.txtNextChangeMileage},
                {EXPENSES, R.id.menu_expense_view_add, R.id.menu_expense_edit_save, R.id.txtExpenseCost},
                {INSURANCE, R.id.menu_insurance_view_add, R.id.menu_insurance_edit_save, R.id.txtInsuranceCost,
                        R.id.txtInsuranceCompanyName, R.id.txtInsuranceID},
                {REMINDERS, R.id.menu_reminder_list_add, R.id.menu_reminder_edit_save, R.id.txtReminderMileage}};
        for (int[] editor : editors) {
            VehicleViewActivity view = open(editor[0]);
            clickMenu(view, editor[1]);
            // Fields from index 4 on are the other required ones, each filled with a valid "7" so
            // that only the bad number can fail.
            for (int i = 4; i < editor.length; i++) {
                type(view, editor[i], "7");
            }
            EditText number = (EditText) view.findViewById(editor[3]);
            // "." does not read as a number. Where the field has a focus-loss listener, as the
            // refueling cost does, it is fired so its calculation meets the bad text too.
            number.setText(".");
            if (number.getOnFocusChangeListener() != null) {
                number.getOnFocusChangeListener().onFocusChange(number, false);
            }
            clickMenu(view, editor[2]);
            assertEquals("Invalid number", toast());
        }

        assertNothingStored();
    }

    @Test
    public void everyEditorRefusesABlankRequiredFieldAndStoresNothing() {
        // The fourth element of each row is the label resource of the first required field, which
        // the message names when everything is left blank.
        int[][] editors = {
                {REFUELINGS, R.id.menu_refueling_view_add, R.id.menu_refueling_edit_save, R.string.car_tab_gas_cost},
                {MAINTENANCE, R.id.menu_maintenance_view_add, R.id.menu_maintenance_edit_save, R.string.car_tab_mtn_cost},
                {OIL_CHANGES, R.id.menu_oilchange_view_add, R.id.menu_oilchange_edit_save, R.string.car_tab_oil_cost},
                {EXPENSES, R.id.menu_expense_view_add, R.id.menu_expense_edit_save, R.string.car_tab_exp_cost},
                {INSURANCE, R.id.menu_insurance_view_add, R.id.menu_insurance_edit_save, R.string.car_tab_ins_company_name}};
        for (int[] editor : editors) {
            VehicleViewActivity view = open(editor[0]);
            clickMenu(view, editor[1]);
            clickMenu(view, editor[2]);
            assertEquals(context.getString(R.string.blank_field_error_message, context.getString(editor[3])), toast());
        }
        VehicleViewActivity view = open(REMINDERS);
        clickMenu(view, R.id.menu_reminder_list_add);
        ((EditText) view.findViewById(R.id.txtReminderDate)).setText("");
        clickMenu(view, R.id.menu_reminder_edit_save);
        assertEquals(context.getString(R.string.blank_field_error_message, context.getString(R.string.car_mileage, "Miles")
                + " - " + context.getString(R.string.car_tab_rem_date)), toast());

        assertNothingStored();
    }
}
