/*
 * Shows every vehicle in a single-choice list fed by a cursor loader. It hands selecting, adding
 * and editing to its activity as car URIs through IVehicleListFragmentContract. Deletion is
 * confirmed and carried out here. mVehicleId starts as the configured URI's vehicle and follows
 * each tap. After every load, the matching row is checked again, so the mark survives re-queries.
 * Unlike the refueling list, the selected id is not written to the saved state, so a recreated
 * fragment starts again from the arguments' id. The host must implement the contract, which
 * onAttach checks.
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
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.ralnolor.controller.CarController;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.CarModel;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Lists the vehicles through a cursor loader. Tapping a row selects the vehicle, the menu adds
 * one, and the context menu edits or deletes one.
 */
public class VehicleListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
IConfigurableFragment {

    /**
     * The selected vehicle, -1 for none; its row is marked when the list loads.
     */
    private long mVehicleId = -1;

    /**
     * Created with no cursor in onActivityCreated; each load swaps a new cursor in.
     */
    private SimpleCursorAdapter mAdapter = null;

    @Override
    public void configureFragment(Uri uri) {
        Bundle args = new Bundle();
        // A null URI leaves no vehicle_id, so mVehicleId stays -1 and no row is checked. A segment
        // that is not a number throws NumberFormatException.
        if (uri != null) {
            args.putLong("vehicle_id", Long.parseLong(uri.getPathSegments().get(1)));
        }
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked at attach time, so the casts of getActivity() in the handlers do not fail.
        if (!(activity instanceof IVehicleListFragmentContract)) {
            throw new ClassCastException(activity.toString() + "must implement IVehicleListFragmentContract");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Read in onCreate, before the loader's first result uses it to mark a row.
        if (args != null && args.containsKey("vehicle_id")) {
            mVehicleId = args.getLong("vehicle_id");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout._fragment_vehicle_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The columns tag, brand and model fill the three labels by their position in the two
        // arrays. Flags 0 means the adapter registers no content observer of its own, so updates
        // come only through the loader.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout._fragment_vehicle_list_item, null,
                new String[]{"tag", "brand", "model"},
                new int[]{R.id.lblVehicleTag, R.id.lblVehicleBrand, R.id.lblVehicleModel}, 0);
        setListAdapter(mAdapter);

        // Single choice lets setItemChecked mark one row; checking another row moves the mark.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A long press on a row then opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_vehicle_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_vehicle_list_add == item.getItemId()) {
            ((IVehicleListFragmentContract) getActivity()).onNewVehicleRequested(CarModel.CONTENT_URI);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Ids 101 and 102 are matched in onContextItemSelected.
        menu.add(0, 101, 0, R.string.car_list_contex_menu_edit);
        menu.add(0, 102, 0, R.string.car_list_contex_menu_delete);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // info.id is the row id of the long-pressed item, taken from the cursor adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case 101:
                ((IVehicleListFragmentContract) getActivity()).onEditVehicleRequested(
                        ContentUris.withAppendedId(CarModel.CONTENT_URI, info.id));
                return true;
            case 102:
                // Nothing is removed until the user confirms in the dialog.
                showConfirmDeleteDialog(info.id);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Stored before the activity is told, so that the next load checks this row again.
        mVehicleId = id;
        ((IVehicleListFragmentContract) getActivity()).onVehicleSelected(
                ContentUris.withAppendedId(CarModel.CONTENT_URI, id));
    }

    private void showConfirmDeleteDialog(final long vehicleId) {
        // No has no listener, so it only closes the dialog.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_delete).setMessage(R.string.user_confirm)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The vehicle goes with all its records.
                new CarController(getActivity()).deleteCar(vehicleId);

                // In two panes the action menu and its screen still show the deleted vehicle.
                ActionMenuFragment menuFragment = (ActionMenuFragment) getFragmentManager()
                        .findFragmentById(R.id.fragment_actions_menu);
                // The fragment is null when the layout has no action menu. The menu is reset only
                // if the deleted vehicle is the selected one. mVehicleId itself is not cleared
                // here.
                if (menuFragment != null && vehicleId == mVehicleId) {
                    menuFragment.resetActionMenu();
                }
            }
        }).setNegativeButton(R.string.no, null).show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads all vehicles, with no filter by selection.
        return new CarController(getActivity()).getVehicleListLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);

        // Scans every row. With no match, for example -1 or a deleted id, no row is checked.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItemId(i) == mVehicleId) {
                getListView().setItemChecked(i, true);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor so the list holds no reference to one the loader closes.
        mAdapter.swapCursor(null);
    }

    /**
     * Implemented by the host activity. Each call receives a car URI: the collection URI for a new
     * vehicle, or a URI with the id appended.
     */
    public interface IVehicleListFragmentContract {
        void onVehicleSelected(Uri uri);

        void onNewVehicleRequested(Uri uri);

        void onEditVehicleRequested(Uri uri);
    }
}
