/*
 * Lists one vehicle's reminders from a cursor loader and offers add, edit, delete and a detail
 * view. The car id flows from a URI into the arguments, then into mCarId and on into the saved
 * state, and every controller call and reminder URI is built from it. Add and edit are passed to
 * the host activity through IReminderListFragmentContract. Delete and the detail dialog are
 * handled here through ReminderController.
 */
package br.com.ralnolor.presentation.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.controller.ReminderController;
import br.com.ralnolor.core.Reminder;
import br.com.ralnolor.presentation.adapter.ReminderListAdapter;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.ReminderModel;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class ReminderListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
IConfigurableFragment {

    /**
     * A Long, so null can mean "no car supplied". onCreate only logs that case and does not stop
     * the fragment.
     */
    private Long mCarId = null;

    private ReminderListAdapter mAdapter = null;

    /**
     * Only path segment 1 is read, as the vehicle id; a null URI or a non-positive id leaves the
     * arguments empty.
     */
    @Override
    public void configureFragment(Uri uri) {
        long vehicleId = -1;

        Bundle args = new Bundle();
        if (uri != null) {
            vehicleId = Long.parseLong(uri.getPathSegments().get(1));
        }
        if (vehicleId > 0) {
            args.putLong("vehicle_id", vehicleId);
        }

        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Enforced here because the menu handlers cast getActivity() to this contract.
        if (!(activity instanceof IReminderListFragmentContract)) {
            throw new ClassCastException(activity.toString() + "must implement IReminderListFragmentContract");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey("vehicle_id")) {
            mCarId = args.getLong("vehicle_id");
        }

        setHasOptionsMenu(true);

        if (mCarId == null) {
            Log.e("ReminderListFragment", "No car id was supplied. Can not start the reminder control tab.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout._fragment_reminder_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state overrides the argument value. Bundle.getLong returns 0 if "car_id" was never
        // written.
        if (savedInstanceState != null) {
            mCarId = savedInstanceState.getLong("car_id");
        }

        // The adapter starts without a cursor; loader 0 supplies one in onLoadFinished. initLoader
        // reuses an existing loader with that id instead of creating a new one.
        mAdapter = new ReminderListAdapter(getActivity(), null);
        setListAdapter(mAdapter);

        registerForContextMenu(getListView());
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ReminderListFragment", "Starting to control the reminder list for car with id " + mCarId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCarId != null) {
            outState.putLong("car_id", mCarId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_reminder_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        // Hands the host the car's reminder collection URI; the editor decides what to create.
        if (R.id.menu_reminder_list_add == item.getItemId()) {
            ((IReminderListFragmentContract) getActivity()).onNewReminderRequested(ReminderModel
                    .getContentUri(mCarId));
            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Edit and delete are offered only when the adapter has a row at the pressed position. Ids
        // 101 and 102 must match the cases in onContextItemSelected.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        if (cursor != null) {
            menu.add(0, 101, 0, R.string.car_list_contex_menu_edit);
            menu.add(0, 102, 0, R.string.car_list_contex_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean retVal = false;

        switch (item.getItemId()) {
            case 101:
                // info.id is the adapter's item id for the row, used as the reminder id in the
                // edit URI.
                Uri uri = ContentUris.withAppendedId(ReminderModel.getContentUri(mCarId), info.id);
                ((IReminderListFragmentContract) getActivity()).onEditReminderRequested(uri);
                retVal = true;
                break;
            case 102:
                showConfirmDeleteDialog(info.id);
                retVal = true;
                break;
            default:
                retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter item id is taken as the reminder id to look up.
        showDetailDialog(id);
    }

    /**
     * Shows nothing when the reminder is not found. The "when" text joins the mileage with its
     * unit and the date using the conjunction string. A 5000 mileage with a date gives "5000
     * <unit> <conjunction> <date>", and either part alone appears without the conjunction.
     */
    private void showDetailDialog(long id) {
        ReminderController remController = new ReminderController(getActivity());
        Reminder reminder = remController.getReminderById(id, mCarId);
        if (reminder != null) {
            MeasurementUnits units = new MeasurementUnits(getActivity());

            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_reminder_detail, null);

            TextView lblReminderType = (TextView) view.findViewById(R.id.lblReminderTypeValue);
            TextView lblReminderWhen = (TextView) view.findViewById(R.id.lblReminderWhenValue);
            TextView lblReminderDetail = (TextView) view.findViewById(R.id.lblReminderDetailValue);
            TextView lblReminderAlertHint = (TextView) view.findViewById(R.id.lblReminderAlertHint);

            lblReminderType.setText(getResources().getStringArray(R.array.car_tab_rem_type)[reminder.getType()
                    .getValue()]);

            String when = "";
            if (reminder.getMileage() > 0) {
                when += String.format("%s %s", reminder.getMileage(), units.getDistanceUnityCode());
            }
            if (reminder.getDate() != null) {
                if (reminder.getMileage() > 0) {
                    when += " " + getString(R.string.exclusive_field_conjunction) + " ";
                }
                when += DateFormat.getDateFormat(getActivity()).format(reminder.getDate());
            }
            lblReminderWhen.setText(when);

            String details;
            // The "[auto_oil]" marker in stored details is swapped for its localized sentence
            // before display.
            if (!TextUtils.isEmpty(reminder.getDetails()) && reminder.getDetails().contains("[auto_oil]")) {
                details = reminder.getDetails().replace("[auto_oil]",
                        getString(R.string.car_tab_rem_auto_oil_reminder));
                lblReminderDetail.setText(details);
            } else {
                lblReminderDetail.setText(reminder.getDetails());
            }

            // Fills the hint resource with fixed values and the distance unit code.
            lblReminderAlertHint.setText(String.format(getString(R.string.car_tab_rem_alert_info_hint,
                    500, units.getDistanceUnityCode(), 2)));

            new AlertDialog.Builder(getActivity()).setTitle(R.string.car_tab_rem_info_dialog_title).setView(view)
            .setPositiveButton(R.string.close, null).show();
        }
    }

    /**
     * The reminder is deleted only from the positive button; the negative button has no listener
     * and just closes the dialog.
     */
    private void showConfirmDeleteDialog(final long reminderId) {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_delete).setMessage(R.string.user_confirm)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ReminderController controller = new ReminderController(getActivity());
                controller.deleteReminder(reminderId, mCarId);
                Toast.makeText(getActivity(), R.string.car_tab_rem_delete_text, Toast.LENGTH_LONG).show();
            }
        }).setNegativeButton(R.string.no, null).show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        ReminderController controller = new ReminderController(getActivity());
        return controller.getReminderListLoader(mCarId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    /**
     * Drops the adapter's reference to the cursor when the loader is reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Both callbacks receive a reminder URI built with ReminderModel.getContentUri. Edit appends
     * the row id; add passes the car's reminder collection URI.
     */
    public interface IReminderListFragmentContract {
        void onNewReminderRequested(Uri uri);

        void onEditReminderRequested(Uri uri);
    }
}
