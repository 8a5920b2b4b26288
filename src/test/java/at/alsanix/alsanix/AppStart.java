/*
 * Walks through the app's start screens in a Robolectric test and prints each screen. It begins
 * with the manifest's launch intent. Each activity is built and brought to resumed, the main
 * looper is drained with settle, and the activity's title, options menu and visible texts are
 * printed. Then the loop follows whatever activity it started next. settle and menu are static so
 * that JobsTest reuses them to wait for queued work and to read menus.
 */
package at.alsanix.alsanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's start under Robolectric, the phone's stand-in: it does the phone's part and no more.
 * It binds the billing stand-in for the intent TagList binds, lets Robolectric create the
 * Application from the manifest, starts the manifest's launcher activity and prints each screen
 * that shows, following the activities each one starts, each once. Run by the README's start command, not
 * by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Done before any activity is built, because the launcher activity binds to billing during
        // its start.
        Phone.bindBilling();
        Application app = RuntimeEnvironment.getApplication();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Set<String> shown = new HashSet<>();
        // Set.add returns false for a class already shown, so a cycle stops the walk. For example,
        // TagList starting SignIn, which starts nothing, prints two screens, then the next intent
        // is null.
        while (intent != null && shown.add(intent.getComponent().getClassName())) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible, so the printed screen
            // is the resumed one.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            settle();
            print(activity);
            // Gives the first activity this screen started, or null when it started none, which
            // ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /** Runs what the main thread has due, background work's results and the next frames. */
    static void settle() throws InterruptedException {
        // Twenty rounds move the main looper's clock by 400 ms in total. The short real sleep in
        // each round lets work on other threads post its results, which the next round then runs.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        MenuBuilder menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("   menu: " + menu.getItem(i).getTitle());
        }
        // The dump starts at the content frame, so only the activity's own layout is printed, not
        // the action bar.
        printTexts(activity.findViewById(android.R.id.content));
    }

    /** The options menu as the activity shows it. */
    static MenuBuilder menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        // Prepare runs after create, so items hidden or retitled there appear as the user would
        // see them. For example, JobsTest reads the login item's title as "logout" after sign-in.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped with its whole subtree, so texts inside a hidden group
        // are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is tested before TextView because it is a TextView too. Otherwise fields would
        // print as plain text without their hint.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("   field: " + field.getText() + " (" + field.getHint() + ")");
        } else if (view instanceof TextView) {
            System.out.println("   text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
