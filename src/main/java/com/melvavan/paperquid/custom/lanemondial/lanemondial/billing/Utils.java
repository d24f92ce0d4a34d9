/*
 * Loads the billing public key text from an app asset, whose file name comes from a string
 * resource, and returns it as one string, or null when reading fails.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.billing;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.PaperquidServicesProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Utils {

    /**
     * Lines are joined with no separator because readLine drops line endings, so an asset holding
     * "AB" and "CD" on two lines yields "ABCD". An empty asset yields "" rather than null.
     */
    public static String readPublicKey(Context context) {
        AssetManager assetManager = context.getResources().getAssets();
        BufferedReader buffReader = null;
        String publicKey;
        try {
            buffReader = new BufferedReader(new InputStreamReader(
                    assetManager.open(
                            context.getString(
                                    R.string.paperquid_billing_public_key_file))));
            StringBuilder key = new StringBuilder();

            String line = null;

            while ((line = buffReader.readLine()) != null) {
                key.append(line);
            }

            publicKey = key.toString();
        } catch (IOException e) {
            Log.e(PaperquidServicesProperties.TAG, "Cannot read the billing public key.", e);
            publicKey = null;
        } finally {
            if (buffReader != null){
                try {
                    buffReader.close();
                } catch (IOException e) {
                    Log.e(PaperquidServicesProperties.TAG,
                            "Cannot close the billing public key input stream.", e);
                }
            }
        }

        return publicKey;
    }

}
