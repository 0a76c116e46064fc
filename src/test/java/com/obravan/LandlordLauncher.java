package com.obravan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.standin.MediaStoreStandIn;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start, doing the engine's part and no more: starts the game server stand-in and the game under Robolectric,
 * then plays the calls of the file named by -Dcalls=FILE the way Lua makes them through LuaJavaBridge.
 * Run: mvn -o -q test -Dtest=LandlordLauncher -Dcalls=examples/start.calls
 */
@RunWith(LandlordTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandlordLauncher {

    private static final Pattern CALL = Pattern.compile("(\\w+)\\s*\\((.*)\\)\\s*");
    private static final Pattern ARG = Pattern.compile("\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-+]?[0-9.]+)\\s*(,|$)");

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        preparePhone();
        Activity activity = LandlordTestSupport.startGame();
        System.out.println("started " + activity.getClass().getName());
        print(LandlordTestSupport.settleUntilQuiet(1000, 3000));
        printApps();
        if (file == null) {
            System.out.println("no -Dcalls=FILE given");
            return;
        }
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            int mark = Cocos2dxLuaJavaBridge.CALLS.size();
            try {
                perform(line);
            } catch (Throwable t) {
                System.out.println("! " + t);
            }
            LandlordTestSupport.settleUntilQuiet(1500, 8000);
            print(LandlordTestSupport.luaCallsSince(mark));
            printApps();
        }
    }

    /** What a phone has and the game counts on: shared storage mounted, the system screens it opens, the media store. */
    private static void preparePhone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LandlordTestSupport.systemScreen("com.android.settings", "com.android.settings.applications.InstalledAppDetails",
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        LandlordTestSupport.systemScreen("com.android.settings", "com.android.settings.notification.AppNotificationSettings",
                Settings.ACTION_APP_NOTIFICATION_SETTINGS, null);
        LandlordTestSupport.systemScreen("com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity",
                Intent.ACTION_DELETE, "package");
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** Prints every screen the game asked another app to open since the last time, as `app ACTION DATA TYPE`. */
    private static void printApps() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            StringBuilder line = new StringBuilder("app ").append(intent.getAction());
            for (String part : new String[] {intent.getDataString(), intent.getType()}) {
                if (part != null) {
                    line.append(' ').append(part);
                }
            }
            System.out.println(line);
        }
    }

    private static void print(List<String> calls) {
        for (String call : calls) {
            if (!call.startsWith("release ")) {
                System.out.println("lua " + call);
            }
        }
    }

    private void perform(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "wait":
                LandlordTestSupport.settle(Long.parseLong(words[1]));
                return;
            case "click":
                View target = findView(words[1]);
                target.performClick();
                System.out.println("= clicked " + words[1]);
                return;
            case "type":
                ((TextView) findView(words[1])).setText(unquote(words[2].trim()));
                System.out.println("= typed into " + words[1]);
                return;
            case "shot":
                View root = topWindow();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new android.graphics.Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("= saved " + words[1]);
                return;
            default:
                call(line);
        }
    }

    private void call(String line) throws Exception {
        Matcher m = CALL.matcher(line);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a call: " + line);
        }
        List<String> args = new ArrayList<>();
        Matcher a = ARG.matcher(m.group(2));
        int end = 0;
        while (end < m.group(2).length() && a.find(end) && a.start() == end) {
            args.add(a.group(2) != null ? "\"" + a.group(2).replace("\\\"", "\"") : a.group(1));
            end = a.end();
        }
        for (Class<?> cls : new Class<?>[] {GameActivity.class, BaseGame.class}) {
            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().equals(m.group(1)) && Modifier.isStatic(method.getModifiers())
                        && Modifier.isPublic(method.getModifiers()) && method.getParameterCount() == args.size()) {
                    Object[] values = convert(method.getParameterTypes(), args);
                    if (values != null) {
                        Object result = method.invoke(null, values);
                        System.out.println("= " + (method.getReturnType() == void.class ? "(void)" : String.valueOf(result)));
                        return;
                    }
                }
            }
        }
        throw new NoSuchMethodException(m.group(1) + " with " + args.size() + " arguments of these types");
    }

    private static Object[] convert(Class<?>[] types, List<String> args) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String arg = args.get(i);
            boolean quoted = arg.startsWith("\"");
            if (types[i] == String.class && quoted) {
                values[i] = arg.substring(1);
            } else if (quoted) {
                return null;
            } else if (types[i] == int.class && arg.matches("[-+]?\\d+")) {
                values[i] = Integer.parseInt(arg);
            } else if (types[i] == float.class) {
                values[i] = Float.parseFloat(arg);
            } else if (types[i] == double.class) {
                values[i] = Double.parseDouble(arg);
            } else {
                return null;
            }
        }
        return values;
    }

    private static String unquote(String text) {
        return text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }

    /** The topmost window's root view: the latest dialog shown, else the activity. */
    @SuppressWarnings("unchecked")
    private static View topWindow() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(WindowManagerGlobal.getInstance());
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (roots.get(i).isShown()) {
                return roots.get(i);
            }
        }
        throw new IllegalStateException("no window shown");
    }

    private static View findView(String idName) throws Exception {
        View root = topWindow();
        String name = idName.startsWith("android:id/") ? idName.substring(11) : idName;
        String pkg = idName.startsWith("android:id/") ? "android" : root.getContext().getPackageName();
        int id = root.getResources().getIdentifier(name, "id", pkg);
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " in the top window");
        }
        return view;
    }
}
