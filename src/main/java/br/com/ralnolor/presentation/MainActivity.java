/*
 * Runs the vehicle manager's main screen in one of two modes: single-pane, where list callbacks
 * start other activities through intents, and multi-pane, where list and edit fragments take turns
 * in one container. onCreate picks the mode by whether the inflated layout has a views container.
 * It then rebuilds the vehicles container from the current vehicle id and container mode (1 for
 * list, 2 otherwise) that onSaveInstanceState stored. In multi-pane mode, new and edit requests
 * push an edit fragment onto the back stack, and save or cancel pops it. Startup also seeds
 * first-run preferences.
 */
package br.com.ralnolor.presentation;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import br.com.ralnolor.presentation.fragment.ActionMenuFragment;
import br.com.ralnolor.presentation.fragment.VehicleEditFragment;
import br.com.ralnolor.presentation.fragment.VehicleListFragment;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.CarModel;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

public class MainActivity extends BaseVehicleManagerActivity implements
        VehicleEditFragment.IVehicleEditFragmentContract,
        VehicleListFragment.IVehicleListFragmentContract {

    /**
     * Set only in onCreate. Every contract callback branches on it, and onSaveInstanceState writes
     * its keys only when it is true, so a single-pane restore always takes the fresh-start list
     * path.
     */
    private boolean mIsMultiPaneView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_no_ads);

        /*
         * Drop any fragment restored into the views container
         */
        if (savedInstanceState != null) {
            // The removal is committed as a transaction, so it runs after onCreate returns rather
            // than at once.
            Fragment restoredFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.container_views);
            if (restoredFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(restoredFragment).commit();
            }
        }

        /*
         * The views container only exists in the multi-pane layout, so its
         * presence determines which fragments to use.
         */
        View viewsPane = findViewById(R.id.container_views);
        if (viewsPane != null) {
            mIsMultiPaneView = true;
        }

        // In single-pane mode a new list fragment always replaces whatever the framework restored,
        // so no saved selection is used.
        if (!mIsMultiPaneView) {
            VehicleListFragment listFragment = new VehicleListFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_vehicles, listFragment).commit();
        } else {
            // container mode 1 = list fragment, anything else = edit fragment. The edit fragment
            // restored with its vehicle and state stays; a new one is made only if none came back.
            if (savedInstanceState != null
                    && 1 != savedInstanceState
                            .getInt("vehicles_container_mode", 1)) {
                if (getSupportFragmentManager().findFragmentById(R.id.container_vehicles) == null) {
                    VehicleEditFragment editFragment = new VehicleEditFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container_vehicles, editFragment).commit();
                }
            } else {
                
                // Taken on a fresh start (null bundle) or when mode 1 was saved. For example, a
                // saved id of 7 becomes CONTENT_URI with 7 appended; the list is configured with
                // it, and onVehicleSelected rebuilds the action menu and reminders for it.
                VehicleListFragment listFragment = new VehicleListFragment();
                if (savedInstanceState != null) {
                    long vehicleId = savedInstanceState.getLong(
                            "current_vehicle_id", -1L);
                    // Runs even when the key is missing and the -1 default comes back; only the
                    // selection below needs a positive id.
                    setCurrentVehicle(vehicleId, false);

                    if (vehicleId > 0) {
                        Uri vehicleUri = ContentUris.withAppendedId(
                                CarModel.CONTENT_URI, vehicleId);
                        listFragment.configureFragment(vehicleUri);
                        // Called before the list fragment is committed, so it cannot rely on the
                        // list being attached yet.
                        onVehicleSelected(vehicleUri);
                    }
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container_vehicles, listFragment)
                        .commit();
            }
        }

        /*
         * Set initial preference values if such preferences do not exist yet
         */
        initializePreferences();

        /*
         * Show App's About dialog
         */
        Preferences.showAboutDialog(this, true);

    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Apart from logging, this is the same as the inherited behaviour.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("RalnolorMainActivity", "Ralnolor Main Activity is resuming");
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Only the multi-pane layout saves state. A null container, as well as an edit fragment,
        // is stored as mode 2, and onCreate treats any value but 1 as edit mode.
        super.onSaveInstanceState(state);
        /*
         * save current vehicle and container mode
         */
        if (mIsMultiPaneView) {
            state.putLong("current_vehicle_id",
                    getCurrentVehicleID());

            FragmentManager fm = getSupportFragmentManager();
            Fragment displayedFragment = fm
                    .findFragmentById(R.id.container_vehicles);

            if (displayedFragment instanceof VehicleListFragment) {
                state.putInt("vehicles_container_mode", 1);
            } else {
                state.putInt("vehicles_container_mode", 2);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds the activity_main items after the base activity's own menu setup; returning true
        // lets the menu be shown.
        getSupportMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the preferences item is handled here. Every other id goes to the base activity, and
        // its result is returned unchanged.
        final int menuItemId = menuItem.getItemId();
        boolean ret = true;

        switch (menuItemId) {

        case R.id.menu_main_preferences:

            Intent nextActivityIntent = new Intent(this, Preferences.class);
            startActivity(nextActivityIntent);
            break;

        default:
            ret = super.onOptionsItemSelected(menuItem);
            break;
        }

        return ret;
    }

    /**
     * Writes only keys that are absent, so values already saved are never overwritten.
     * prefMeasureSystem is stored as a string: "0" for English and "1" for every other language.
     * For example, a French locale falls to the else branch and gets "1", the same as pt, it and
     * es.
     */
    private void initializePreferences() {

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());

        /*
         * Set default Measure System according to current locale
         */
        final Locale deviceLocale = Locale.getDefault();
        if (!sharedPrefs
                .contains("prefMeasureSystem")) {
            SharedPreferences.Editor prefEditor = sharedPrefs.edit();

            if ("en".equalsIgnoreCase(deviceLocale
                    .getLanguage())) { // English language
                prefEditor.putString("prefMeasureSystem",
                        String.valueOf(0));
            } else if ("pt"
                    .equalsIgnoreCase(deviceLocale.getLanguage())) { // Portuguese
                                                               // language
                prefEditor.putString("prefMeasureSystem",
                        String.valueOf(1));
            } else if ("it"
                    .equalsIgnoreCase(deviceLocale.getLanguage())) { // Italian
                                                               // language
                prefEditor.putString("prefMeasureSystem",
                        String.valueOf(1));
            } else if ("es"
                    .equalsIgnoreCase(deviceLocale.getLanguage())) { // Spanish
                                                               // language
                prefEditor.putString("prefMeasureSystem",
                        String.valueOf(1));
            } else { // if language is not in our list, use the same
                     // default as above
                prefEditor.putString("prefMeasureSystem",
                        String.valueOf(1));
            }
            // SharedPreferences.commit writes synchronously, so the default is on disk before the
            // About dialog is requested.
            prefEditor.commit();
        }
        /*
         * Set initial value for popup display
         */
        if (!sharedPrefs.contains("prefStartupPopupVersion")) {
            SharedPreferences.Editor prefEditor = sharedPrefs.edit();

            // Seeded with 0 when missing; once present, it is never reset here.
            prefEditor.putInt(
                    "prefStartupPopupVersion", 0);
            prefEditor.commit();
        }
    }

    @Override
    public void onVehicleSelected(Uri selectedVehicle) {

        // A null URI is ignored in both modes.
        if (selectedVehicle != null) {

            if (mIsMultiPaneView) {

                /*
                 * Vehicle ID is the second path segment of the URI
                 */
                long vehicleId = Long.parseLong(selectedVehicle
                        .getPathSegments().get(1));
                // For path segments [x, "12"] the id is 12. A URI with fewer than two segments, or
                // a non-numeric second segment, throws instead of selecting.
                setCurrentVehicle(vehicleId, true);

                // The menu fragment is looked up by its own id and may be absent, so every use
                // below is null-checked.
                ActionMenuFragment menuFragment = (ActionMenuFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_actions_menu);

                if (menuFragment != null) {
                    menuFragment.initializeActionMenu(selectedVehicle);
                }

                /*
                 * Show active reminders
                 */
                showActiveReminders(selectedVehicle);
            } else {
                // Single-pane mode hands the URI to whichever activity handles ACTION_VIEW for it.
                Intent startIntent = new Intent(Intent.ACTION_VIEW,
                        selectedVehicle);
                startActivity(startIntent);
            }
        }
    }

    @Override
    public void onNewVehicleRequested(Uri newVehicleUri) {
        // While an edit fragment is shown, the action menu is disabled. addToBackStack lets
        // onVehicleSaved or onVehicleEditCanceled pop back to the fragment it replaced. While it
        // is displayed, a save records container mode 2.
        if (mIsMultiPaneView) {

            ActionMenuFragment menuFragment = (ActionMenuFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_actions_menu);
            if (menuFragment != null) {
                menuFragment.disableActionMenu();
            }

            // Replacing it with a new fragment each time means the edit fragment keeps no state
            // from an earlier request.
            VehicleEditFragment editFragment = new VehicleEditFragment();
            editFragment.configureFragment(newVehicleUri);

            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.container_vehicles, editFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            /*
             * Adds the transaction to the back stack so user can navigate back
             */
            transaction.addToBackStack(null);

            transaction.commit();
        } else {
            Intent startIntent = new Intent(Intent.ACTION_INSERT,
                    newVehicleUri);
            startActivity(startIntent);
        }

    }

    /**
     * Follows the same steps as onNewVehicleRequested, differing only in the URI passed and in
     * using ACTION_EDIT in single-pane mode.
     */
    @Override
    public void onEditVehicleRequested(Uri editedVehicleUri) {
        if (mIsMultiPaneView) {

            ActionMenuFragment menuFragment = (ActionMenuFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_actions_menu);
            if (menuFragment != null) {
                menuFragment.disableActionMenu();
            }

            VehicleEditFragment editFragment = new VehicleEditFragment();
            editFragment.configureFragment(editedVehicleUri);

            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.container_vehicles, editFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            /*
             * Adds the transaction to the back stack so user can navigate back
             */
            transaction.addToBackStack(null);

            transaction.commit();
        } else {
            Intent startIntent = new Intent(Intent.ACTION_EDIT,
                    editedVehicleUri);
            startActivity(startIntent);
        }

    }

    /**
     * In multi-pane mode, popping undoes the replace pushed by a new or edit request and brings
     * back the fragment it replaced. In single-pane mode the call does nothing here.
     */
    @Override
    public void onVehicleSaved() {
        if (mIsMultiPaneView) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Saving and cancelling take the same path, so neither one is recorded differently by this
     * activity.
     */
    @Override
    public void onVehicleEditCanceled() {
        if (mIsMultiPaneView) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Fragments are given container_views, the same container onCreate clears of any restored
     * fragment.
     */
    @Override
    public int getActionViewContainerId() {
        return R.id.container_views;
    }

    @Override
    public void onActionItemClick(int itemPosition) {

        // itemPosition indexes the actions_menu_labels array directly, so a position outside that
        // array throws ArrayIndexOutOfBoundsException rather than leaving the title unchanged.
        getSupportActionBar().setTitle(
                getResources().getStringArray(R.array.actions_menu_labels)[itemPosition]);
    }
}
