/*
 * Resolves the launcher intent through the package manager, builds that activity under
 * AppTestRunner and runs it through setup, then drains the main looper before reading anything. It
 * prints in a fixed order: the title, each visible text found by walking the view tree from the
 * decor view, the latest toast, the intent of the next started activity, and whether the activity
 * is finishing.
 */
package br.com.ralnolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command, not a test: launches the manifest's launcher activity in Robolectric, as a
 * device would, and prints what the screen then shows.
 */
@RunWith(AppTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // If the package has no launcher activity, getLaunchIntentForPackage returns null and this
        // line throws; asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // setup() runs create, start and resume and makes the window visible; idling the main
        // looper afterwards lets work posted during those steps run before the screen is read.
        shadowOf(activity.getMainLooper()).idle();

        System.out.println("Started " + launcher.getName() + ", titled \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Opens: " + next.getAction() + " " + next.getData());
        }
        System.out.println(activity.isFinishing() ? "The screen closes." : "The screen stays open.");
    }

    /**
     * Walks depth-first, children in index order. A view that is not VISIBLE is skipped along with
     * its whole subtree, and any TextView subclass, such as a Button, prints its text when that
     * text is non-empty.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Shows: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
