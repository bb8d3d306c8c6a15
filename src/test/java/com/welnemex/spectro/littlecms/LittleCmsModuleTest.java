/*
 * Calls the LittleCms native module through the JavaScript host: it copies ICC profiles from the
 * assets, lists them, lists a profile's rendering intents and converts Lab to CMYK. All calls take
 * the path of the ps_cmyk.icc profile in the files directory, and errors come back as rejections
 * carrying a code.
 */
package com.welnemex.spectro.littlecms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaScriptHost;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LittleCmsModuleTest {

    private JavaScriptHost host;
    private String profilePath;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        host = JavaScriptHost.of((ReactApplication) context);
        // The path at which transferProfilesFromAssets places the CMYK profile; every call below
        // passes it.
        profilePath = new File(context.getFilesDir(), "icc_profiles/ps_cmyk.icc").getPath();
    }

    private JsonObject call(String method, String arguments) {
        return host.call("LittleCms", method, arguments).await(5000);
    }

    /**
     * Arguments are the profile path, the intent name and a Lab object given as raw JSON.
     */
    private JsonObject lab2cmyk(String intent, String lab) {
        return call("lab2cmykFor", "[\"" + profilePath + "\",\"" + intent + "\"," + lab + "]");
    }

    @Test
    public void transferProfilesFromAssetsCopiesTheProfilesThatIccProfilesLists() {
        // The transfer resolves with null and leaves a non-empty profile at the path.
        assertEquals("{\"call\":\"LittleCms.transferProfilesFromAssets\",\"resolve\":null}",
                call("transferProfilesFromAssets", "[]").toString());
        assertTrue(new File(profilePath).length() > 0);

        assertEquals("[\"" + profilePath + "\"]", call("iccProfiles", "[]").get("resolve").toString());
    }

    @Test
    public void availableIntentsForListsTheProfilesIntentsAndRejectsAFileThatIsNoProfile() throws Exception {
        // This profile offers only the PERCEPTUAL intent.
        assertEquals("[\"PERCEPTUAL\"]", call("availableIntentsFor", "[\"" + profilePath + "\"]").get("resolve").toString());

        File notAProfile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.icc");
        try (FileOutputStream out = new FileOutputStream(notAProfile)) {
            out.write("not a profile".getBytes("UTF-8"));
        }
        assertTrue(call("availableIntentsFor", "[\"" + notAProfile + "\"]").has("reject"));
    }

    @Test
    public void lab2cmykForConvertsD50LabAndRejectsWhatItCannotConvert() {
        // Lab can be given as L/a/b or as d50L/d50a/d50b with illuminant D50.
        JsonObject grey = lab2cmyk("PERCEPTUAL", "{\"L\":80,\"a\":0,\"b\":0}").getAsJsonObject("resolve");
        JsonObject blue = lab2cmyk("PERCEPTUAL", "{\"d50L\":30,\"d50a\":20,\"d50b\":-60,\"illuminant\":\"D50\"}")
                .getAsJsonObject("resolve");

        // a neutral grey takes equal c, m, y; a saturated blue much cyan and magenta, less yellow
        double greyC = grey.get("c").getAsDouble();
        // Checks a range rather than exact ink values; c, m and y may differ by up to 1.
        assertTrue(grey.toString(), greyC > 10 && greyC < 70);
        assertEquals(greyC, grey.get("m").getAsDouble(), 1);
        assertEquals(greyC, grey.get("y").getAsDouble(), 1);
        // The blue's cyan is over 20 above the grey's and within 100, and its magenta exceeds its
        // yellow by more than 10.
        assertTrue(blue.toString(), blue.get("c").getAsDouble() > greyC + 20 && blue.get("c").getAsDouble() <= 100);
        assertTrue(blue.toString(), blue.get("m").getAsDouble() > blue.get("y").getAsDouble() + 10);

        // Each rejection has its own code: an intent the profile lacks (SATURATION), a missing b
        // component, and an illuminant other than D50.
        assertEquals("10009", lab2cmyk("SATURATION", "{\"L\":80,\"a\":0,\"b\":0}").getAsJsonObject("reject").get("code").getAsString());
        assertEquals("10010", lab2cmyk("PERCEPTUAL", "{\"L\":80,\"a\":0}").getAsJsonObject("reject").get("code").getAsString());
        assertEquals("10011", lab2cmyk("PERCEPTUAL", "{\"L\":80,\"a\":0,\"b\":0,\"illuminant\":\"D65\"}")
                .getAsJsonObject("reject").get("code").getAsString());
    }
}
