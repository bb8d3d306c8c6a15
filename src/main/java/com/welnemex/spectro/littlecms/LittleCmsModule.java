/*
 * Exposes ICC colour profile operations to React Native JavaScript as promise-based methods. The
 * constructor sets an icc_profiles folder under the app's files directory. Every bridge method
 * first calls LittleCMSManager.loadAssets with the app's assets and that folder before doing its
 * own work. iccProfiles returns profile paths, availableIntentsFor returns intent names for one
 * profile path, and lab2cmykFor validates the profile, intent and Lab colour before converting to
 * CMYK. Failures reject the promise instead of throwing to the caller.
 */
package com.welnemex.spectro.littlecms;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.littlecms.IccIntent;
import com.welnemex.littlecms.IccProfile;
import com.welnemex.littlecms.LittleCMSManager;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;

public class LittleCmsModule extends ReactContextBaseJavaModule {

    /**
     * Folder shared by every method, both as the target of loadAssets and as the folder
     * iccProfiles lists; set once in the constructor.
     */
    final File baseDir;

    public LittleCmsModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);

        baseDir = new File(reactContext.getFilesDir(), "icc_profiles");
        if (!baseDir.exists()) {
            // A failed mkdirs is only logged, so construction succeeds even without the folder and
            // later methods still pass it on.
            if (!baseDir.mkdirs()) {
                Log.e("Variable-SDK", "failed to make directories for icc profiles");
            }
        }
    }

    @ReactMethod
    public void transferProfilesFromAssets(Promise promise) {
        try {
            LittleCMSManager.getInstance().loadAssets(getReactApplicationContext().getAssets(), baseDir);
            // Resolves with null, so JavaScript only learns that the call finished; any exception
            // from loadAssets becomes the rejection.
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void iccProfiles(Promise promise) {
        try {
            LittleCMSManager.getInstance().loadAssets(getReactApplicationContext().getAssets(), baseDir);

            List<IccProfile> profileList = LittleCMSManager.getInstance().iccProfiles(baseDir);
            WritableArray profilePaths = Arguments.createArray();
            // Only each profile's path string is sent; the other methods take a profile as such a
            // path and rebuild it with IccProfile.fromPath.
            for(IccProfile profile : profileList) {
                profilePaths.pushString(profile.path());
            }

            promise.resolve(profilePaths);
        } catch(Exception ex) {
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void availableIntentsFor(String iccProfilePath, Promise promise) {
        try {
            // This will transfer profiles from assets to baseDir
            LittleCMSManager.getInstance().loadAssets(getReactApplicationContext().getAssets(), baseDir);

            List<IccIntent> intents = IccProfile.fromPath(iccProfilePath).availableIntents();
            WritableArray intentNames = Arguments.createArray();

            for(IccIntent intent : intents) {
                // Names come from toString, while lab2cmykFor turns its intent argument back with
                // IccIntent.valueOf, so the two must stay matched for a listed name to be accepted
                // there.
                intentNames.pushString(intent.toString());
            }

            promise.resolve(intentNames);

        } catch(Exception e) {
            promise.reject(e);
        }

    }

    @ReactMethod
    public void lab2cmykFor(String iccProfilePath, String intent, ReadableMap lab, Promise promise) {
        try {
            // This will transfer profiles from assets to baseDir
            LittleCMSManager.getInstance().loadAssets(getReactApplicationContext().getAssets(), baseDir);

            IccProfile profile = IccProfile.fromPath(iccProfilePath);
            // Checks run in the order profile, intent, Lab keys, then illuminant and observer;
            // each rejects with its own numeric code and returns before any conversion.
            if(profile == null) {
                promise.reject(String.valueOf(10008), "Cant createColorScan ICC Profile");
                return;
            }

            // If valueOf throws for an unknown name, the catch at the end rejects with that
            // exception rather than code 10009; 10009 covers a recognised intent that this profile
            // does not list.
            IccIntent iccIntent = IccIntent.valueOf(intent);

            boolean validIntent = false;
            for(IccIntent availableIntent : profile.availableIntents()) {
                if(availableIntent == iccIntent) {
                    validIntent = true;
                    break;
                }
            }

            if(!validIntent) {
                promise.reject(String.valueOf(10009), "Invalid Intent for ICC Profile");
                return;
            }

            // A Lab is accepted if either complete triple is present, whichever naming it uses.
            boolean d50LabAvailable = lab.hasKey("d50L") && lab.hasKey("d50a") && lab.hasKey("d50b");
            boolean basicLabAvailable = lab.hasKey("L") && lab.hasKey("a") && lab.hasKey("b");

            if(!d50LabAvailable && !basicLabAvailable) {
                promise.reject(String.valueOf(10010), "Invalid Lab object");
                return;
            }

            // Absent keys pass; a present illuminant must be exactly "D50" and a present observer
            // exactly "TWO_DEGREE", compared case-sensitively.
            boolean invalidIlluminant = lab.hasKey("illuminant") && !lab.getString("illuminant").equals("D50");
            boolean invalidObserver = lab.hasKey("observer") && !lab.getString("observer").equals("TWO_DEGREE");
            if(invalidIlluminant || invalidObserver) {
                promise.reject(String.valueOf(10011), "Invalid Illuminant/Observer for CMYK");
                return;
            }

            float a, b, L;
            // Each component prefers its d50 key independently, so with L=50, a=10, b=-5 and only
            // d50a=12 also set, the values used are L=50, a=12, b=-5.
            a = (float) (lab.hasKey("d50a") ? lab.getDouble("d50a") : lab.getDouble("a"));
            b = (float) (lab.hasKey("d50b") ? lab.getDouble("d50b") : lab.getDouble("b"));
            L = (float) (lab.hasKey("d50L") ? lab.getDouble("d50L") : lab.getDouble("L"));

            // The profile receives the array ordered L, a, b, and indexes 0 to 3 of its result are
            // read as c, m, y, k.
            float[] cmykResult = profile.lab2cmyk(new float[]{L, a, b}, iccIntent);
            WritableMap cmyk = Arguments.createMap();
            cmyk.putDouble("c", cmykResult[0]);
            cmyk.putDouble("m", cmykResult[1]);
            cmyk.putDouble("y", cmykResult[2]);
            cmyk.putDouble("k", cmykResult[3]);

            promise.resolve(cmyk);
        } catch(Exception e) {
            promise.reject(e);
        }
    }

    /**
     * Name under which JavaScript reaches this module through NativeModules.
     */
    @Override public String getName() {
        return "LittleCms";
    }
}
