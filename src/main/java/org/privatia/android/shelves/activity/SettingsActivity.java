/*
 * Shows a read-only settings screen of version and format information. onCreate loads the
 * preference layout, fills the supported-format preference from a constant list and an environment
 * size limit, and reads the SDK version file once into a static field. onResume then fills the
 * version preference from this package, a second installed package and that stored SDK version.
 * show starts the screen from any Context.
 */
package org.privatia.android.shelves.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.valvivia.zlibrary.ui.android.R;

/**
 * {@link android.app.Activity} for users to make settings.
 */
public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    private static final String TAG = "SettingsActivity";
    /**
     * Keys must match the preference entries in the inflated layout, or findPreference returns
     * null and the later setTitle calls fail.
     */
    private static final String KEY_VERSION = "shelves_version";
    private static final String KEY_FORMAT = "support_format";
    private static final String KEY_ADOBE = "adobe_info";

    private static final String DEFAULT_ADOBESDK_PATH = "/system/lib/rmsdk.ver";
    private static final String SUPPORT_FORMAT = "PDF/TXT/FB2/EPUB/PDB/RPDF/RTXT";

    private Preference mVersion,mFormat,mAdobe;
    /**
     * Static, so the value read by the latest onCreate is shared by every instance; onResume
     * relies on onCreate having set it.
     */
    private static String mDecodeVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.yplayersetting);

        mVersion = findPreference(KEY_VERSION);
        mFormat = findPreference(KEY_FORMAT);
        mAdobe = findPreference(KEY_ADOBE);
        
        mFormat.setTitle(getString(R.string.format_title) + SUPPORT_FORMAT);
        
        mDecodeVersion = ReadRmSdkVersion(DEFAULT_ADOBESDK_PATH);
        
        // The variable is read as a byte count and shown in whole megabytes by integer division,
        // so "5242880" gives 5M; a non-numeric value throws NumberFormatException, and without the
        // variable the summary shows 2M.
        String MaxFileSize = System.getenv("CRENGINE_MAX_FILE_SIZE");
        if(MaxFileSize != null){
            int filesize = Integer.valueOf(MaxFileSize) / (1024 * 1024);
            mFormat.setSummary(getString(R.string.format_title_summary) + Integer.toString(filesize)+ "M "+ getString(R.string.format_nosupport_summary));
        }else{
            mFormat.setSummary(getString(R.string.format_title_summary) + "2" + "M "+ getString(R.string.format_nosupport_summary));
        }
    }
    
    /**
     * Reads the whole file in 2048-character chunks and returns it unchanged, including any
     * trailing newline; an empty path, a missing or unreadable file, or empty contents all give
     * null.
     */
    private String ReadRmSdkVersion(String path) {
        String sdkVersion = null;
        final String fileName = path;
        if (TextUtils.isEmpty(fileName)) {
            Log.e(TAG, "The system property for the license file is empty.");
        } else {
            FileReader reader = null;
            try {
                StringBuilder data = new StringBuilder(2048);
                char[] buf = new char[2048]; 
                int numRead = 0; 
                reader = new FileReader(fileName);
                // read returns -1 at end of file, which ends the loop; a zero-length read just
                // loops again.
                while((numRead = reader.read(buf)) >= 0) {
                    data.append(buf, 0, numRead);
                }
                try {
                    reader.close();
                } catch (IOException ex) {
                }
                if (TextUtils.isEmpty(data)) {
                    Log.e(TAG, "License HTML is empty (from " + fileName + ")");
                } else {
                    sdkVersion = data.toString();
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "License HTML file not found at " + fileName, e);
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {         
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Error reading license HTML file at " + fileName, e);
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {          
                    }
                }
            }
        }
        return sdkVersion;
    }
    

    @Override
    protected void onResume() {
        super.onResume();
        // If this package cannot be found, the title ends in "null"; if only the second package is
        // absent, its version stays the unknown string, since this package's version was already
        // read.
        String VersionName = null;
        String ProviderVersionName = getString(R.string.str_unknown);
        PackageManager pm = getPackageManager(); 
        try {
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            VersionName = pi.versionName;
            PackageInfo pi_Provider = pm.getPackageInfo("com.android.rk.books", 0);
            ProviderVersionName = pi_Provider.versionName;
            Log.w(TAG, "ProviderVersionName= " +ProviderVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mVersion.setTitle(getString(R.string.version)+ VersionName);
        // A null SDK version is concatenated as the text "null".
        mVersion.setSummary(getString(R.string.scanbook_provider) + ProviderVersionName + "  /  " + getString(R.string.version_summary) + mDecodeVersion);
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false tells the framework not to store the new value.
        return false;
    }

    /**
     * Starts this activity with an explicit Intent from the given Context.
     */
    static void show(Context context) {
        final Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

}
