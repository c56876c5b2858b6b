/*
 * Presents an editing screen for one vehicle insurance record, used both to create a new record
 * and to change an existing one. The record is chosen by a content Uri given to configureFragment,
 * whose car and insurance ids pass through the fragment arguments into onCreate; an insurance id
 * of zero or less means a new entry. Once the views exist, onActivityCreated sets both dates to
 * today, applies any saved instance state, then either offers to copy the car's last insurance or
 * loads the stored record through InsuranceController. Saving goes through validate and
 * saveInsurance, from the Save menu item or, for existing records only, automatically in onPause.
 * The host activity must implement IInsuranceEditFragmentContract and is told when the edit is
 * saved or discarded.
 */
package br.com.ralnolor.presentation.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.controller.InsuranceController;
import br.com.ralnolor.core.Insurance;
import br.com.ralnolor.presentation.BaseEditorFragment;
import br.com.ralnolor.presentation.fragment.dialog.SimpleDatePickerDialogFragment;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.InsuranceModel;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The host is checked against IInsuranceEditFragmentContract in onAttach; every view field stays
 * null until onActivityCreated runs.
 */
public class InsuranceEditFragment extends BaseEditorFragment implements IConfigurableFragment {

  /**
   * Car that owns the record; -1 until read from the arguments or saved state, and only positive
   * values are used to load data.
   */
  private long mCarId = -1;
  /**
   * Any value of zero or less means a new entry, which switches saving to insert, turns off
   * auto-save, saves all inputs in onSaveInstanceState and hides Revert.
   */
  private long mInsuranceId = -1;
  /**
   * These hold the very Calendar objects passed to the update methods, not copies, and are
   * non-null once onActivityCreated has set both to today.
   */
  private Calendar mSelectedDate = null;
  private Calendar mSelectedDueDate = null;
  private TextView mLblInsuranceDateValue = null;
  private Button mBtnInsurancePickDate = null;
  private EditText mTxtInsuranceCompanyName = null;
  private EditText mTxtInsuranceCost = null;
  private EditText mTxtInsuranceID = null;
  private EditText mTxtInsuranceValidityDate = null;
  private Button mBtnInsurancePickDueDate = null;
  private EditText mTxtInsuranceEmergencyNumber = null;
  private EditText mTxtInsuranceDetail = null;
  /**
   * Cleared by Save and Discard so that onPause does not write again while the host closes the
   * editor.
   */
  private boolean mSaveChangesOnPause = true;
  private MeasurementUnits mMeasurementUnits = null;
  /**
   * Format string for the cost, replaced in onCreate by the one from MeasurementUnits; with "%.2f"
   * a cost of 12.5 shows as 12.50.
   */
  private String mDecimalDigits = "%.2f";

  /**
   * The picker can report after the activity is finishing or gone, so the update is skipped then,
   * since formatting the date needs getActivity.
   */
  private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      if (getActivity() != null && !getActivity().isFinishing()) {
        Calendar calendar = Calendar.getInstance();
        // monthOfYear is zero-based as Calendar expects; the time of day stays at the moment
        // getInstance was called.
        calendar.set(year, monthOfYear, dayOfMonth);
        updateInsuranceDate(calendar);
      }
    }

  };

  /**
   * Same as the issue date listener, but for the due date shown in the validity date field.
   */
  private DatePickerDialog.OnDateSetListener mDueDateSetListener = new DatePickerDialog.OnDateSetListener() {

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      if (getActivity() != null && !getActivity().isFinishing()) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        updateInsuranceDueDate(calendar);
      }
    }

  };

  /**
   * Reads the ids from the Uri path: segment 1 is the car id, and segment 3, when there are more
   * than three segments, is the insurance id. For segments [a, 5, b, 12] this stores vehicleId 5
   * and insuranceId 12. A non-numeric segment throws NumberFormatException and fewer than two
   * segments throw IndexOutOfBoundsException.
   */
  @Override
  public void configureFragment(Uri data) {
    long carId = -1;
    long insuranceId = -1;
    Bundle args = new Bundle();

    if (data != null) {
      List<String> segments = data.getPathSegments();
      carId = Long.parseLong(segments.get(1));
      if (data.getPathSegments().size() > 3) {
        insuranceId = Long.parseLong(segments.get(3));
      }
    }
    // Ids of zero or less are left out, so onCreate keeps its -1 defaults.
    if (carId > 0) {
      args.putLong("vehicleId", carId);
    }
    if (insuranceId > 0) {
      args.putLong("insuranceId", insuranceId);
    }
    // The arguments are read only in onCreate, so this has to be called before the fragment is
    // added.
    setArguments(args);
  }

  /**
   * Defines the methods that any Activity which hosts this Fragment should implement.
   */
  public interface IInsuranceEditFragmentContract {

    /**
     * Receives the Uri of the inserted or updated record after Save succeeds.
     */
    void onInsuranceSaved(Uri uri);

    /**
     * Called when the user picks Discard; nothing is written.
     */
    void onInsuranceEditCanceled();

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Failing here means the later casts of getActivity in onOptionsItemSelected cannot fail.
    if (!(activity instanceof IInsuranceEditFragmentContract)) {
      throw new ClassCastException(activity.toString() + "must implement IInsuranceEditFragmentContract");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);

    // Arguments are null when configureFragment was never called; both ids then stay -1.
    Bundle args = getArguments();
    if (args != null) {
      if (args.containsKey("vehicleId")) {
        mCarId = args.getLong("vehicleId");
      }
      if (args.containsKey("insuranceId")) {
        mInsuranceId = args.getLong("insuranceId");
      }
    }

    mMeasurementUnits = new MeasurementUnits(getActivity());
    mDecimalDigits = mMeasurementUnits.getNumberOfDecimalDigits();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout._fragment_insurance_edit, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Views are looked up here, and every method that reads or writes them depends on this having
    // run first.
    mLblInsuranceDateValue = (TextView) getView().findViewById(R.id.lblInsuranceDateValue);
    mBtnInsurancePickDate = (Button) getView().findViewById(R.id.btnInsurancePickDate);
    mTxtInsuranceValidityDate = (EditText) getView().findViewById(R.id.txtInsuranceValidityDate);
    mBtnInsurancePickDueDate = (Button) getView().findViewById(R.id.btnInsurancePickDueDate);
    mTxtInsuranceCompanyName = (EditText) getView().findViewById(R.id.txtInsuranceCompanyName);
    mTxtInsuranceCost = (EditText) getView().findViewById(R.id.txtInsuranceCost);
    mTxtInsuranceDetail = (EditText) getView().findViewById(R.id.txtInsuranceDetail);
    mTxtInsuranceEmergencyNumber = (EditText) getView().findViewById(R.id.txtInsuranceEmergencyNumber);
    mTxtInsuranceID = (EditText) getView().findViewById(R.id.txtInsuranceID);

    mBtnInsurancePickDate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens on the current selection, or today if none; the tag keeps the two date dialogs
        // apart in the fragment manager.
        SimpleDatePickerDialogFragment dialog = SimpleDatePickerDialogFragment.newInstance(mSelectedDate != null ? mSelectedDate : Calendar
            .getInstance(), mDateSetListener);
        dialog.show(getFragmentManager(), "datePickerDialog");
      }
    });

    mBtnInsurancePickDueDate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SimpleDatePickerDialogFragment dialog = SimpleDatePickerDialogFragment.newInstance(mSelectedDueDate != null ? mSelectedDueDate : Calendar
            .getInstance(), mDueDateSetListener);
        dialog.show(getFragmentManager(), "dueDatePickerDialog");
      }

    });

    // Both dates default to today, which also makes mSelectedDate and mSelectedDueDate non-null
    // for saveInsurance and onSaveInstanceState. It must follow the view lookups because the
    // update methods write to the views.
    updateInsuranceDate(Calendar.getInstance());
    updateInsuranceDueDate(Calendar.getInstance());

    // Applied after the defaults so the saved dates and texts replace them.
    if (savedInstanceState != null) {
      restoreSavedState(savedInstanceState);
    }

    // An existing record is read back from storage, which after a restore brings back what onPause
    // stored if it passed validation.
    if (mInsuranceId <= 0) {
      showConfirmImportPreviousDataDialog();
    } else {
      populateFields();
    }

  }

  @Override
  public void onPause() {
    // Automatically save upon going to the background (only updates, not inserts)
    super.onPause();
    // If validation fails here, a toast is shown and nothing is stored.
    if (mInsuranceId > 0 && mSaveChangesOnPause) {
      saveInsurance();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // An existing record only needs its id because its values are stored in onPause and reloaded;
    // a new entry keeps all its inputs here since it is not stored yet.
    outState.putLong("car_id", mCarId);
    if (mInsuranceId > 0) {
      outState.putLong("_id", mInsuranceId);
    } else if (mSelectedDate != null) {
      outState.putLong("date", mSelectedDate.getTimeInMillis());
      outState.putLong("due_date", mSelectedDueDate.getTimeInMillis());
      outState.putString("cost", mTxtInsuranceCost.getText().toString());
      outState.putString("company_name", mTxtInsuranceCompanyName.getText().toString());
      outState.putString("insurance_id", mTxtInsuranceID.getText().toString());
      outState.putString("emergency_number", mTxtInsuranceEmergencyNumber.getText().toString());
      outState.putString("detail", mTxtInsuranceDetail.getText().toString());
    }
  }

  private void restoreSavedState(Bundle savedInstanceState) {
    // getLong returns 0 when the key is absent.
    mCarId = savedInstanceState.getLong("car_id");
    // The _id key is written only for an existing record, whose fields populateFields reloads
    // afterwards.
    if (savedInstanceState.containsKey("_id")) {
      mInsuranceId = savedInstanceState.getLong("_id");
      Log.d("InsuranceEditFragment", "Restoring an insurance edit for the car with id " + mCarId);
    } else {
      // Dates are rebuilt from the stored milliseconds and passed through the update methods so
      // the shown text matches them.
      mSelectedDate = Calendar.getInstance();
      mSelectedDate.setTimeInMillis(savedInstanceState.getLong("date"));
      updateInsuranceDate(mSelectedDate);
      mSelectedDueDate = Calendar.getInstance();
      mSelectedDueDate.setTimeInMillis(savedInstanceState.getLong("due_date"));
      updateInsuranceDueDate(mSelectedDueDate);
      mTxtInsuranceCost.setText(savedInstanceState.getString("cost"));
      mTxtInsuranceCompanyName.setText(savedInstanceState.getString("company_name"));
      mTxtInsuranceDetail.setText(savedInstanceState.getString("detail"));
      mTxtInsuranceEmergencyNumber.setText(savedInstanceState.getString("emergency_number"));
      mTxtInsuranceID.setText(savedInstanceState.getString("insurance_id"));
      Log.d("InsuranceEditFragment", "Restoring an insurance insertion for the car with id " + mCarId);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.fragment_insurance_edit, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Revert reloads stored values, so it is hidden for a new entry that has none.
    if (mInsuranceId <= 0) {
      menu.findItem(R.id.menu_insurance_edit_revert).setVisible(false);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {

    case R.id.menu_insurance_edit_save:
      // Disable the auto-save as the user presses the Save button
      mSaveChangesOnPause = false;
      Uri insuranceUri = saveInsurance();
      if (insuranceUri != null) {
        ((IInsuranceEditFragmentContract) getActivity()).onInsuranceSaved(insuranceUri);
      }
      handled = true;
      break;

    case R.id.menu_insurance_edit_revert:
      // Overwrites every unsaved edit with the stored values.
      populateFields();
      handled = true;
      break;

    case R.id.menu_insurance_edit_discard:
      // Disable the auto-save as the user presses the Discard button
      mSaveChangesOnPause = false;
      // Just notify the user we're done with the Activity, no resolver update is
      // needed and the changes will be automatically discarded
      ((IInsuranceEditFragmentContract) getActivity()).onInsuranceEditCanceled();
      handled = true;
      break;

    default:
      handled = super.onOptionsItemSelected(item);
      break;
    }
    return handled;
  }

  /**
   * A null insurance, such as when the car has no earlier one, leaves the fields as they are.
   */
  private void populateFields(Insurance insurance) {
    if (insurance != null) {
      Calendar calDate = Calendar.getInstance();
      calDate.setTime(insurance.getDate());
      updateInsuranceDate(calDate);
      Calendar calDueDate = Calendar.getInstance();
      calDueDate.setTime(insurance.getDueDate());
      updateInsuranceDueDate(calDueDate);
      // Locale.ENGLISH keeps a period as decimal separator so Float.parseFloat in saveInsurance
      // can read the text back; with "%.2f" a cost of 1234.5 becomes "1234.50".
      String localizedCost = String.format(Locale.ENGLISH, mDecimalDigits, insurance.getCost());
      mTxtInsuranceCost.setText(localizedCost);
      mTxtInsuranceCompanyName.setText(insurance.getCompanyName());
      mTxtInsuranceDetail.setText(insurance.getDetails());
      mTxtInsuranceEmergencyNumber.setText(insurance.getEmergencyNumber());
      mTxtInsuranceID.setText(insurance.getInsuranceId());
    }
  }

  private void populateFields() {
    // Both ids must be positive; otherwise nothing is loaded and the fields keep their text.
    if (mCarId > 0 && mInsuranceId > 0) {
      InsuranceController services = new InsuranceController(getActivity());
      Insurance insurance = services.getInsuranceById(mInsuranceId, mCarId);
      populateFields(insurance);
    }
  }

  /**
   * Persist the entered text values for the insurance
   */
  private Uri saveInsurance() {
    // Stays null when validation fails, the cost does not parse or the controller throws. The Save
    // handler then does not notify the activity, and the editor stays open.
    Uri uri = null;
    if (validate()) {
      float cost = 0;
      try {
        // A cost of only spaces passes validate but trims to an empty string, so it fails here
        // with "Invalid number".
        cost = Float.parseFloat(mTxtInsuranceCost.getText().toString().trim());
      } catch (NumberFormatException e) {
        Log.e("InsuranceEditFragment", e.getMessage());
        Toast.makeText(getActivity(), "Invalid number", Toast.LENGTH_SHORT).show();
        return null;
      }
      Insurance insurance = new Insurance();
      insurance.setCarId(mCarId);
      insurance.setCost(cost);
      // These Calendars come from the pickers, a load or a restore, and are non-null after
      // onActivityCreated.
      insurance.setDate(mSelectedDate.getTime());
      insurance.setDueDate(mSelectedDueDate.getTime());

      insurance.setDetails(mTxtInsuranceDetail.getText().toString().trim());
      insurance.setCompanyName(mTxtInsuranceCompanyName.getText().toString().trim());
      insurance.setEmergencyNumber(mTxtInsuranceEmergencyNumber.getText().toString().trim());
      insurance.setInsuranceId(mTxtInsuranceID.getText().toString().trim());

      // Without an id the record is inserted and storage assigns one.
      if (mInsuranceId > 0) {
        insurance.setId(mInsuranceId);
      }

      InsuranceController services = new InsuranceController(getActivity());

      try {
        if (mInsuranceId <= 0) {
          // Creating new insurance
          uri = services.insertInsurance(insurance);
          Toast.makeText(getActivity(), getResources().getString(R.string.car_tab_ins_save_text), Toast.LENGTH_LONG).show();
          Log.d("InsuranceEditFragment", "Added new insurance for car_id " + insurance.getCarId());
        } else {
          // Updating existing insurance
          services.updateInsurance(insurance);
          // updateInsurance returns no Uri, so one is built by appending the record id to the
          // car's insurance content Uri; car 5 and id 12 give that Uri followed by /12.
          uri = ContentUris.withAppendedId(InsuranceModel.getContentUri(mCarId), insurance.getId());
          Toast.makeText(getActivity(), getResources().getString(R.string.car_tab_ins_update_text), Toast.LENGTH_LONG).show();
          Log.d("InsuranceEditFragment", "Insurance with id " + mInsuranceId + " was updated for car_id " + insurance.getCarId());
        }
      } catch (Exception e) {
        // Any exception from the controller is reported here and leaves uri null.
        Log.e("InsuranceEditFragment", e.getMessage());
        Toast.makeText(getActivity(), "Error: Could not save the insurance", Toast.LENGTH_LONG).show();
      }
    }
    return uri;
  }

  /**
   * Validates the current fragment field values and shows a message naming the first required field that is blank.
   */
  private boolean validate() {
    // Checks run in this order: company name, insurance id, cost, validity date, and only the
    // first blank one is reported. Detail and emergency number are optional, and text of only
    // spaces counts as filled.
    Resources res = getResources();
    boolean isAllValid = false;
    if (TextUtils.isEmpty(mTxtInsuranceCompanyName.getText()))
      Toast.makeText(getActivity(),
          res.getString(R.string.blank_field_error_message, res.getString(R.string.car_tab_ins_company_name)), Toast.LENGTH_SHORT).show();
    else if (TextUtils.isEmpty(mTxtInsuranceID.getText()))
      Toast.makeText(getActivity(),
          res.getString(R.string.blank_field_error_message, res.getString(R.string.car_tab_ins_insurance_id)), Toast.LENGTH_SHORT).show();
    else if (TextUtils.isEmpty(mTxtInsuranceCost.getText()))
      Toast.makeText(getActivity(), res.getString(R.string.blank_field_error_message, res.getString(R.string.car_tab_ins_cost)),
          Toast.LENGTH_SHORT).show();
    else if (TextUtils.isEmpty(mTxtInsuranceValidityDate.getText()))
      Toast.makeText(getActivity(),
          res.getString(R.string.blank_field_error_message, res.getString(R.string.car_tab_ins_validity_date)), Toast.LENGTH_SHORT).show();
    else
      isAllValid = true;

    return isAllValid;
  }

  private void updateInsuranceDate(Calendar calendar) {
    // Keeps the given Calendar itself, so later changes to that object change the selection; the
    // label shows it in the short date format of the device locale.
    mSelectedDate = calendar;
    /* Use localized (country-specific) date format */
    String localizedDate = DateFormat.getDateFormat(getActivity()).format(calendar.getTime());
    mLblInsuranceDateValue.setText(localizedDate);
  }

  private void updateInsuranceDueDate(Calendar calendar) {
    // Same as for the issue date, but written to the editable validity date field.
    mSelectedDueDate = calendar;
    /* Use localized (country-specific) date format */
    String localizedDate = DateFormat.getDateFormat(getActivity()).format(calendar.getTime());
    mTxtInsuranceValidityDate.setText(localizedDate);
  }

  /**
   * Yes copies the car's most recent insurance into the fields while mInsuranceId stays unset, so
   * saving still inserts a new record; No only closes the dialog.
   */
  private void showConfirmImportPreviousDataDialog() {
    new AlertDialog.Builder(getActivity())
        .setMessage(R.string.car_tab_ins_import_previous_data_confirm)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            InsuranceController services = new InsuranceController(getActivity());
            Insurance insurance = services.getLastCarInsurance(mCarId);
            populateFields(insurance);
          }
        }).setNegativeButton(R.string.no, null).show();
  }

}
