/*
 * Registers a shared-preferences helper with the platform backup framework so the preferences file
 * AndroidNativeHandlerPrefs is saved and restored with the app's data. The framework calls
 * onCreate first, so the helper is registered before onBackup and onRestore hand the work to the
 * helper base class and then log.
 */
package com.fentavo.androidnativecom.services;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

/**
 * Backup agent for shared preferences
 */

public class SharedPreferencesBackupAgent extends BackupAgentHelper {

    /**
     * Prefix under which the helper's entries are stored; on restore, data is routed to the helper
     * by this key, so changing it leaves earlier backups unmatched.
     */
    public static final String PREFS_BACKUP_KEY = "3qb4snJCVRp6x6osq3IA4uZfNsmW6Q1g";

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "AndroidNativeHandlerPrefs");
        addHelper(PREFS_BACKUP_KEY, helper);
        Log.d("AndroidNative","onCreate - PREFS_NAME:AndroidNativeHandlerPrefs");
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
        Log.d("AndroidNative","onBackup");
    }

    /**
     * Restore shared preferences from backup
     * @param data data
     * @param appVersionCode appVersionCode
     * @param newState newState
     * @throws IOException if fail
     */
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
        Log.d("AndroidNative","onRestore");
    }
}
