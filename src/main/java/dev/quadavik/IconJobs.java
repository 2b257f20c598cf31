package dev.quadavik;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The read-only native access test: a harmless job run through the native transport. */
final class IconJobs {
    /**
     * tested is true when the job ran as UID 1000 and exited cleanly; transport_profile names the
     * software and its native host, so a recorded result holds only for them.
     */
    static JSONObject check(Context context) throws Exception {
        IBinder host = NativeTransport.host();
        String profile = IconSystemTask.hash((Build.FINGERPRINT + "\n" + Build.VERSION.SDK_INT
                + "\n" + host.getInterfaceDescriptor()).getBytes(StandardCharsets.UTF_8));
        int exit = NativeTransport.run(IconJobs.class);
        return new JSONObject().put("tested", exit == 0).put("transport_profile", profile);
    }

    /** The job itself: reads nothing and changes nothing, and exits 0 only as the system UID. */
    public static void main(String[] args) {
        System.exit(android.os.Process.myUid() == android.os.Process.SYSTEM_UID ? 0 : 1);
    }
}
