/*
 * Supplies a 16-character device identifier that stays the same across runs. The first call in a
 * process reads it from the file device_id in the app's files directory, or, when that file is
 * absent, derives it from ANDROID_ID, falling back to 16 random hex digits when ANDROID_ID equals
 * one fixed value, and writes the result to that file. Later calls return the value cached in the
 * static field, and I/O failures become RuntimeException.
 */
package nl.bribezo.goov_library;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

public class Device {
    private static String deviceId;

    public static String getDeviceId(Context ctx) {
        if (deviceId == null) {
            File idFile = new File(ctx.getFilesDir(), "device_id");
            try {
                if (idFile.exists()) {
                    // Read device id from file
                    FileReader f = new FileReader(idFile);
                    // Exactly 16 characters are read; anything after them in the file is ignored.
                    char[] buffer = new char[16];
                    // It's not guaranteed that everything in one read()
                    for (int nRead = 0; nRead < 16; ) {
                        try {
                            // For a file of 10 characters, the first read returns 10 and the next
                            // returns -1, which raises "ID file 6 characters too short".
                            int n = f.read(buffer, nRead, 16 - nRead);
                            if (n == -1)
                                throw new IOException("ID file " + (16 - nRead) + " characters too short");
                            nRead += n;
                        } catch (Throwable e) {
                            f.close();
                            throw e;
                        }
                    }
                    f.close();
                    deviceId = new String(buffer);
                } else {
                    // Create device identifier
                    String androidId = Settings.Secure.getString(ctx.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // Make sure ID is 16 characters
                    while (androidId.length() < 16)
                        androidId = "0" + androidId;

                    // Padding came first, so the comparison is against the 16-character form.
                    if (!androidId.equals("9774d56d682e549c")) {
                        deviceId = androidId;
                    } else {
                        // Fallback: Generate random identifier
                        deviceId = String.format("%016x", new Random().nextLong());
                    }
                    // Write to file for later reference
                    FileWriter f = new FileWriter(idFile);
                    f.write(deviceId);
                    f.close();
                }
            } catch (IOException e) {
                // Wrapped unchecked so getDeviceId declares no exceptions; callers see a failure
                // as a crash, not an error value.
                throw new RuntimeException(e);
            }
        }
        return deviceId;
    }
}
