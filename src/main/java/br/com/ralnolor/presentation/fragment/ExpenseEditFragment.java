/*
 * Shows an editor form for one vehicle expense, creating a new one or changing a stored one.
 * configureFragment turns a content URI into arguments, onCreate reads them into mCarId and
 * mExpenseId, and onActivityCreated binds the views, fills the type spinner and suggestions, then
 * restores saved state or loads the stored expense. saveExpense validates and parses the form,
 * then inserts or updates through ExpenseController and returns a URI that the save action passes
 * to the host activity, which must implement IExpenseEditFragmentContract. mSelectedDate holds the
 * chosen date and is shared by the picker, the save path and state saving. For a stored expense,
 * onPause saves it automatically unless the save or discard action has cleared
 * mSaveChangesOnPause.
 */
package br.com.ralnolor.presentation.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.controller.ExpenseController;
import br.com.ralnolor.core.Expense;
import br.com.ralnolor.presentation.BaseEditorFragment;
import br.com.ralnolor.presentation.adapter.ExpenseListAdapter;
import br.com.ralnolor.presentation.fragment.dialog.SimpleDatePickerDialogFragment;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.ExpenseModel;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;

public class ExpenseEditFragment extends BaseEditorFragment implements IConfigurableFragment {

	// Interfaces
	public interface IExpenseEditFragmentContract {
		void onExpenseSaved(Uri uri);

		/**
		 * The discard action builds this URI from mCarId and mExpenseId as they stand, so for a
		 * new expense the appended id is -1.
		 */
		void onExpenseEditCanceled(Uri uri);
	}

	/**
	 * The value -1 means not set; the code treats any id of 0 or less as absent, and an expense id
	 * of 0 or less as a new expense.
	 */
	private long mCarId = -1;
	private long mExpenseId = -1;
	/**
	 * Stays null until onActivityCreated sets today's date; saveExpense reads it through getTime.
	 */
	private Calendar mSelectedDate = null;

	private Button mBtnExpensePickDate = null;
	private TextView mLblExpenseDateValue = null;
	private EditText mTxtExpenseCost = null;
	private EditText mTxtMileage = null;
	private EditText mTxtExpenseLocation = null;
	private EditText mTxtExpenseDetail = null;
	private Spinner mSpnExpenseType = null;
	private ViewGroup mContainerTypeOther = null;
	private AutoCompleteTextView mAutocompleteExpenseTypeOther = null;
	/**
	 * The save and discard menu actions clear this so that the pause which follows them does not
	 * save a second time.
	 */
	private boolean mSaveChangesOnPause = true;

	private MeasurementUnits mMeasurementUnits = null;
	/**
	 * Format pattern for the cost field, replaced in onCreate by the pattern from
	 * MeasurementUnits.
	 */
	private String mDecimalDigits = "%.2f";

	@Override
	public void configureFragment(Uri uri) {
		// Path segment 1 holds the car id and segment 3 the expense id; for example, segments [a,
		// 5, b, 12] give car 5 and expense 12, while only three segments leave the expense id at
		// -1. A non-numeric segment throws NumberFormatException.
		long carId = -1, expenseId = -1;
		Bundle arguments = new Bundle();

		if (uri != null) {
			carId = Long.parseLong(uri.getPathSegments().get(1));
			if (uri.getPathSegments().size() > 3) {
				expenseId = Long.parseLong(uri.getPathSegments().get(3));
			}
		}

		// Only positive ids are stored, so a missing key leaves the -1 default in place when
		// onCreate runs.
		if (carId > 0) {
			arguments.putLong("vehicleId", carId);
		}
		if (expenseId > 0) {
			arguments.putLong("expenseId", expenseId);
		}

		setArguments(arguments);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Failing here at attach time means the casts to the contract in onOptionsItemSelected
		// cannot fail later.
		if (!(activity instanceof IExpenseEditFragmentContract)) {
			throw new ClassCastException(activity.toString() + "must implement IExpenseEditFragmentContract");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's menu callbacks would not run.
		setHasOptionsMenu(true);

		// Get reported arguments
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("vehicleId")) {
				mCarId = args.getLong("vehicleId");
			}
			if (args.containsKey("expenseId")) {
				mExpenseId = args.getLong("expenseId");
			}
		}

		// Get number of decimal digits
		mMeasurementUnits = new MeasurementUnits(getActivity());
		// Used by populateFields to format a stored cost.
		mDecimalDigits = mMeasurementUnits.getNumberOfDecimalDigits();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is not attached here; the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout._fragment_expense_edit, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Find the views of activity
		mBtnExpensePickDate = (Button) getView().findViewById(R.id.btnExpensePickDate);
		mLblExpenseDateValue = (TextView) getView().findViewById(R.id.lblExpenseDateValue);
		mTxtExpenseCost = (EditText) getView().findViewById(R.id.txtExpenseCost);
		mTxtMileage = (EditText) getView().findViewById(R.id.txtMileage);
		mTxtExpenseDetail = (EditText) getView().findViewById(R.id.txtExpenseDetail);
		mTxtExpenseLocation = (EditText) getView().findViewById(R.id.txtExpenseLocation);

		mSpnExpenseType = (Spinner) getView().findViewById(R.id.spnExpenseType);
		mContainerTypeOther = (ViewGroup) getView().findViewById(R.id.containerTypeOther);
		mAutocompleteExpenseTypeOther = (AutoCompleteTextView) getView().findViewById(R.id.autocompleteExpenseTypeOther);

		// Initialize UOM labels
		initializeUOMLabels();

		// Attach listener in the button for open the date picker
		mBtnExpensePickDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Show the dialog fragment
				SimpleDatePickerDialogFragment datePickerDialog = SimpleDatePickerDialogFragment.newInstance(
						mSelectedDate != null ? mSelectedDate : Calendar.getInstance(), mDateSetListener);
				datePickerDialog.show(getFragmentManager(), "datePickerDialog");
			}
		});

		// Initialize the date with the current date
		updateExpenseDate(Calendar.getInstance());

		// Attach the adapter on the spinner
		mSpnExpenseType.setAdapter(new ExpenseListAdapter(getActivity()));
		mSpnExpenseType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Item id 0 stands for a free-text type: it shows the text field. Any other id
				// clears the text and hides the field, so stale text is not kept for another type.
				if (id == 0) {
					mContainerTypeOther.setVisibility(View.VISIBLE);
					mAutocompleteExpenseTypeOther.requestFocus();
				} else {
					mAutocompleteExpenseTypeOther.setText("");
					mContainerTypeOther.setVisibility(View.GONE);
					mAutocompleteExpenseTypeOther.clearFocus();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// nop
			}
		});

		// Attach the adapter on the expense type control
		ExpenseController expenseController = new ExpenseController(getActivity());
		// Fills the suggestions with the free-text types already recorded for this car.
		String[] otherTypes = expenseController.getAllExpenseOtherTypes(mCarId);
		ArrayAdapter<String> otherTypesAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.expense_control_other_type_list_item, otherTypes);
		mAutocompleteExpenseTypeOther.setAdapter(otherTypesAdapter);

		// Check for saved instance state
		if (savedInstanceState != null) {
			restoreSavedState(savedInstanceState);
		}

		// If the user is editing an expense, fill in the form
		if (mExpenseId > 0) {
			populateFields();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Save the expense
		if (mExpenseId > 0 && mSaveChangesOnPause) {
			saveExpense();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A stored expense keeps only its id, because populateFields reloads its fields. A new
		// expense keeps every form value so that nothing typed is lost on recreation.
		outState.putLong("car_id", mCarId);

		if (mExpenseId > 0) {
			outState.putLong("_id", mExpenseId);
		} else if (mSelectedDate != null) {
			outState.putLong("date", mSelectedDate.getTimeInMillis());
			outState.putLong("type_id", mSpnExpenseType.getSelectedItemId());
			outState.putString("type_other", mAutocompleteExpenseTypeOther.getText()
					.toString());
			outState.putString("cost", mTxtExpenseCost.getText().toString());
			outState.putString("mileage", mTxtMileage.getText().toString());
			outState.putString("detail", mTxtExpenseDetail.getText().toString());
			outState.putString("location", mTxtExpenseLocation.getText().toString());
		}
	}

	private void restoreSavedState(Bundle savedInstanceState) {
		mCarId = savedInstanceState.getLong("car_id");

		// The presence of "_id" tells edit mode apart from an insertion that is still in progress.
		if (savedInstanceState.containsKey("_id")) {
			mExpenseId = savedInstanceState.getLong("_id");
			Log.d("ExpenseEditFragment", "Restoring a expense edit for the car with id " + mCarId);
		} else {
			mSelectedDate = Calendar.getInstance();
			// getLong returns 0 if the key is missing.
			mSelectedDate.setTimeInMillis(savedInstanceState.getLong("date"));
			updateExpenseDate(mSelectedDate);

			long expenseTypeId = savedInstanceState.getLong("type_id");
			mSpnExpenseType
					.setSelection(((ExpenseListAdapter) mSpnExpenseType.getAdapter()).getPositionByItemId(expenseTypeId));
			// The field is shown here directly and does not wait for the spinner listener, so
			// restored free text is visible at once.
			if (expenseTypeId == 0) {
				String otherExpenseType = savedInstanceState.getString("type_other");
				if (!TextUtils.isEmpty(otherExpenseType)) {
					mAutocompleteExpenseTypeOther.setText(otherExpenseType);
				}
				mContainerTypeOther.setVisibility(View.VISIBLE);
			}

			mTxtExpenseCost.setText(savedInstanceState.getString("cost"));
			mTxtMileage.setText(savedInstanceState.getString("mileage"));
			mTxtExpenseDetail.setText(savedInstanceState.getString("detail"));
			mTxtExpenseLocation.setText(savedInstanceState.getString("location"));

			Log.d("ExpenseEditFragment", "Restoring a expense insertion for the car with id " + mCarId);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_expense_edit, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Hide the Revert item if it is a new expense
		if (mExpenseId <= 0) {
			menu.findItem(R.id.menu_expense_edit_revert).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Uri uri;
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.menu_expense_edit_save:
			// Cleared before saving, and it stays cleared even when saveExpense returns null, so a
			// later pause will not autosave.
			mSaveChangesOnPause = false;
			uri = saveExpense();
			if (uri != null) {
				// Notify to inform the action was ended
				((IExpenseEditFragmentContract) getActivity()).onExpenseSaved(uri);
			}
			result = true;
			break;
		case R.id.menu_expense_edit_revert:
			// Reloads the stored values, which discards any unsaved edits in the form.
			populateFields();
			result = true;
			break;
		case R.id.menu_expense_edit_discard:
			mSaveChangesOnPause = false;
			uri = ContentUris.withAppendedId(ExpenseModel.getContentUri(mCarId), mExpenseId);
			// Notify to inform the action was ended
			((IExpenseEditFragmentContract) getActivity()).onExpenseEditCanceled(uri);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Fill in the TextView and EditText with the expense in edit mode
	 */
	private void populateFields() {
		// Needs both ids to be positive; if no expense is found, the form keeps its current
		// values.
		if (mCarId > 0 && mExpenseId > 0) {
			ExpenseController expenseController = new ExpenseController(getActivity());
			Expense expense = expenseController.getExpenseById(mExpenseId, mCarId);

			if (expense != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(expense.getDate());
				updateExpenseDate(calendar);
				mSpnExpenseType.setSelection(((ExpenseListAdapter) mSpnExpenseType.getAdapter())
						.getPositionByItemId(expense.getTypeId()));
				if (expense.getTypeId() == 0) {
					mContainerTypeOther.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(expense.getTypeOther())) {
						mAutocompleteExpenseTypeOther.setText(expense.getTypeOther());
					}
				}
				// Locale.ENGLISH keeps a point as the decimal separator, which Float.parseFloat in
				// saveExpense accepts; for example, 12.5 with "%.2f" becomes "12.50".
				Formatter formatter = new Formatter(Locale.ENGLISH);
				String cost = formatter.format(mDecimalDigits, expense.getCost()).toString();
				formatter.close();
				mTxtExpenseCost.setText(cost);
				mTxtMileage.setText(String.valueOf(expense.getMileage()));
				mTxtExpenseDetail.setText(String.valueOf(expense.getDetail()));
				mTxtExpenseLocation.setText(expense.getLocation());
			}
		}
	}

	private Uri saveExpense() {
		Uri uri = null;
		if (validate()) {
			float cost = 0;
			int mileage = 0;
			try {
				// validate has already required a cost. Mileage is optional and stays 0 when
				// empty. A parse failure shows a toast and returns null before anything is stored.
				cost = Float.parseFloat(mTxtExpenseCost.getText().toString().trim());
				if (!TextUtils.isEmpty(mTxtMileage.getText())) {
					mileage = Integer.parseInt(mTxtMileage.getText().toString().trim());
				}
			} catch (NumberFormatException e) {
				Log.e("ExpenseEditFragment", e.getMessage());
				Toast.makeText(getActivity(), "Invalid number", Toast.LENGTH_SHORT).show();
				return null;
			}

			Expense expense = new Expense();
			expense.setCarId(mCarId);
			expense.setCost(cost);
			// mSelectedDate is never null at this point, because onActivityCreated always sets it.
			expense.setDate(mSelectedDate.getTime());
			expense.setTypeId(mSpnExpenseType.getSelectedItemId());
			String expenseTypeOther = mAutocompleteExpenseTypeOther.getText().toString().trim();
			// Free text is stored only for type id 0 and only when it is not blank.
			if (expense.getTypeId() == 0 && !TextUtils.isEmpty(expenseTypeOther)) {
				expense.setTypeOther(expenseTypeOther);
			}
			expense.setMileage(mileage);
			expense.setDetail(mTxtExpenseDetail.getText().toString().trim());
			expense.setLocation(mTxtExpenseLocation.getText().toString().trim());
			// An id is set only for an update; an insert leaves the id to the controller.
			if (mExpenseId > 0) {
				expense.setId(mExpenseId);
			}
			ExpenseController expenseController = new ExpenseController(getActivity());

			try {
				if (mExpenseId <= 0) { // Insert
					// The insert returns the URI of the new row; an update has no result, so its
					// URI is built from the car's content URI and the expense id.
					uri = expenseController.insertExpense(expense);
					// Toast
					Toast.makeText(getActivity(), getResources().getString(R.string.car_tab_exp_save_text),
							Toast.LENGTH_LONG).show();
					Log.d("ExpenseEditFragment", "Added new expense for car_id " + expense.getCarId());
				} else { // Update
					expenseController.updateExpense(expense);
					uri = ContentUris.withAppendedId(ExpenseModel.getContentUri(mCarId), expense.getId());
					// Toast
					Toast.makeText(getActivity(), getResources().getString(R.string.car_tab_exp_update_text),
							Toast.LENGTH_LONG).show();
					Log.d("ExpenseEditFragment", "Expense with id " + mExpenseId + " was updated for car_id "
							+ expense.getCarId());
				}
			} catch (Exception e) {
				// Any persistence failure leaves uri null, so the host activity is not notified.
				Log.e("ExpenseEditFragment", e.getMessage());
				Toast.makeText(getActivity(), "Error: Could not save the expense", Toast.LENGTH_LONG).show();
			}
		}
		// Returns null when validation fails, a number does not parse or persistence throws. The
		// save menu action notifies the activity only for a non-null URI.
		return uri;
	}

	private boolean validate() {
		// Checks only that the cost is not empty; whether it parses as a number is checked in
		// saveExpense.
		boolean result = false;
		Resources resources = getResources();

		if (TextUtils.isEmpty(mTxtExpenseCost.getText())) {
			Toast.makeText(
					getActivity(),
					resources.getString(R.string.blank_field_error_message,
							resources.getString(R.string.car_tab_exp_cost)), Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}

		return result;
	}

	private void initializeUOMLabels() {
		TextView lblMileage = (TextView) getView().findViewById(R.id.lblMileage);
		// The mileage label shows the user's distance unit.
		lblMileage.setText(getString(R.string.car_mileage, mMeasurementUnits.getTraveledDistanceUnity()));
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The callback can arrive after the activity has gone away or while it is finishing,
			// when the views can no longer be updated.
			if (getActivity() != null && !getActivity().isFinishing()) {
				Calendar date = Calendar.getInstance();
				// Calendar.set keeps the current time of day; both DatePicker and Calendar number
				// months from zero.
				date.set(year, month, day);
				updateExpenseDate(date);
			}
		}
	};

	private void updateExpenseDate(Calendar date) {
		// The label uses the device's short date format.
		mSelectedDate = date;
		String selectedDate = DateFormat.getDateFormat(getActivity()).format(date.getTime());
		mLblExpenseDateValue.setText(selectedDate);
	}
}
