package com.ixlerel.dev5820.app636799;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, from the manifest's launcher, and prints what the screen shows.
 * Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Class<? extends Activity> launcher = loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        show(activity);
        // -Dstart.open=N chooses the home's entry N (from 1) and shows the screen that it opens.
        int entry = Integer.getInteger("start.open", 0);
        if (entry > 0) {
            // As Android would, the screen's bind to AudioService hands over the running service.
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(activity, AudioService.class), service.onBind(null));
            ListView list = (ListView) activity.findViewById(R.id.list);
            list.performItemClick(null, entry - 1, entry - 1);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next.getComponent() == null) {
                System.out.println("-> " + next.getAction() + " " + next.getDataString());
                return;
            }
            Activity screen = Robolectric.buildActivity(loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // As Android would, the services the screen starts run: its PlaylistManager and AudioService.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Class<?> target = loadClass(started.getComponent().getClassName());
                if (target == AudioService.class) {
                    service.onStartCommand(started, 0, 1);
                } else if (IntentService.class.isAssignableFrom(target)) {
                    Robolectric.buildIntentService(target.asSubclass(IntentService.class), started).create().handleIntent();
                }
            }
            show(screen);
        }
    }

    private static void show(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof AdapterView) {
            // A list prints all its entries, also those below the fold.
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                System.out.println("  " + adapter.getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
