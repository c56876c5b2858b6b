/*
 * Creates, upgrades and copies the SQLite file ralnolor.db. A fresh install runs onCreate, which
 * builds all seven tables in their current layout. An older file goes through onUpgrade instead,
 * which replays one schema step per version until DATABASE_VERSION is reached and then asks
 * BackupController for a backup. exportDatabase and importDatabase close the helper, copy the
 * whole database file through copyFile with file channels, and reopen the database. The stored
 * context supplies both the file path and the backup controller.
 */
package br.com.ralnolor.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import br.com.ralnolor.controller.BackupController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Opens ralnolor.db and keeps its schema at DATABASE_VERSION. The context is kept for the file
 * path, for reopening and for the backup taken after an upgrade.
 */
public class RalnolorDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Context from the constructor; onUpgrade passes it to BackupController, and export and import
     * use it to find the absolute path of ralnolor.db.
     */
    private Context mContext = null;

    /*
     * Ao mudar o numero da versao, adicionar o passo de atualizacao
     * correspondente no metodo onUpgrade()
     * 
     * /!\ E IMPORTANTE DOCUMENTAR AQUI AS MUDANCAS NO BANCO! /!\
     * 
     * Versao 1 - Versao inicial
     * Versao 2 - Adicionado o campo mileage na tabela car
     * Versao 3 - Adicionado o campo tank_volume na tabela car
     * Versao 4 - Recriada a tabela car
     * Versao 5 - Adicionada a tabela insurance
     * Versao 6 - Adicionado o campo date na tabela insurance
     * Versao 7 - Recriada a tabela oilchange
     * Versao 8 - Adicionada a tabela reminder
     * Versao 9 - Adicionado o campo item_id na tabela reminder
     * Versao 10 - Adicionado o campo type_id na tabela maintenance
     * Versao 11 - Adicionado o campo notes na tabela refueling
     * Versao 12 - Adicionada a tabela expense
     */
    private static final int DATABASE_VERSION = 12;

    /**
     * Package-private, so only classes in this package create the helper. SQLiteOpenHelper
     * compares DATABASE_VERSION with the version stored in the file to choose between onCreate and
     * onUpgrade; the null factory keeps the default cursor factory.
     */
    RalnolorDatabaseHelper(Context context) {
        super(context, "ralnolor.db", null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Preenche o banco com a estrutura inicial
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a file with no schema, so every table here must already hold each column
        // the upgrade steps add; a new column belongs both here and in a new onUpgrade branch, or
        // fresh and upgraded installs end with different layouts.
        db.execSQL("CREATE TABLE "
            + "car ("
            + "_id INTEGER PRIMARY KEY,"
            + "tag TEXT NOT NULL,"
            + "brand TEXT NOT NULL,"
            + "model TEXT NOT NULL,"
            + "mileage UNSIGNED INTEGER NOT NULL,"
            + "tank_volume FLOAT NOT NULL,"
            + "created UNSIGNED INTEGER NOT NULL,"
            + "modified UNSIGNED INTEGER"
            + ");"
        );
        // notes is the column added by the 10 to 11 step; it is nullable, so refuelings from older
        // versions keep NULL there.
        db.execSQL("CREATE TABLE "
            + "refueling ("
            + "_id INTEGER PRIMARY KEY,"
            + "car_id UNSIGNED INTEGER NOT NULL,"
            + "date UNSIGNED INTEGER NOT NULL,"
            + "cost FLOAT NOT NULL,"
            + "price_per_unit FLOAT NOT NULL,"
            + "mileage UNSIGNED INTEGER NOT NULL,"
            + "is_full UNSIGNED INTEGER NOT NULL,"
            + "fuel_type UNSIGNED INTEGER NOT NULL,"
            + "gas_station TEXT,"
            + "notes TEXT"
            + ");"
        );
        db.execSQL("CREATE TABLE "
            + "oilchange ("
            + "_id INTEGER PRIMARY KEY,"
            + "car_id UNSIGNED INTEGER NOT NULL,"
            + "date UNSIGNED INTEGER NOT NULL,"
            + "cost FLOAT NOT NULL,"
            + "volume FLOAT NOT NULL,"
            + "mileage UNSIGNED INTEGER NOT NULL,"
            + "next_change UNSIGNED INTEGER NOT NULL,"
            + "change_location TEXT"
            + ");"
        );
        // type_id is NOT NULL here; rows from before version 10 hold 0, the default given by the 9
        // to 10 step.
        db.execSQL("CREATE TABLE "
            + "maintenance ("
            + "_id INTEGER PRIMARY KEY,"
            + "car_id UNSIGNED INTEGER NOT NULL,"
            + "type_id UNSIGNED INTEGER NOT NULL,"
            + "date UNSIGNED INTEGER NOT NULL,"
            + "cost FLOAT NOT NULL,"
            + "mileage UNSIGNED INTEGER NOT NULL,"
            + "detail TEXT NOT NULL,"
            + "change_location TEXT"
            + ");"
        );
        // date is NOT NULL; insurances stored before version 6 received 0 from the 5 to 6 step.
        db.execSQL("CREATE TABLE "
            + "insurance ("
            + "_id INTEGER PRIMARY KEY,"
            + "car_id UNSIGNED INTEGER NOT NULL,"
            + "date UNSIGNED INTEGER NOT NULL,"
            + "due_date UNSIGNED INTEGER NOT NULL,"
            + "cost FLOAT NOT NULL,"
            + "company_name TEXT NOT NULL,"
            + "insurance_id TEXT NOT NULL,"
            + "detail TEXT,"
            + "emergency_number TEXT"
            + ");"
        );
        // item_id is nullable, matching the DEFAULT NULL used by the 8 to 9 step.
        db.execSQL("CREATE TABLE "
            + "reminder ("
            + "_id INTEGER PRIMARY KEY,"
            + "car_id UNSIGNED INTEGER NOT NULL,"
            + "type UNSIGNED INTEGER NOT NULL,"
            + "item_id UNSIGNED INTEGER,"
            + "date UNSIGNED INTEGER,"
            + "mileage UNSIGNED INTEGER,"
            + "detail TEXT"
            + ");"
        );
        // Same definition as the 11 to 12 step, so new and upgraded files share this table's
        // layout.
        db.execSQL("CREATE TABLE "
                + "expense ("
                + "_id INTEGER PRIMARY KEY,"
                + "car_id UNSIGNED INTEGER NOT NULL,"
                + "type_id UNSIGNED INTEGER NOT NULL,"
                + "type_other TEXT,"
                + "date UNSIGNED INTEGER NOT NULL,"
                + "cost FLOAT NOT NULL,"
                + "mileage UNSIGNED INTEGER NOT NULL,"
                + "detail TEXT,"
                + "location TEXT"
                + ");"
        );
    }

    /**
     * Walks from oldVersion to newVersion one version at a time, running the branch whose exact
     * pair matches. For example, a file at version 9 opened with version 12 passes through 9 to
     * 10, 10 to 11 and 11 to 12 in three passes. A pair with no branch only logs. SQLiteOpenHelper
     * runs this inside a transaction and stores the new version only when it returns normally.
     */
    @Override
    /**
     * Atualiza o banco conforme necessario
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int currOldVersion = oldVersion;
        // currNewVersion stays exactly one above currOldVersion, so each branch test matches a
        // single step.
        int currNewVersion = oldVersion + 1;

        // Attempt to update the database for each in between version number
        while (currOldVersion < newVersion) {
            Log.w("RalnolorDatabaseHelper",
                "Upgrading database from version " + currOldVersion + " to "
                + currNewVersion + ", which will maintain all old data");

            // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given; 0
            // fills every existing car row.
            if (currOldVersion == 1 && currNewVersion == 2) {
                db.execSQL(
                    "ALTER TABLE " + "car ADD COLUMN "
                    + "mileage UNSIGNED INTEGER NOT NULL DEFAULT 0;"
                );
            } else if (currOldVersion == 2 && currNewVersion == 3) {
                // tank_volume is declared UNSIGNED INTEGER here; the 3 to 4 step copies car into a
                // table where it is FLOAT, as in onCreate.
                db.execSQL(
                    "ALTER TABLE " + "car ADD COLUMN "
                    + "tank_volume UNSIGNED INTEGER NOT NULL DEFAULT 0;"
                );
            } else if (currOldVersion == 3 && currNewVersion == 4) {
                // SQLite's ALTER TABLE cannot change a declared column type, so car is rebuilt:
                // create car_TMP in the onCreate layout, copy every row with its _id, drop car and
                // rename the copy. INSERT ... SELECT matches columns by position, so the SELECT
                // list must follow car_TMP's column order.
                db.execSQL("CREATE TABLE "
                    + "car_TMP ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "tag TEXT NOT NULL,"
                    + "brand TEXT NOT NULL,"
                    + "model TEXT NOT NULL,"
                    + "mileage UNSIGNED INTEGER NOT NULL,"
                    + "tank_volume FLOAT NOT NULL,"
                    + "created UNSIGNED INTEGER NOT NULL,"
                    + "modified UNSIGNED INTEGER"
                    + ");"
                );
                db.execSQL("INSERT INTO " + "car_TMP SELECT "
                    + "_id, "
                    + "tag, "
                    + "brand, "
                    + "model, "
                    + "mileage, "
                    + "tank_volume, "
                    + "created, "
                    + "modified"
                    + " FROM "
                    + "car;"
                );
                // The drop must come before the rename, since car_TMP can only take the name car
                // once it is free.
                db.execSQL("DROP TABLE " + "car;");
                db.execSQL("ALTER TABLE " + "car_TMP RENAME TO "
                    + "car;");
            } else if (currOldVersion == 4 && currNewVersion == 5) {
                // Created without date; the 5 to 6 step appends it. An upgraded insurance table
                // therefore has date after emergency_number, while onCreate places it after
                // car_id.
                db.execSQL("CREATE TABLE "
                    + "insurance ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "car_id UNSIGNED INTEGER NOT NULL,"
                    + "due_date UNSIGNED INTEGER NOT NULL,"
                    + "cost FLOAT NOT NULL,"
                    + "company_name TEXT NOT NULL,"
                    + "insurance_id TEXT NOT NULL,"
                    + "detail TEXT,"
                    + "emergency_number TEXT"
                    + ");"
                );
            } else if (currOldVersion == 5 && currNewVersion == 6) {
                db.execSQL(
                    "ALTER TABLE " + "insurance ADD COLUMN "
                    + "date UNSIGNED INTEGER NOT NULL DEFAULT 0;"
                );
            } else if (currOldVersion == 6 && currNewVersion == 7) {
                // Same copy-and-rename rebuild as the car step, giving oilchange the column list
                // used in onCreate.
                db.execSQL("CREATE TABLE "
                    + "oilchange_TMP ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "car_id UNSIGNED INTEGER NOT NULL,"
                    + "date UNSIGNED INTEGER NOT NULL,"
                    + "cost FLOAT NOT NULL,"
                    + "volume FLOAT NOT NULL,"
                    + "mileage UNSIGNED INTEGER NOT NULL,"
                    + "next_change UNSIGNED INTEGER NOT NULL,"
                    + "change_location TEXT"
                    + ");"
                );
                db.execSQL("INSERT INTO " + "oilchange_TMP SELECT "
                    + "_id, "
                    + "car_id, "
                    + "date, "
                    + "cost, "
                    + "volume, "
                    + "mileage, "
                    + "next_change, "
                    + "change_location"
                    + " FROM "
                    + "oilchange;"
                );
                db.execSQL("DROP TABLE " + "oilchange;");
                db.execSQL("ALTER TABLE " + "oilchange_TMP RENAME TO "
                    + "oilchange;");
            } else if (currOldVersion == 7 && currNewVersion == 8) {
                // Created without item_id, which the 8 to 9 step adds.
                db.execSQL("CREATE TABLE "
                    + "reminder ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "car_id UNSIGNED INTEGER NOT NULL,"
                    + "type UNSIGNED INTEGER NOT NULL,"
                    + "date UNSIGNED INTEGER,"
                    + "mileage UNSIGNED INTEGER,"
                    + "detail TEXT"
                    + ");"
                );
            } else if (currOldVersion == 8 && currNewVersion == 9) {
                // DEFAULT NULL leaves item_id empty for existing reminders, matching the nullable
                // column in onCreate.
                db.execSQL(
                    "ALTER TABLE " + "reminder ADD COLUMN "
                    + "item_id UNSIGNED INTEGER DEFAULT NULL;"
                );
            } else if (currOldVersion == 9 && currNewVersion == 10) {
                // Maintenance rows created before version 10 get type_id 0. NOT NULL, as in
                // onCreate, takes this default.
                db.execSQL(
                    "ALTER TABLE " + "maintenance ADD COLUMN "
                        + "type_id UNSIGNED INTEGER NOT NULL DEFAULT 0;"
                );
            } else if (currOldVersion == 10 && currNewVersion == 11) {
                // No default is given, so every existing refueling gets NULL in notes.
                db.execSQL(
                    "ALTER TABLE " + "refueling ADD COLUMN "
                    + "notes TEXT;"
                );
            } else if (currOldVersion == 11 && currNewVersion == 12) {
                // The newest table, defined exactly as in onCreate.
                db.execSQL("CREATE TABLE "
                        + "expense ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "car_id UNSIGNED INTEGER NOT NULL,"
                        + "type_id UNSIGNED INTEGER NOT NULL,"
                        + "type_other TEXT,"
                        + "date UNSIGNED INTEGER NOT NULL,"
                        + "cost FLOAT NOT NULL,"
                        + "mileage UNSIGNED INTEGER NOT NULL,"
                        + "detail TEXT,"
                        + "location TEXT"
                        + ");"
                );
            }

            // Both counters advance together, so the loop ends once currOldVersion reaches
            // newVersion.
            currOldVersion++;
            currNewVersion++;
        }

        // Create an automatic backup file after upgrading
        BackupController backServices = new BackupController(mContext);
        // The backup runs once, after all steps. Any exception from createBackup is caught and
        // only logged, so a failed backup does not abort the upgrade.
        try {
            backServices.createBackup();
        } catch (Exception e) {
            Log.e("ralnolor.db", "Could not create the backup when upgrading from "
                + currOldVersion + " to " + currNewVersion);
        }
    }

    /**
     * Exporta o banco de dados para um arquivo em dbPath
     * 
     * @param dbPath Caminho e nome do arquivo de backup
     * @return true em sucesso, false em falha
     * @throws IOException
     */
    public boolean exportDatabase(String dbPath) throws IOException {
        // The path is resolved before close(); the file stays at this location whether or not the
        // helper is open.
        String currentDBPath = mContext.getDatabasePath("ralnolor.db").getAbsolutePath();

        // Fecha o banco pra poder ler o arquivo
        close();

        // dbPath is used as given; FileOutputStream creates the target file or truncates an
        // existing one.
        File targetDb = new File(dbPath);
        File currentDb = new File(currentDBPath);

        // Only the source file's readability is checked. On the false path nothing is copied and
        // the helper stays closed until a later getWritableDatabase or getReadableDatabase call
        // opens it again.
        if (currentDb.canRead()) {
            // try-with-resources closes both streams even when copyFile throws; the IOException
            // then propagates and the reopen below does not run.
            try (FileInputStream from = new FileInputStream(currentDb); FileOutputStream to = new FileOutputStream(targetDb)) {
                copyFile(from, to);
            }

            // Abre o banco de volta
            getWritableDatabase();
            return true;
        }

        return false;
    }

    /**
     * Importa um arquivo para o banco de dados
     * 
     * @param dbPath
     * Caminho e nome do arquivo de importacao
     * @return true em sucesso, false em falha
     * @throws IOException
     */
    public boolean importDatabase(String dbPath) throws IOException {
        // The path is resolved before close(), which releases the helper's handle before the file
        // is overwritten.
        String currentDBPath = mContext.getDatabasePath("ralnolor.db").getAbsolutePath();

        // Fecha o banco pra poder ler o arquivo
        close();

        File targetDb = new File(dbPath);
        File currentDb = new File(currentDBPath);

        // Only the import file's readability is checked. When it is unreadable, false is returned
        // and the current database file is left untouched.
        if (targetDb.canRead()) {
            // Overwrites ralnolor.db in place. The following getWritableDatabase reads the version
            // stored in the copied file, so an import from an older version passes through
            // onUpgrade, including its backup, before this returns true.
            try (FileInputStream from = new FileInputStream(targetDb); FileOutputStream to = new FileOutputStream(currentDb)) {
                copyFile(from, to);
            }

            // Abre o banco de volta
            getWritableDatabase();
            return true;
        }

        return false;
    }

    /**
     * Copia um arquivo para outro
     */
    private void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
        // Both channels start as null so the finally block closes only the channels that were
        // actually obtained.
        FileChannel fromChannel = null;
        FileChannel toChannel = null;

        try {
            fromChannel = fromFile.getChannel();
            toChannel = toFile.getChannel();
            // Copies from position 0 up to the source channel's size at call time, in a single
            // transferTo call.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
            // The nested finally closes toChannel even when closing fromChannel throws.
            try {
                if (fromChannel != null) {
                    fromChannel.close();
                }
            } finally {
                if (toChannel != null) {
                    toChannel.close();
                }
            }
        }
    }

}
