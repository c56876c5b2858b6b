package br.com.ralnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.ralnolor.presentation.VehicleViewActivity;
import br.com.ralnolor.provider.model.CarModel;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Drives the app's screens as a user does: menus, context menus, the next screen an intent opens,
 * and waiting for the loaders that run off the main thread.
 */
public final class Screens {

    /** Runs the main looper until the condition holds; loaders query on their own threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The screen did not reach the expected state");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens a vehicle as the list does, with ACTION_VIEW on its car/<id>. */
    public static ActivityController<VehicleViewActivity> openVehicle(long car) {
        Intent open = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CarModel.CONTENT_URI, car));
        ActivityController<VehicleViewActivity> controller = Robolectric.buildActivity(VehicleViewActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Opens the options menu as the framework does and picks the item. */
    public static void clickMenu(Activity activity, int itemId) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(itemId);
        assertNotNull("menu item " + itemId, item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the context menu of a list row. */
    public static void clickContextMenu(Activity activity, ListView list, int position, int itemId) {
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getChildAt(position), position, list.getItemIdAtPosition(position));
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list row. */
    public static void clickRow(ListView list, int position) {
        View row = list.getChildAt(position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the activity the next intent of this activity reaches, resolved by the manifest as
     * the system does, and checks that it is the expected one.
     */
    public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(from));
        ResolveInfo handler = from.getPackageManager().resolveActivity(typed, 0);
        assertNotNull("nothing handles " + typed, handler);
        assertEquals(expected.getName(), handler.activityInfo.name);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
