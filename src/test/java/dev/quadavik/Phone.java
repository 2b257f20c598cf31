package dev.quadavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a run: launches the app as the launcher does, starts each activity that the
 * app asks for, finishes those that finish, and keeps what went to other apps (pickers, settings).
 */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final List<Intent> external = new ArrayList<>();
    /** Every activity of the app that was started, in order, including those that finished at once. */
    final List<Intent> started = new ArrayList<>();

    /** Starts the app from its launcher entry, with a Shizuku server of that UID when uid >= 0. */
    static Phone launch(int shizukuUid) {
        Phone phone = new Phone();
        phone.newProcess();
        if (shizukuUid >= 0) host.ShizukuServer.start(phone.app, shizukuUid);
        Intent launcher = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
        phone.start(launcher);
        return phone;
    }

    /**
     * Robolectric keeps class statics between tests, where a phone starts a new process: the
     * Shizuku server of an earlier run is gone, and the app holds no service and no operation.
     */
    private void newProcess() {
        rikka.shizuku.Shizuku.onBinderReceived(null, app.getPackageName());
        try {
            for (String name : new String[]{"service", "operation"}) {
                java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /** A look at each call to the connected service before it goes on; it may throw instead. */
    interface Call { void seen(String method, Object[] args) throws Exception; }

    /** Puts the call's look in front of the service that MainActivity holds. */
    static void intercept(Call call) throws Exception {
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("service");
        field.setAccessible(true);
        IFontService service = (IFontService) field.get(null);
        field.set(null, java.lang.reflect.Proxy.newProxyInstance(IFontService.class.getClassLoader(),
                new Class<?>[]{IFontService.class}, (proxy, method, args) -> {
                    call.seen(method.getName(), args);
                    try {
                        return method.invoke(service, args);
                    } catch (java.lang.reflect.InvocationTargetException failure) {
                        throw failure.getCause();
                    }
                }));
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        started.add(intent);
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /** Runs the main looper and starts or finishes activities until nothing changes. */
    void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
                    start(next);
                } else external.add(next);
                continue;
            }
            boolean changed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    if (!c.get().isDestroyed()) c.pause().stop().destroy();
                    stack.remove(i);
                    changed = true;
                    if (i == stack.size() && i > 0) stack.get(i - 1).resume();
                }
            }
            if (!changed) return;
        }
    }

    /** Waits for work on other threads, settling the main thread meanwhile. */
    void until(BooleanSupplier done) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out");
            settle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        settle();
    }

    /** Answers the newest intent that went to another app (a picker, say) as that app would. */
    void answer(int resultCode, Intent data) {
        Intent request = external.remove(external.size() - 1);
        Activity top = top();
        shadowOf(top).receiveResult(request, resultCode, data);
        settle();
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T top() {
        return (T) stack.get(stack.size() - 1).get();
    }

    /** Finds a view in the top activity by its tag, or a text view by its text. */
    <T extends View> T find(String key) {
        View found = find(top().getWindow().getDecorView(), key);
        if (found == null) throw new AssertionError("No view " + key + " on " + top().getClass().getSimpleName());
        return (T) found;
    }

    static View find(View view, String key) {
        if (key.equals(view.getTag()) || view instanceof android.widget.TextView
                && key.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null) return found;
            }
        return null;
    }

    void tap(String key) {
        find(key).performClick();
        settle();
    }

    /** Draws the top activity's window to a PNG. */
    File screenshot(String name) throws Exception {
        View root = top().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
