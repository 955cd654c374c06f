/*
 * Keeps the app's synced traveler, saved buttons and saved routes as message files in one private
 * app directory, and keeps small state values in shared preferences. After the traveler is
 * written, synchronize deletes image files that no button (including buttons in nested menus) or
 * picto refers to, and returns the referenced image ids that have no file. getTraveler reads the
 * traveler back lazily and caches it through a weak reference, which getSetting then relies on.
 * The class also keeps a persisted device id and checks the app's signing-certificate SHA-1
 * fingerprint against a fixed list.
 */
package nl.bribezo.goov_new.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.Messages.Button;
import nl.bribezo.goov.TravelerService.Messages.Picto;
import nl.bribezo.goov.TravelerService.Messages.Setting;
import nl.bribezo.goov.TravelerService.Messages.SettingOption;
import nl.bribezo.goov.TravelerService.Messages.TravelerSetting;
import nl.bribezo.goov.TravelerService.Messages.TravelerSync;
import nl.bribezo.goov_new.BaseActivity;

public class DataManager {


    /**
     * Weak cache of the last traveler written or parsed, so the garbage collector may drop it;
     * getTraveler then parses the file again.
     */
    protected static WeakReference<Messages.TravelerSync> travelerSync = null;

    /**
     * Overwrites the "traveler" file and returns the image ids the traveler needs but lacks; if
     * writing or closing fails it returns an empty list and no image files are pruned.
     */
    public static List<String> synchronize(TravelerSync travelerSync, Context context) {
        File dir = context.getDir("GoOV3", Context.MODE_PRIVATE);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(new File(dir, "traveler")));
            travelerSync.writeTo(bos);
            // Set before the stream is closed, so a failing close still leaves the cache pointing
            // at this traveler although the method returns an empty list.
            DataManager.travelerSync = new WeakReference<>(travelerSync);
        } catch (IOException e) {
            e.printStackTrace();
            return Collections.emptyList();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return Collections.emptyList();
                }
            }
        }

        //check for unused pictures
        File[] files = BaseActivity.BASE_IMAGE.listFiles(new FileFilter() {
            @Override
            public boolean accept(File item) {
                return item.isFile();
            }

        });
        // The map doubles as a usage marker: a referenced name has its value set to null, and only
        // files still mapped to non-null are deleted. Example: files a.png and b.png, and buttons
        // referring to a.png and c.png, mark a.png, report c.png missing and delete b.png.
        Map<String, File> images;
        if (files != null) {
            images = new HashMap<>(files.length);
            for (File f : files) {
                images.put(f.getName(), f);
            }
        } else {
            images = Collections.emptyMap();
        }
        List<String> missingImages = new LinkedList<>();
        checkImagesExistance(images, travelerSync.getAdrButtonList(), missingImages);
        checkImagesExistance(images, travelerSync.getContButtonList(), missingImages);
        checkImagesExistance(images, travelerSync.getHelpButtonList(), missingImages);
        if (travelerSync.hasPictos()) {
            for (Picto p : travelerSync.getPictos().getPictoList()) {
                if (p.hasPicBimIdentifier()) {
                    if (images.containsKey(p.getPicBimIdentifier())) {
                        // containsKey stays true after the value is nulled, so a picto id that
                        // repeats a button's id is neither reported missing nor deleted.
                        images.put(p.getPicBimIdentifier(), null);
                    } else {
                        missingImages.add(p.getPicBimIdentifier());
                    }
                }
            }
        }
        // Delete results are ignored, so a file that fails to delete simply stays on disk.
        for (File f : images.values()) {
            if (f != null) {
                f.delete();
            }
        }
        return missingImages;
    }

    /**
     * Recursively marks each button's image id as used in the map, or appends it to missing. The
     * map is only written when it already contains the key, so the immutable empty map from
     * synchronize is never modified. An id absent from disk but referenced twice is added to
     * missing twice.
     */
    protected static void checkImagesExistance(Map<String, ?> imageBimIds, List<Button> buttons, List<String> missing) {
        for (Button butt : buttons) {
            if (butt.hasButImageId()) {
                if (imageBimIds.containsKey(butt.getButImageId())) {
                    imageBimIds.put(butt.getButImageId(), null);
                } else {
                    missing.add(butt.getButImageId());
                }
            }
            // Descends into the submenu's buttons, so images used only in nested menus are kept
            // too.
            if (butt.getButtonMenuTarget() != null) {
                checkImagesExistance(imageBimIds, butt.getButtonMenuTarget().getButtonList(), missing);
            }
        }
    }

    /**
     * Returns the cached traveler while it is still reachable, otherwise parses the "traveler"
     * file and caches the result; returns null when the file does not exist or cannot be read or
     * parsed.
     */
    public static Messages.TravelerSync getTraveler(Context context) {
        if (travelerSync != null) {
            Messages.TravelerSync old = travelerSync.get();
            if (old != null) {
                return old;
            }
        }
        ContextWrapper contextWrapper = new ContextWrapper(context);
        File dir = contextWrapper.getDir("GoOV3", Context.MODE_PRIVATE);
        FileInputStream fileIn = null;
        BufferedInputStream bufIn = null;
        try {
            File file = new File(dir, "traveler");
            if (!file.exists()) {
                return null;
            } else {
                fileIn = new FileInputStream(file);
                bufIn = new BufferedInputStream(fileIn);
                Messages.TravelerSync ret = Messages.TravelerSync.parseFrom(bufIn);
                travelerSync = new WeakReference<>(ret);
                return ret;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        } finally {
            try {
                if (bufIn != null) {
                    // Closing the buffered stream also closes the file stream, so the file stream
                    // is closed directly only when wrapping never happened.
                    bufIn.close();
                } else if (fileIn != null) {
                    fileIn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Derives the id once from ANDROID_ID and stores it under "deviceId", so later calls return
     * the same stored value.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = sharedPrefs.getString("deviceId", "");
        if (id == "") {
            String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Left-pads with zeros to at least 16 characters, e.g. "abc" becomes
            // "0000000000000abc".
            while (androidid.length() < 16) {
                androidid = "0" + androidid;
            }
            if (androidid.equals("9774d56d682e549c"))
                androidid = String.format("%016x", new Random().nextLong());
            id = androidid;
            sharedPrefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    /**
     * Writes the button under the given file name in the same directory as the traveler file,
     * replacing any earlier file; failures are only logged, so the caller cannot tell whether the
     * save worked.
     */
    public static void saveButton(Messages.Button button, String name, Context context) {
        File dir = context.getDir("GoOV3", Context.MODE_PRIVATE);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(new File(dir, name)));
            button.writeTo(bos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads back a button stored by saveButton under the same name; returns null when the file is
     * absent or cannot be parsed.
     */
    public static Messages.Button restoreButton(String name, Context context) {
        ContextWrapper contextWrapper = new ContextWrapper(context);
        File dir = contextWrapper.getDir("GoOV3", Context.MODE_PRIVATE);
        FileInputStream fileIn = null;
        BufferedInputStream bufIn = null;
        try {
            File file = new File(dir, name);
            if (!file.exists()) {
                return null;
            } else {
                fileIn = new FileInputStream(file);
                bufIn = new BufferedInputStream(fileIn);
                return Messages.Button.parseFrom(bufIn);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        } finally {
            try {
                if (bufIn != null) {
                    bufIn.close();
                } else if (fileIn != null) {
                    fileIn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same storage scheme as saveButton, using the route message; names share one directory with
     * buttons and the traveler.
     */
    public static void saveRoute(Messages.Route route, String name, Context context) {
        File dir = context.getDir("GoOV3", Context.MODE_PRIVATE);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(new File(dir, name)));
            route.writeTo(bos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when no file with that name exists or reading fails, so callers cannot tell a
     * missing route from a corrupt one.
     */
    public static Messages.Route restoreRoute(String name, Context context) {
        ContextWrapper contextWrapper = new ContextWrapper(context);
        File dir = contextWrapper.getDir("GoOV3", Context.MODE_PRIVATE);
        FileInputStream fileIn = null;
        BufferedInputStream bufIn = null;
        try {
            File file = new File(dir, name);
            if (!file.exists()) {
                return null;
            } else {
                fileIn = new FileInputStream(file);
                bufIn = new BufferedInputStream(fileIn);
                return Messages.Route.parseFrom(bufIn);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        } finally {
            try {
                if (bufIn != null) {
                    bufIn.close();
                } else if (fileIn != null) {
                    fileIn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the file existed and was deleted.
     */
    public static boolean deleteRoute(String name, Context context) {
        ContextWrapper contextWrapper = new ContextWrapper(context);
        File dir = contextWrapper.getDir("GoOV3", Context.MODE_PRIVATE);
        File file = new File(dir, name);

        if (file.exists())
            return file.delete();
        else
            return false;
    }

    /**
     * Reassigned on every accessor call; none of the methods reads it without first fetching the
     * preferences again.
     */
    private static SharedPreferences sp;

    public static void setCurrentRouteLegId(int currentRouteLegId, Context context) {
        sp = context.getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
        sp.edit().putInt("current_routeleg_id", currentRouteLegId).apply();
    }

    public static void setCurrentPlaceId(int currentPlaceId, Context context) {
        sp = context.getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
        sp.edit().putInt("current_place_id", currentPlaceId).apply();
    }

    /**
     * Yields 0 when no leg id has been stored or after clearPreferences.
     */
    public static int getCurrentRouteLegId(Context context) {
        sp = context.getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
        return sp.getInt("current_routeleg_id", 0);
    }

    public static int getCurrentPlaceId(Context context) {
        sp = context.getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
        return sp.getInt("current_place_id", 0);
    }

    /**
     * Both display flags default to false when the key has never been written.
     */
    public static boolean getShowCheckInOut(Context context) {
        sp = context.getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
        return sp.getBoolean("usr_show_checkin", false);
    }

    public static boolean getShowChatButton(Context context) {
        sp = context.getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
        return sp.getBoolean("user_show_chat_button", false);
    }

    /**
     * Removes the keys in three separate edits, each applied asynchronously.
     */
    public static void clearPreferences(Context context) {
        sp = context.getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
        sp.edit().remove("current_route_id").apply();
        sp.edit().remove("current_place_id").apply();
        sp.edit().remove("current_routeleg_id").apply();

    }
    /**
     * Cached fingerprint; it stays null after a failure, so the next call tries again.
     */
    private static byte[] fingerprint = null;

    /**
     * Computes the SHA-1 of the first signing certificate only; returns null if lookup,
     * certificate parsing or hashing throws.
     */
    public static byte[] getX509CertificateSHA1Fingerprint(Context context) {
        if(fingerprint == null) {

            try {
                PackageManager pm = context.getPackageManager();
                String pn = context.getPackageName();
                PackageInfo info = pm.getPackageInfo(pn, PackageManager.GET_SIGNATURES);
                byte[] cert = info.signatures[0].toByteArray();
                InputStream input = new ByteArrayInputStream(cert);

                CertificateFactory cf = CertificateFactory
                        .getInstance("X509");

                X509Certificate c = (X509Certificate) cf
                        .generateCertificate(input);

                MessageDigest md = MessageDigest.getInstance("SHA1");
                // Hashes the certificate's DER encoding, giving a 20-byte digest comparable with
                // the arrays below.
                fingerprint = md.digest(c.getEncoded());
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return fingerprint;
    }

    /**
     * Each allowed value is a 20-byte SHA-1 digest, compared byte for byte with Arrays.equals.
     */
    public static final byte[] RELEASE_FINGERPRINT = new byte[] { -62, -120, -114,
            101, -114, 43, 58, 35, 23, -21, -48, 111, -31, -5, -66, 115, 108,
            84, 71, -37 };
    public static final byte[][] ALLOWED_FINGERPRINTS = new byte[][] { RELEASE_FINGERPRINT, new byte[] { 10, -92, 65,
            101, 31, 28, -125, 51, 26, 75, -12, 102, 88, -83, 99, -31, -60,
            -13, -39, 48 },
        new byte[] { 100, -116, -28, -53, 91, -60, 90, 111, -25, -86, 54, 18, 52, -54, -43,
                -53, -123, 22, -39, 19 },
        new byte[] { 40, 3, -118, 32, 4, -57, 78, -83, -7, -85, 89, -104, -64, -84, -81, -6, -111, -97, 125, -107}
    };


    /**
     * Returns true only when a fingerprint was computed and equals none of the allowed values;
     * when it cannot be computed the result is false.
     */
    public static boolean checkCertificateProblem(Context context) {
        getX509CertificateSHA1Fingerprint(context);
        if(fingerprint != null) {
            for(byte[] allowed: ALLOWED_FINGERPRINTS) {
                if(Arrays.equals(fingerprint, allowed)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public static TravelerSetting getSetting(Context context, String settingToken) {
        // Uses the stored traveler and returns the first setting whose token matches; the token is
        // the receiver of equals, so a setting without a token simply fails to match.
        List<TravelerSetting> settingList = DataManager.getTraveler(context).getTraveler().getTravelerSettingList();
        for (TravelerSetting setting : settingList) {
            if (settingToken.equals(setting.getSetting().getSetToken())) {
                return setting;
            }
        }

        Setting s;
        // Built-in fallbacks for tokens absent from the traveler: "WALKROUTE_CLIENT" gets option
        // "AUTO" and "FORCE_UPDATES" gets integer 0; any other token throws a RuntimeException.
        switch(settingToken) {
            case "WALKROUTE_CLIENT": s = Setting.newBuilder().setSetToken("WALKROUTE_CLIENT").build();
                return TravelerSetting.newBuilder().setSetting(s).setSettingOption(SettingOption.newBuilder().setSopToken("AUTO").build()).build();
            case "FORCE_UPDATES": s = Setting.newBuilder().setSetToken("FORCE_UPDATES").build();
                return TravelerSetting.newBuilder().setSetting(s).setTrsInteger(0).build();
            default: throw new RuntimeException("No Setting or default for setting "+settingToken);
        }
    }
}
