package dev.quadavik;

import android.os.IBinder;

/**
 * The privileged service's way to run one of the app's own classes (its static main) as the
 * system UID 1000 and wait for it. The phone's system backup service is the native host that can
 * start such a process; where the phone offers no such way, run throws Unavailable with a code
 * that names why.
 */
final class NativeTransport {
    static final String SERVICE = "vivo_backup_service";
    static final String API = "vivo.app.backup.IVivoBackupManager";

    static final class Unavailable extends Exception {
        final String code;

        Unavailable(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The native host's binder; only the shell UID 2000 may reach it. */
    static IBinder host() throws Unavailable {
        if (android.os.Process.myUid() != 2000)
            throw new Unavailable("not_shell", "Native access needs the Shizuku service (UID 2000)");
        Object binder;
        try {
            binder = Class.forName("android.os.ServiceManager")
                    .getMethod("checkService", String.class).invoke(null, SERVICE);
            Class.forName(API, false, NativeTransport.class.getClassLoader());
        } catch (ReflectiveOperationException | LinkageError missing) {
            throw new Unavailable("api_missing", "The native transport API is missing on this software");
        }
        if (binder == null)
            throw new Unavailable("service_missing", "The native transport service is missing on this software");
        return (IBinder) binder;
    }

    /**
     * Runs main(args) of the given class as UID 1000 and returns its exit code. The host's launch
     * call has not been reviewed for any software yet, so after the checks it stays unavailable.
     */
    static int run(Class<?> main, String... args) throws Unavailable {
        host();
        throw new Unavailable("launch_unreviewed",
                "The system launch of " + main.getSimpleName() + " is not reviewed for this software");
    }
}
