/*
 * Robolectric tests that each call DataManager.synchronize first, because getTraveler and
 * getSetting read whatever traveller the last sync stored, so every test sets its own state rather
 * than relying on an earlier one.
 */
package nl.bribezo.goov_new.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov_new.BaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The stored traveller: its images kept, deleted or missing, and its settings with defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * One application context, taken from Robolectric, serves every call to DataManager in these
     * tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a top-level button with only an order and an image id, enough for synchronize to see
     * an image reference.
     */
    static Messages.Button button(int order, String image) {
        return Messages.Button.newBuilder().setButOrder(order).setButImageId(image).build();
    }

    @Test
    public void synchronizeKeepsReferencedImagesDeletesTheRestAndReportsMissingOnes() throws IOException {
        // The image folders must exist before createNewFile, which would otherwise fail with an
        // IOException.
        BaseActivity.createFolders();
        File home = new File(BaseActivity.BASE_IMAGE, "home"), old = new File(BaseActivity.BASE_IMAGE, "old");
        // createNewFile returns false for a file that already exists, so this also checks that
        // both files start out new.
        assertTrue(home.createNewFile() && old.createNewFile());
        // Images are referenced at three depths: a direct button ("home"), a button inside the
        // second button's menu ("shop") and a picto ("bus"); only "home" has a file on disk.
        Messages.TravelerSync sync = Messages.TravelerSync.newBuilder()
                .addAdrButton(button(1, "home"))
                .addAdrButton(Messages.Button.newBuilder().setButOrder(2).setButtonMenuTarget(
                        Messages.ButtonMenu.newBuilder().addButton(button(1, "shop"))))
                .setPictos(Messages.Pictos.newBuilder().addPicto(Messages.Picto.newBuilder().setPicBimIdentifier("bus")))
                .build();
        List<String> missing = DataManager.synchronize(sync, context);
        // Only ids without a file are reported, menu buttons before pictos: "home" exists, so the
        // list is "shop" then "bus".
        assertEquals(Arrays.asList("shop", "bus"), missing);
        assertTrue(home.exists());
        assertFalse(old.exists());
        // The sync itself is what gets stored, read back equal to what was passed in.
        assertEquals(sync, DataManager.getTraveler(context));
    }

    @Test
    public void settingsComeFromTheTravellerElseFromTheDefaults() {
        Messages.TravelerSetting google = Messages.TravelerSetting.newBuilder()
                .setSetting(Messages.Setting.newBuilder().setSetToken("WALKROUTE_CLIENT"))
                .setSettingOption(Messages.SettingOption.newBuilder().setSopToken("GOOGLE")).build();
        // The stored traveller carries just one setting, WALKROUTE_CLIENT, whose option is GOOGLE.
        DataManager.synchronize(Messages.TravelerSync.newBuilder()
                .setTraveler(Messages.Traveler.newBuilder().addTravelerSetting(google)).build(), context);
        assertEquals("GOOGLE", DataManager.getSetting(context, "WALKROUTE_CLIENT").getSettingOption().getSopToken());
        // FORCE_UPDATES is not on the traveller, so its value comes from the defaults, with
        // integer 0.
        assertEquals(0, DataManager.getSetting(context, "FORCE_UPDATES").getTrsInteger());
        // An empty sync replaces the stored traveller, so WALKROUTE_CLIENT falls back to its
        // default option, AUTO.
        DataManager.synchronize(Messages.TravelerSync.getDefaultInstance(), context);
        assertEquals("AUTO", DataManager.getSetting(context, "WALKROUTE_CLIENT").getSettingOption().getSopToken());
    }

    @Test(expected = RuntimeException.class)
    public void anUnknownSettingIsAnError() {
        // Starts from an empty traveller, so the token is looked up in the defaults alone before
        // the lookup throws.
        DataManager.synchronize(Messages.TravelerSync.getDefaultInstance(), context);
        DataManager.getSetting(context, "NO_SUCH_SETTING");
    }
}
