/*
 * Stand-in for the Shizuku server app, the privileged host program on a phone, which no registry
 * serves. It is the server side of the binder that the real Shizuku client library talks to,
 * answering as a Shizuku 13 server that runs as the given UID (2000, the shell, on a phone set up
 * for VFont) and grants the permission when asked. A user-service bind creates the app's own
 * service class in this process and hands its binder back. Only the start command and the tests
 * use it; it reaches the library the way the server does, through Shizuku.onBinderReceived.
 */
package host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuApiConstants;

public final class ShizukuServer extends IShizukuService.Stub {
    private final Context context;
    private final int uid;
    private boolean granted;
    private IShizukuApplication application;
    private final Map<String, IBinder> services = new HashMap<>();

    private ShizukuServer(Context context, int uid) {
        this.context = context;
        this.uid = uid;
    }

    /** Starts a server running as uid and hands its binder to the app's Shizuku library. */
    public static ShizukuServer start(Context context, int uid) {
        ShizukuServer server = new ShizukuServer(context, uid);
        Shizuku.onBinderReceived(server, context.getPackageName());
        return server;
    }

    @Override public int getVersion() { return 13; }
    @Override public int getUid() { return uid; }
    @Override public String getSELinuxContext() { return uid == 0 ? "u:r:su:s0" : "u:r:shell:s0"; }
    @Override public boolean checkSelfPermission() { return granted; }
    @Override public boolean shouldShowRequestPermissionRationale() { return false; }

    @Override
    public int checkPermission(String permission) {
        return PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void attachApplication(IShizukuApplication app, Bundle args) throws RemoteException {
        application = app;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, uid);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, 13);
        reply.putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, getSELinuxContext());
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        app.bindApplication(reply);
    }

    /** The server shows its permission dialog; the user taps Allow a moment later. */
    @Override
    public void requestPermission(int requestCode) {
        new Handler(Looper.getMainLooper()).post(() -> {
            granted = true;
            Bundle reply = new Bundle();
            reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true);
            try {
                application.dispatchRequestPermissionResult(requestCode, reply);
            } catch (RemoteException gone) {
                throw new IllegalStateException(gone);
            }
        });
    }

    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle args) throws RemoteException {
        ComponentName component = args.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT, ComponentName.class);
        String key = component.flattenToString();
        IBinder service = services.get(key);
        if (service == null) {
            try {
                Class<?> type = Class.forName(component.getClassName());
                Object created;
                try {
                    created = type.getConstructor(Context.class).newInstance(context);
                } catch (NoSuchMethodException none) {
                    created = type.getConstructor().newInstance();
                }
                service = (IBinder) created;
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot create " + key, failure);
            }
            services.put(key, service);
        }
        connection.connected(service);
        return 0;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle args) {
        services.remove(args.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT,
                ComponentName.class).flattenToString());
        return 0;
    }

    @Override public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) { throw new UnsupportedOperationException(); }
    @Override public String getSystemProperty(String name, String defaultValue) { return defaultValue; }
    @Override public void setSystemProperty(String name, String value) { throw new UnsupportedOperationException(); }
    @Override public void exit() { }
    @Override public void attachUserService(IBinder binder, Bundle options) { }
    @Override public void dispatchPackageChanged(Intent intent) { }
    @Override public boolean isHidden(int uid) { return false; }
    @Override public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) { }
    @Override public int getFlagsForUid(int uid, int mask) { return 0; }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { }
}
