package br.com.ralnolor.presentation;

import android.net.Uri;
import android.os.Bundle;

import br.com.ralnolor.presentation.fragment.ActionMenuFragment;
import br.com.ralnolor.pro.R;

/**
 * Single-pane screen of one vehicle, opened by ACTION_VIEW on its car/<id> URI: the action menu
 * and the screen of the chosen action.
 */
public class VehicleViewActivity extends BaseVehicleManagerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_view);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The action menu has its list only from here on. A recreated activity gets its fragments
        // and its reminder flag back, so only the vehicle is set again.
        Uri vehicleUri = getIntent().getData();
        setCurrentVehicle(Long.parseLong(vehicleUri.getPathSegments().get(1)), savedInstanceState == null);

        if (savedInstanceState == null) {
            ActionMenuFragment menuFragment = (ActionMenuFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_actions_menu);
            menuFragment.initializeActionMenu(vehicleUri);
            showActiveReminders(vehicleUri);
        }
    }

    @Override
    public int getActionViewContainerId() {
        return R.id.container_views;
    }

    @Override
    public void onActionItemClick(int itemPosition) {
        getSupportActionBar().setTitle(
                getResources().getStringArray(R.array.actions_menu_labels)[itemPosition]);
    }
}
