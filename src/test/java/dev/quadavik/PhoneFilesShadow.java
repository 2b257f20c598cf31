package dev.quadavik;

import android.system.ErrnoException;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** What a phone's file calls give and Robolectric's do not: directories open for fsync, files carry an SELinux label. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class PhoneFilesShadow extends ShadowLinux {
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
    }

    @Implementation
    protected byte[] getxattr(String path, String name) {
        return "u:object_r:theme_data_file:s0".getBytes(StandardCharsets.US_ASCII);
    }
}
