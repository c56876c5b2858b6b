package br.com.ralnolor.controller;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import br.com.ralnolor.provider.RalnolorProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Local backups: copies of the database file in ralnolor/backup on external storage, beside the
 * export folder. Nothing here throws; a failure gives null or false.
 */
public class BackupController {

    /**
     * The automatic backup keeps this one name, so each one replaces the one before.
     */
    private static final String AUTO_BACKUP_NAME = "ralnolor_auto.db";

    private Context mContext = null;

    public BackupController(Context context) {
        mContext = context;
    }

    public String createBackup() {
        return createBackup(false);
    }

    /**
     * Copies the database into the backup folder; an automatic backup overwrites the last
     * automatic one, a manual one gets a name of its own.
     *
     * @return the backup's name, or null if it could not be made.
     */
    public String createBackup(boolean automatic) {
        String name = automatic ? AUTO_BACKUP_NAME
                : "ralnolor_" + DateFormat.format("yyyyMMddkkmmss", new Date()) + ".db";
        try {
            File folder = getBackupFolder();
            folder.mkdirs();
            if (RalnolorProvider.createBackup(new File(folder, name).getAbsolutePath())) {
                return name;
            }
        } catch (Exception e) {
            Log.e("BackupController", "Could not create the backup " + name + ": " + e);
        }
        return null;
    }

    /**
     * Replaces the database with the backup of this name, as getAllBackups lists it.
     */
    public boolean restoreBackup(String backupName) {
        try {
            return RalnolorProvider.restoreBackup(new File(getBackupFolder(), backupName).getAbsolutePath());
        } catch (Exception e) {
            Log.e("BackupController", "Could not restore the backup " + backupName + ": " + e);
            return false;
        }
    }

    /**
     * The names of the backups, newest first; empty when there are none.
     */
    public String[] getAllBackups() {
        File[] files = getBackupFolder().listFiles();
        if (files == null) {
            return new String[0];
        }

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        return names;
    }

    private File getBackupFolder() {
        return new File(Environment.getExternalStorageDirectory(), "/ralnolor/backup/");
    }
}
