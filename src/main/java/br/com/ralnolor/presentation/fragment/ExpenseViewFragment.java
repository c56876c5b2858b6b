/*
 * Shows a car's expenses one per page in a swipeable pager, fed by a cursor loader over that car's
 * expense list. configureFragment turns a URI into arguments, onCreate reads them, and
 * onActivityCreated restores saved state, builds the adapter and starts loader 0. onLoadFinished
 * hands the cursor to the adapter and jumps once to a remembered expense. The inner adapter
 * inflates and fills each page. Add and edit are passed to the hosting activity, which must
 * implement the contract, while delete runs here after a confirmation dialog.
 */
package br.com.ralnolor.presentation.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.controller.ExpenseController;
import br.com.ralnolor.core.Expense;
import br.com.ralnolor.presentation.adapter.GenericCursorPagerAdapter;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.ExpenseModel;
import br.com.ralnolor.util.ImprovedCalendar;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

public class ExpenseViewFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, IConfigurableFragment {
	/**
	 * -1 means no car was given. It is used to query, add, edit and delete expenses.
	 */
	private long mCarId = -1;
	/**
	 * Id of the expense to show after the next load. It is -1 when there is nothing to restore and
	 * is reset to -1 once applied.
	 */
	private long mCurrentItemId = -1;
	private ExpensePagerAdapter mAdapter = null;
	/**
	 * These label fields point at the views of the page most recently set up by
	 * initializePageView, which reassigns them for every page it fills.
	 */
	private TextView mLblExpenseDateValue = null;
	private TextView mLblDateDiff = null;
	private TextView mLblExpenseTypeValue = null;
	private TextView mLblExpenseTypeOther = null;
	private TextView mLblExpenseTypeOtherValue = null;
	private TextView mLblExpenseCostValue = null;
	private TextView mLblMileageValue = null;
	private TextView mLblExpenseDetailValue = null;
	private TextView mLblExpenseLocationValue = null;
	private ViewPager mPagerExpense = null;
	private MeasurementUnits mMeasurementUnits = null;
	/**
	 * Format pattern for the cost, replaced by the unit setting in onActivityCreated.
	 */
	private String mDecimalDigits = "%.2f";

	/**
	 * Callbacks the hosting activity must provide; onAttach rejects any other activity.
	 */
	public interface IExpenseViewFragmentContract {
		void onNewExpenseRequested(Uri carUri);

		void onEditExpenseRequested(Uri carUri);
	}

	@Override
	public void configureFragment(Uri args) {
		// Path segment 1 holds the car id and segment 3, when present, the expense id. For
		// example, segments [x, 7, y, 42] give vehicle_id 7 and item_id 42. Ids that are not
		// positive are left out, so onCreate keeps its -1 defaults.
		long carId = -1;
		long itemId = -1;
		Bundle newArgs = new Bundle();
		if (args != null) {
			carId = Long.parseLong(args.getPathSegments().get(1));
			if (args.getPathSegments().size() > 3)
				itemId = Long.parseLong(args.getPathSegments().get(3));
		}
		if (carId > 0)
			newArgs.putLong("vehicle_id", carId);
		if (itemId > 0)
			newArgs.putLong("item_id", itemId);
		setArguments(newArgs);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checking here means the casts to the contract in onOptionsItemSelected cannot fail
		// later.
		if (!(activity instanceof IExpenseViewFragmentContract)) {
			throw new ClassCastException(activity.toString()
					+ "must implement IExpenseViewFragmentContract");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("vehicle_id"))
				mCarId = args.getLong("vehicle_id");
			if (args.containsKey("item_id"))
				mCurrentItemId = args.getLong("item_id");
		}
		// Without this the options menu callbacks below are never invoked.
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout._fragment_expense_view, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Saved state overrides the arguments. A missing item_id keeps the value read in onCreate.
		if (savedInstanceState != null) {
			mCarId = savedInstanceState.getLong("car_id");
			mCurrentItemId = savedInstanceState.getLong("item_id", mCurrentItemId);
		}
		mMeasurementUnits = new MeasurementUnits(getActivity());
		// Read before the adapter exists, so every page formats its cost with the user's setting.
		mDecimalDigits = mMeasurementUnits.getNumberOfDecimalDigits();
		// Starts with no cursor; rows arrive through onLoadFinished.
		mAdapter = new ExpensePagerAdapter(getActivity(), null);
		mPagerExpense = (ViewPager) getView().findViewById(R.id.pagerExpense);
		mPagerExpense.setAdapter(mAdapter);
		// Loader 0 reports back to this fragment's callbacks.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onPause() {
		// The remembered id lets onLoadFinished return to the same expense after the list reloads,
		// even if its position has changed.
		super.onPause();
		// save the current item id
		mCurrentItemId = mAdapter.getItemId(mPagerExpense
				.getCurrentItem());
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("ExpenseViewFragment", "Starting to control the expense for car with id "
				+ mCarId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys differ from the argument keys ("vehicle_id") that onCreate reads.
		outState.putLong("car_id", mCarId);
		outState.putLong("item_id", mCurrentItemId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_expense_view, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		// Guaranteed to be the contract by the check in onAttach.
		IExpenseViewFragmentContract contractListener = (IExpenseViewFragmentContract) getActivity();
		switch (item.getItemId()) {
		case R.id.menu_expense_view_add:
			contractListener
					.onNewExpenseRequested(ExpenseModel.getContentUri(mCarId));
			break;
		case R.id.menu_expense_view_edit:
			// get current expense id
			long expenseId = mAdapter.getItemId(mPagerExpense
					.getCurrentItem());
			// Appends the expense id to the car's expense URI, e.g. id 42 is added as the last
			// path segment.
			Uri data = ContentUris.withAppendedId(
					ExpenseModel.getContentUri(mCarId), expenseId);
			contractListener.onEditExpenseRequested(data);
			break;
		case R.id.menu_expense_view_delete:
			// Nothing is deleted until the user confirms in the dialog.
			showConfirmDeleteDialog();
			break;
		default:
			// Unhandled items go to the superclass, and its result is returned.
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		ExpenseController ctrl = new ExpenseController(getActivity());
		long expenseCount = ctrl.getExpenseCount(mCarId);
		// Edit and delete act on the current page, so they are shown only while the car has
		// expenses. The count is queried each time the menu is prepared.
		menu.findItem(R.id.menu_expense_view_delete).setVisible(expenseCount > 0);
		menu.findItem(R.id.menu_expense_view_edit).setVisible(expenseCount > 0);
	}

	/**
	 * A null expense leaves the page unchanged. The "other" labels are hidden first and shown only
	 * for type 0 with non-empty text. The type id indexes the car_tab_exp_type array, so type 0
	 * selects its first entry. Mileage, detail and location are set only when present; otherwise
	 * the layout's text stays.
	 */
	private void fillData(Expense expense) {
		if (expense != null) {
			mLblExpenseTypeOther.setVisibility(View.INVISIBLE);
			mLblExpenseTypeOtherValue.setVisibility(View.INVISIBLE);
			Calendar date = Calendar.getInstance();
			date.setTime(expense.getDate());
			updateExpenseDate(date);
			String strExpenseCost = String.format(mDecimalDigits,
					expense.getCost());
			mLblExpenseCostValue.setText(strExpenseCost);
			mLblExpenseTypeValue.setText(getResources().getStringArray(
					R.array.car_tab_exp_type)[(int) expense.getTypeId()]);
			// other?
			if (expense.getTypeId() == 0
					&& !TextUtils.isEmpty(expense.getTypeOther())) {
				mLblExpenseTypeOther.setVisibility(View.VISIBLE);
				mLblExpenseTypeOtherValue.setVisibility(View.VISIBLE);
				mLblExpenseTypeOtherValue.setText(expense.getTypeOther());
			}
			// load mileage?
			if (expense.getMileage() > 0)
				mLblMileageValue.setText(String.valueOf(expense.getMileage()));
			// load detail?
			if (!TextUtils.isEmpty(expense.getDetail()))
				mLblExpenseDetailValue.setText(expense.getDetail());
			// load location?
			if (!TextUtils.isEmpty(expense.getLocation()))
				mLblExpenseLocationValue.setText(expense.getLocation());
		}
	}

	/**
	 * Uses the pager's current position when the user confirms, so it removes whichever expense is
	 * then on screen.
	 */
	private void deleteExpense() {
		ExpenseController ctrl = new ExpenseController(getActivity());
		long expenseId = mAdapter.getItemId(mPagerExpense
				.getCurrentItem());
		ctrl.deleteExpense(expenseId, mCarId);
		Toast.makeText(this.getActivity(), R.string.car_tab_exp_delete_text,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Formats the date in the device's date format, then counts day periods from the expense to
	 * today. A count of 1 shows "yesterday", 3 shows the plural text with 3, and 0 shows "today".
	 * A negative count, meaning a future date, leaves the label as it was.
	 */
	private void updateExpenseDate(Calendar date) {
		String strExpenseDate = DateFormat.getDateFormat(getActivity()).format(
				date.getTime());
		mLblExpenseDateValue.setText(strExpenseDate);
		// getting the date difference
		ImprovedCalendar today = new ImprovedCalendar(System.currentTimeMillis());
		ImprovedCalendar expenseDate = new ImprovedCalendar(
				date.getTimeInMillis());
		long diffDateVal = expenseDate.diffDayPeriods(today);
		if (diffDateVal > 0) {
			if(diffDateVal == 1l)
				mLblDateDiff.setText(getString(R.string.car_tab_view_date_diff_yesterday));
			else
				mLblDateDiff.setText(getString(
						R.string.car_tab_view_date_diff_plural, diffDateVal));
		} else if (diffDateVal == 0)
			mLblDateDiff.setText(R.string.car_tab_view_date_diff_today);
	}

	/**
	 * Must run before fillData, which writes into the labels bound here.
	 */
	private void initializePageView(ViewGroup rootLayout) {
		initializeUOMLabels(rootLayout);
		mLblExpenseDateValue = (TextView) rootLayout
				.findViewById(R.id.lblExpenseDateValue);
		mLblDateDiff = (TextView) rootLayout
				.findViewById(R.id.lblDateDiff);
		mLblExpenseTypeValue = (TextView) rootLayout
				.findViewById(R.id.lblExpenseTypeValue);
		mLblExpenseTypeOther = (TextView) rootLayout
				.findViewById(R.id.lblExpenseTypeOther);
		mLblExpenseTypeOtherValue = (TextView) rootLayout
				.findViewById(R.id.lblExpenseTypeOtherValue);
		mLblExpenseCostValue = (TextView) rootLayout
				.findViewById(R.id.lblExpenseCostValue);
		mLblMileageValue = (TextView) rootLayout
				.findViewById(R.id.lblMileageValue);
		mLblExpenseDetailValue = (TextView) rootLayout
				.findViewById(R.id.lblExpenseDetailValue);
		mLblExpenseLocationValue = (TextView) rootLayout
				.findViewById(R.id.lblExpenseLocationValue);
	}

	private void initializeUOMLabels(ViewGroup rootLayout) {
		// Unit of Measurement labels
		TextView lblMileage = (TextView) rootLayout.findViewById(R.id.lblMileage);
		// Adds the distance unit from MeasurementUnits to the mileage caption.
		lblMileage.setText(getString(R.string.car_mileage,
				mMeasurementUnits.getTraveledDistanceUnity()));
	}

	private void showConfirmDeleteDialog() {
		// Yes calls deleteExpense. No has no listener and only dismisses the dialog.
		new AlertDialog.Builder(this.getActivity())
				.setTitle(R.string.menu_delete)
				.setMessage(R.string.user_confirm)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteExpense();
							}

						}).setNegativeButton(R.string.no, null).show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id and args are ignored; the loader always lists the expenses of mCarId.
		ExpenseController ctrl = new ExpenseController(getActivity());
		return ctrl.getExpenseListLoader(mCarId);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// switch the old cursor
		mAdapter.swapCursor(cursor);
		// anything to be shown?
		if (cursor.getCount() <= 0)
			mPagerExpense.setVisibility(View.GONE);
		else {
			mPagerExpense.setVisibility(View.VISIBLE);
			// Jumps to the remembered expense, e.g. id 42 maps to its page through
			// getItemPosition. The id is then cleared so later reloads do not pull the pager back.
			if (mCurrentItemId > 0) {
				mPagerExpense.setCurrentItem(
						mAdapter.getItemPosition(mCurrentItemId), false);
				mCurrentItemId = -1;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// switch the old cursor
		mAdapter.swapCursor(null);
	}

	/**
	 * Supplies the page layout and fills each page from its cursor row using the fragment's
	 * helpers.
	 */
	private class ExpensePagerAdapter extends GenericCursorPagerAdapter {

		public ExpensePagerAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public int getItemResource() {
			return R.layout._fragment_expense_view_page;
		}

		@Override
		public void initializeItemView(ViewGroup layout, Cursor c) {
			initializePageView(layout);
			// Builds an Expense from the cursor's current row, which is the row for this page.
			fillData(ExpenseController.fillExpense(c));
		}

	}
}
