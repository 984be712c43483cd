package com.uzmap.pkg.uzcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Nordic DFU's zip reader as in an Android process, whose working directory is "/": an entry's
 * name is checked and read against "/", not the JVM's working directory.
 */
@Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
public class ShadowArchiveInputStream {

    @Implementation
    protected String validateFilename(String filename, String intendedDir) throws IOException {
        String canonical = new File("/", filename).getCanonicalPath();
        if (!canonical.startsWith(new File("/", intendedDir).getCanonicalPath())) {
            throw new IllegalStateException("File is outside extraction target directory.");
        }
        return canonical.substring(1);
    }
}
