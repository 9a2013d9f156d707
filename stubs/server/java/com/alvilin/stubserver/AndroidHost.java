package com.alvilin.stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvilin.backend.IBackendService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Android system's part in running the app, which Robolectric leaves to the
 * test: services are created when the app starts or binds them and their binders are handed to
 * bindService (for the explicit intent and for each action of the manifest's services), started
 * activities are created and the one below is paused and stopped, finished ones are destroyed,
 * and the main looper runs with its clock moving. install() must run before the application is
 * created (@LazyApplication(LazyLoad.ON)), as the application binds its services in onCreate.
 */
public final class AndroidHost {
    private static final String MANIFEST = "src/main/AndroidManifest.xml";

    private final String mPackage;
    private final Map<String, String> mServiceActions = new HashMap<String, String>();
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    private final List<ActivityController<? extends Activity>> mActivities =
            new ArrayList<ActivityController<? extends Activity>>();
    private int mStartId;
    /** Services the manifest runs in a process of their own: reached through their binder's calls only. */
    private final java.util.Set<String> mRemoteServices = new java.util.HashSet<String>();

    private AndroidHost(String pkg) {
        mPackage = pkg;
    }

    /** Reads the manifest's services and hands a binder for each to bindService. */
    public static AndroidHost install() throws Exception {
        Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(MANIFEST)).getDocumentElement();
        AndroidHost host = new AndroidHost(manifest.getAttribute("package"));
        // The device's log, which the logcat stand-in (stubs/bin/logcat) streams to the app.
        String log = System.getenv("ANDROID_LOG_FILE");
        File logFile = new File(log != null ? log : "target/logcat.txt");
        logFile.getParentFile().mkdirs();
        ShadowLog.stream = new java.io.PrintStream(new FileOutputStream(logFile), true);
        // The native graphics look up their buffer classes at first use; done here, on the test's
        // thread, rather than on one of the app's worker threads where the lookup can fail.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(
                java.nio.ByteBuffer.allocate(4));
        android.app.Instrumentation device = (android.app.Instrumentation) Class.forName(
                "androidx.test.platform.app.InstrumentationRegistry")
                .getMethod("getInstrumentation").invoke(null);
        device.setInTouchMode(false); // a TV: windows start out of touch mode, driven by keys
        Object instrumentation = Shadow.extract(device);
        Method forIntent = instrumentation.getClass().getDeclaredMethod(
                "setComponentNameAndServiceForBindServiceForIntent", Intent.class,
                ComponentName.class, IBinder.class);
        forIntent.setAccessible(true);
        NodeList services = manifest.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            ComponentName name = new ComponentName(host.mPackage,
                    service.getAttribute("android:name"));
            Intent explicit = new Intent().setComponent(name);
            if (service.hasAttribute("android:process")) {
                host.mRemoteServices.add(name.getClassName());
            }
            forIntent.invoke(instrumentation, explicit, name, host.new ServiceBinder(name, explicit));
            NodeList actions = service.getElementsByTagName("action");
            for (int j = 0; j < actions.getLength(); j++) {
                String action = ((Element) actions.item(j)).getAttribute("android:name");
                host.mServiceActions.put(action, name.getClassName());
                Intent byAction = new Intent(action).setPackage(host.mPackage);
                forIntent.invoke(instrumentation, byAction, name,
                        host.new ServiceBinder(name, byAction));
            }
        }
        return host;
    }

    /**
     * Creates the application (its onCreate reads the online parameters) and points it at the
     * running stand-in server: its parameters in the cache directory, read again by ParamsStore.
     */
    public static Application pointApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer.pointApp(app);
        Class.forName("com.alvilin.onlineparams.ParamsStore").getMethod("loadParams",
                android.content.Context.class).invoke(null, app);
        return app;
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startActivity(app.getPackageManager().getLaunchIntentForPackage(mPackage));
    }

    /**
     * Delivers a broadcast to the manifest's receivers that take it, as the system does for
     * broadcasts such as BOOT_COMPLETED. Returns how many took it.
     */
    public static int deliverToManifestReceivers(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : receivers) {
            ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        return receivers.size();
    }

    /** Binds the service of the intent as the app does, and gives its binder (null if unbound). */
    public IBinder bind(Application app, Intent intent) throws Exception {
        final IBinder[] bound = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        runUntil(() -> bound[0] != null, 5000);
        return bound[0];
    }

    /** Binds the app's backend service as its screens do, and gives its interface. */
    public IBackendService bindBackend(Application app) throws Exception {
        return IBackendService.Stub.asInterface(bind(app,
                new Intent("doule.intent.action.MEDIATUBE.BACKENDSERVICE").setPackage(app.getPackageName())));
    }

    /** The activity in front, or null. */
    public Activity top() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    /** The created service of that class, or null. */
    public Service service(String className) {
        ServiceController<? extends Service> c = mServices.get(className);
        return c == null ? null : c.get();
    }

    /**
     * Runs the host's steps until the condition holds; each step moves the main looper's clock by
     * 100 ms and gives the app's own threads 20 ms. Returns false at the time-out.
     */
    public boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return false;
    }

    /** One step: the looper's due work, then the services and activities asked for meanwhile. */
    public void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : mServiceActions.get(intent.getAction());
            if (name != null) {
                serviceController(name).withIntent(intent).startCommand(0, ++mStartId);
            }
        }
        while ((intent = app.getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mActivities.get(i);
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                boolean wasTop = i == mActivities.size() - 1;
                if (wasTop) {
                    c.pause().stop();
                }
                c.destroy();
                mActivities.remove(i);
                if (wasTop && !mActivities.isEmpty()) {
                    mActivities.get(mActivities.size() - 1).restart().resume();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the intent names or resolves to, over the one in front. */
    @SuppressWarnings("unchecked")
    public void startActivity(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = intent.getComponent();
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("[host] no activity for " + intent);
                return;
            }
            name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Activity below = top();
        if (below != null) {
            mActivities.get(mActivities.size() - 1).pause();
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name.getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls,
                new Intent(intent).setComponent(name)).create().start().postCreate(null).resume();
        // The window shows and lays out its first frame (attached, out of touch mode) before the
        // work that its creation posted runs, such as a bound service's connection, as on the device.
        Activity activity = c.get();
        ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(activity, "makeVisible");
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(),
                "doTraversal");
        mActivities.add(c.visible().topActivityResumed(true));
        if (below != null) {
            mActivities.get(mActivities.size() - 2).stop();
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> serviceController(String className) throws Exception {
        ServiceController<? extends Service> c = mServices.get(className);
        if (c == null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
            c = Robolectric.buildService(cls, new Intent().setClassName(mPackage, className));
            mServices.put(className, c);
            c.create();
        }
        return c;
    }

    /** The binder handed to bindService: the service is created and bound at first use. */
    private final class ServiceBinder extends Binder {
        private final ComponentName mName;
        private final Intent mIntent;
        private IBinder mBinder;

        ServiceBinder(ComponentName name, Intent intent) {
            mName = name;
            mIntent = intent;
        }

        private IBinder target() {
            if (mBinder == null) {
                try {
                    mBinder = serviceController(mName.getClassName()).get().onBind(mIntent);
                } catch (Exception e) {
                    throw new IllegalStateException("cannot bind " + mName, e);
                }
            }
            return mBinder;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            if (mRemoteServices.contains(mName.getClassName())) {
                return null; // another process: its callers get a Proxy, their arguments parcelled
            }
            IBinder binder = target();
            return binder == null ? null : binder.queryLocalInterface(descriptor);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            IBinder binder = target();
            return binder != null && binder.transact(code, data, reply, flags);
        }
    }

    /**
     * Presses a key as the device does (half a second of frames first, drawn on a window-sized
     * bitmap as on the screen; unhandled arrows move focus).
     */
    public static void pressKey(Activity activity, int keyCode) {
        pressKey(activity.getWindow().getDecorView(), keyCode);
    }

    /** Presses a key in the window whose root view is decor, such as a popup's. */
    public static void pressKey(View decor, int keyCode) {
        Canvas frameCanvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 30; frame++) {
            decor.draw(frameCanvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        long now = SystemClock.uptimeMillis();
        if (!decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))) {
            int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                    : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                    : keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
            View focused = decor.findFocus();
            if (direction != 0 && focused == null) {
                decor.restoreDefaultFocus();
            } else if (direction != 0) {
                View next = focused.focusSearch(direction);
                if (next != null && next != focused) {
                    next.requestFocus(direction);
                }
            }
        }
        decor.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP,
                keyCode, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views under the view, in drawing order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
