package dev.quadavik;

import android.system.ErrnoException;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * What a phone's file calls give and Robolectric's do not: directories open for fsync, files carry
 * an SELinux label, chmod sets a file's permission bits and lstat tells them.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class PhoneFilesShadow extends ShadowLinux {
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        // Only paths that are not directories reach the parent's open; a directory, existing or
        // not as an open target, gets a FileDescriptor that refers to no opened file.
        return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
    }

    @Implementation
    protected byte[] getxattr(String path, String name) {
        // The same bytes come back for every path and attribute name, even for a path that does
        // not exist.
        return "u:object_r:theme_data_file:s0".getBytes(StandardCharsets.US_ASCII);
    }

    @Implementation
    @Override
    protected StructStat lstat(String path) throws ErrnoException {
        // The parent's errors, such as a missing path, propagate unchanged before the host is
        // asked. Every field except the mode comes from this result.
        StructStat stat = super.lstat(path);
        try {
            // The unix view gives the whole st_mode, file-type bits included, so a regular
            // rw-r--r-- file reads 0100644. NOFOLLOW_LINKS keeps lstat describing a link itself.
            int mode = (Integer) Files.getAttribute(Paths.get(path), "unix:mode", LinkOption.NOFOLLOW_LINKS);
            return new StructStat(stat.st_dev, stat.st_ino, mode, stat.st_nlink, stat.st_uid, stat.st_gid,
                    stat.st_rdev, stat.st_size, stat.st_atime, stat.st_mtime, stat.st_ctime, stat.st_blksize, stat.st_blocks);
        } catch (java.io.IOException failure) {
            // Any IOException, not only a missing file, is reported as ENOENT.
            throw new ErrnoException("lstat", android.system.OsConstants.ENOENT);
        }
    }

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        // Starting empty clears every permission missing from mode. For 0640, ordinals 0, 1 and 3
        // match 0400, 0200 and 040, giving OWNER_READ, OWNER_WRITE and GROUP_READ. Bits above 0777
        // are ignored.
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        // OWNER_READ to OTHERS_EXECUTE are the bits 0400 down to 0001.
        for (PosixFilePermission permission : PosixFilePermission.values())
            if ((mode & (0400 >> permission.ordinal())) != 0) permissions.add(permission);
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (java.io.IOException failure) {
            // Host failures map to ENOENT here too, matching lstat.
            throw new ErrnoException("chmod", android.system.OsConstants.ENOENT);
        }
    }
}
