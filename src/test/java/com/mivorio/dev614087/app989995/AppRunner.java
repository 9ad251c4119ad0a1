package com.mivorio.dev614087.app989995;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app in its host, Robolectric, as the README says: opens the manifest's launcher
 * activity, or from there the screen whose title or class is given in -Dscreen, prints the texts
 * the screen shows and writes a PNG of it to target/screen.png. Not run by `mvn test` itself.
 * As the host it runs the services the screens bind and start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    /** The bound services, one instance each, as the system keeps them. */
    private final Map<String, ServiceController<? extends Service>> bound = new HashMap<>();

    @Test
    public void run() throws Exception {
        for (Class<? extends Service> type : new Class[] { AudioService.class, AudioCacheService.class }) {
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            // AudioService answers every other bind (the screens bind it with their actions).
            if (type == AudioService.class) {
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                        intent.getComponent(), controller.get().onBind(intent));
            } else {
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        intent, intent.getComponent(), controller.get().onBind(intent));
            }
            bound.put(type.getName(), controller);
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        Activity screen = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        String wanted = System.getProperty("screen", "");
        if (!wanted.isEmpty()) {
            ListView list = find(screen.getWindow().getDecorView(), ListView.class);
            for (int i = 0; i < list.getCount(); i++) {
                String title = String.valueOf(list.getItemAtPosition(i));
                if (title.equalsIgnoreCase(wanted) || Activity000.SCREENS[i].getSimpleName().equals(wanted)) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
            Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        }
        runStartedServices();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Runs what the app started (service commands, IntentService requests) until nothing is left. */
    private void runStartedServices() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent;
        int startId = 0;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = bound.get(type.getName());
            if (controller != null) {
                // Robolectric lists a bind as a start too: an intent without action.
                if (intent.getAction() != null) {
                    controller.withIntent(intent).startCommand(0, ++startId);
                }
            } else if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
