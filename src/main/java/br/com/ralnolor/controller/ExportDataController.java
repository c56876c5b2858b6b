/*
 * Builds a full data export in two stages. The constructor reads every vehicle id once and fixes
 * one timestamp, so each file of a run shares the same name suffix. exportData first runs the
 * table exporters in a fixed order: the vehicle table, then each per-car table, which gathers one
 * cursor per car and hands them all to the shared export routine, and after each its type list
 * taken from string resources. Every CSV opened through getWriter is recorded in mFileList.
 * zipFiles reads that list afterwards, so it must run after the exporters.
 */
package br.com.ralnolor.controller;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import br.com.ralnolor.pro.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes every table as semicolon-separated UTF-8 CSV files under ralnolor/export on external
 * storage, then packs them into one zip and deletes the CSVs.
 */
public final class ExportDataController {
	
	private Context mContext = null;
	/**
	 * Filled once at construction; when it is empty, every per-car table is skipped and writes no
	 * file.
	 */
	private long [] mCarIds = null;
	/**
	 * Fixed at construction, so all files of one run share the suffix built in getFullFileName.
	 */
	private Date mTimestamp = null;
	/**
	 * Absolute paths of every CSV opened by getWriter, in opening order, consumed and deleted by
	 * zipFiles.
	 */
	private ArrayList<String> mFileList = null;
	
	public ExportDataController(Context context){
		mContext = context;
		mCarIds = loadCarIds();
		mTimestamp = new Date();
		mFileList = new ArrayList<String>();
		
	}
	
	/**
	 * A fresh cursor sits before its first row, so the moveToNext loop starts at the first vehicle
	 * and fills exactly getCount slots.
	 */
	private long[] loadCarIds(){
		CarController carController = new CarController(mContext);
		Cursor c = carController.getVehicleList();
		
		long [] ids = new long[c.getCount()];
		
		int i = 0;
		while (c.moveToNext()){
			ids[i++] = c.getLong(c.getColumnIndex("_id"));
		}
		c.close();
		
		return ids;
	}
	
	public boolean exportData(){
		boolean success = false;

		// When the external storage root cannot be written, nothing is created and false is
		// returned.
		if (Environment.getExternalStorageDirectory().canWrite()) {
			success = true;
			
			try {
				
				exportCarTable();
				
				exportRefuelingTable();
				exportRefuelingType();
				exportOilTable();
				exportServiceTable();
				exportServiceType();
				exportInsuranceTable();
				exportExpenseTable();
				exportExpenseType();
			}catch (Exception pe) {
				success = false;
				Log.e("ImportExportController", "Could not export all data: " + pe.getMessage());
			}
			
			// Zipping runs even after an exporter threw, so the CSVs written up to the failure are
			// still packed and removed; either failure makes the result false.
			try {
				zipFiles();
			} catch (Exception pe){
				success = false;
				Log.e("ImportExportController", "Could not zip the exported data: " + pe.getMessage());
			}
			
		}
		
		return success;
	}
	
	/**
	 * An empty file list creates no zip at all; otherwise the zip takes the shared timestamp and
	 * each entry keeps only the file name, without its folder.
	 */
	private void zipFiles() throws IOException {
		final int BUFFER = 1024;
		byte data[] = new byte[BUFFER];
		
		if (mFileList != null && mFileList.size() > 0) {
			// Create the Zip file
			File zipFile = new File(Environment.getExternalStorageDirectory(), "/ralnolor/export/" + getFullFileName("ralnolor") + ".zip");
			OutputStream os = new FileOutputStream(zipFile);
			ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(os));
			
			try {
				// Loop through array list, adding each file into zip file
				for (int i = 0; i < mFileList.size(); i++) {
					// Adding file into file input stream
					File file = new File(mFileList.get(i));
					FileInputStream fis = new FileInputStream(file);
					
					try {
						// Setting zip entry name with path stripped
						ZipEntry entry = new ZipEntry(file.getName());
						zos.putNextEntry(entry);
						
						// Writing file to output stream
						int count;
						// read gives -1 at end of file, which ends the loop; each chunk is at most
						// 1024 bytes.
						while ((count = fis.read(data)) > 0){
							zos.write(data, 0, count);
						}
					} finally {
						fis.close();
					}
					
					// Close the zip entry
					zos.closeEntry();
					
					// Delete generated CSV files
					file.delete();
				}
			}  finally {
				// Closing the zip stream also closes the buffered and file streams beneath it and
				// writes the archive's central directory.
				zos.close();
			}
		}
		
	}
	
	/**
	 * The resource array index becomes type_id, so the first entry is written as "0;name", the
	 * second as "1;name", and so on.
	 */
	private void exportExpenseType() throws IOException {
		String[] expenseTypes = mContext.getResources().getStringArray(R.array.car_tab_exp_type);
		
		PrintWriter writer = getWriter(getFullFileName("expense_type_info"), false);
		writer.println("type_id" + ";" + "expense_name");
		
		for (int i=0; i < expenseTypes.length; i++) {
			writer.println(i + ";" + expenseTypes[i]);
		}
		writer.flush();
		writer.close();
	}

	/**
	 * All cars go into one call so the file gets a single header followed by each car's rows in
	 * turn; the finally block closes every cursor even when writing fails.
	 */
	private void exportExpenseTable() throws IOException {
		
		if (mCarIds != null && mCarIds.length > 0) {
			ExpenseController expController = new ExpenseController(mContext);
			ArrayList<Cursor> cursorList = new ArrayList<Cursor>();
			for (long carId : mCarIds) {
				cursorList.add(expController.getExpenseList(carId));
			}
			
			try {
				export("expense_info", 	
						cursorList,
						true,
						new ColumnExporterHandler(){
							// Dates are stored as milliseconds and written as yyyy-MM-dd; every
							// other column is written as the cursor's string value.
							public String handleColumn(Cursor cursor, int columnIndex) {
								if (cursor.getColumnName(columnIndex).equals("date")){
									return getFormattedDate(cursor.getLong(columnIndex));
								}else {
									return cursor.getString(columnIndex);
								}
							}
						}
				);
			} finally {
				for (Cursor c : cursorList) {
					if (c != null) {
						c.close();
					}
				}
			}
		}
	}

	private void exportInsuranceTable() throws IOException {
		
		if (mCarIds != null && mCarIds.length > 0) {
			InsuranceController insuranceController = new InsuranceController(mContext);
			ArrayList<Cursor> cursorList = new ArrayList<Cursor>();
			for (long carId : mCarIds) {
				cursorList.add(insuranceController.getInsuranceList(carId));
			}
			
			try {
				export("insurance_info", 	
						cursorList,
						true,
						new ColumnExporterHandler(){
							public String handleColumn(Cursor cursor, int columnIndex) {
								// Insurance rows carry two millisecond columns, date and due_date,
								// and both are written as calendar dates.
								if (cursor.getColumnName(columnIndex).equals("date") ||
										cursor.getColumnName(columnIndex).equals("due_date")) {
									return getFormattedDate(cursor.getLong(columnIndex));
								} else {
									return cursor.getString(columnIndex);
								}
							}
						}
				);
			} finally {
				for (Cursor c : cursorList) {
					if (c != null) {
						c.close();
					}
				}
			}
		}
		
	}

	private void exportServiceType() throws IOException {
		String[] serviceTypes = mContext.getResources().getStringArray(R.array.car_tab_mtn_type);
		
		PrintWriter writer = getWriter(getFullFileName("service_type_info"), false);
		writer.println("type_id" + ";" + "service_name");
		
		for (int i=0; i < serviceTypes.length; i++) {
			writer.println(i + ";" + serviceTypes[i]);
		}
		writer.flush();
		writer.close();
	}

	private void exportServiceTable() throws IOException {
		
		if (mCarIds != null && mCarIds.length > 0) {
			MaintenanceController mtnController = new MaintenanceController(mContext);
			ArrayList<Cursor> cursorList = new ArrayList<Cursor>();
			for (long carId : mCarIds) {
				cursorList.add(mtnController.getMaintenanceList(carId));
			}
			
			try {
				export("service_info", 	
						cursorList,
						true,
						new ColumnExporterHandler() {
							public String handleColumn(Cursor cursor, int columnIndex) {
								if (cursor.getColumnName(columnIndex).equals("date")) {
									return getFormattedDate(cursor.getLong(columnIndex));
								} else {
									return cursor.getString(columnIndex);
								}
							}
						}
				);
			} finally {
				for (Cursor c : cursorList) {
					if (c != null) {
						c.close();
					}
				}
			}
		}
	}

	private void exportOilTable() throws IOException {
		
		if (mCarIds != null && mCarIds.length > 0) {
			OilChangeController oilController = new OilChangeController(mContext);
			ArrayList<Cursor> cursorList = new ArrayList<Cursor>();
			for (long carId : mCarIds) {
				cursorList.add(oilController.getOilChangeList(carId));
			}
			
			try {
				export("oil_info", 	
						cursorList,
						true,
						new ColumnExporterHandler(){
							public String handleColumn(Cursor cursor, int columnIndex) {
								if (cursor.getColumnName(columnIndex).equals("date")){
									return getFormattedDate(cursor.getLong(columnIndex));
								}else {
									return cursor.getString(columnIndex);
								}
							}
						}
				);
			} finally {
				for (Cursor c : cursorList) {
					if (c != null) {
						c.close();
					}
				}
			}
		}
	}

	private void exportRefuelingType() throws IOException {
		String[] refTypes = mContext.getResources().getStringArray(R.array.car_tab_gas_fuel_type_array);
		
		PrintWriter writer = getWriter(getFullFileName("fuel_type_info"), false);
		writer.println("type_id" + ";" + "fuel_name");
		
		for (int i=0; i < refTypes.length; i++) {
			writer.println(i + ";" + refTypes[i]);
		}
		writer.flush();
		writer.close();
	} 

	private void exportRefuelingTable() throws IOException {
		
		if (mCarIds != null && mCarIds.length > 0) {
			RefuelingController refController = new RefuelingController(mContext);
			ArrayList<Cursor> cursorList = new ArrayList<Cursor>();
			for (long carId : mCarIds) {
				cursorList.add(refController.getRefuelingList(carId));
			}
			
			try {
				export("fuel_info", 	
						cursorList,
						true,
						new ColumnExporterHandler(){
							public String handleColumn(Cursor cursor, int columnIndex) {
								if (cursor.getColumnName(columnIndex).equals("date")){
									return getFormattedDate(cursor.getLong(columnIndex));
								}else {
									return cursor.getString(columnIndex);
								}
							}
						}
				);
			} finally {
				for (Cursor c : cursorList) {
					if (c != null) {
						c.close();
					}
				}
			}
		}
	}

	/**
	 * The vehicle list is a single cursor, so it goes through the one-cursor overload and is
	 * written with append off.
	 */
	private void exportCarTable() throws IOException {
		CarController carController = new CarController(mContext);
		
		Cursor c = carController.getVehicleList();
		
		try {
			export("car_info", 	
					c,
					false,
					new ColumnExporterHandler(){
						public String handleColumn(Cursor cursor, int columnIndex) {
							// For vehicles the millisecond columns are created and modified rather
							// than date.
							if (cursor.getColumnName(columnIndex).equals("created") 
									|| cursor.getColumnName(columnIndex).equals("modified")){
								return getFormattedDate(cursor.getLong(columnIndex));
							}else {
								return cursor.getString(columnIndex);
							}
						}
					}
			);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Wraps the cursor in a one-element list so the list overload does all the writing.
	 */
	private void export(String tableName, Cursor c, boolean append, ColumnExporterHandler handler) throws IOException{
		ArrayList<Cursor> cursorList = new ArrayList<Cursor>(1);
		cursorList.add(c);
		export(tableName, cursorList, append, handler);
	}

	/**
	 * The header comes from the first cursor's columns only, and rows from later cursors are
	 * written under it, so they line up only when they share its columns.
	 */
	private void export(String tableName, List<Cursor> cursorList, boolean append, ColumnExporterHandler handler) throws IOException{			
		PrintWriter writer = getWriter(getFullFileName(tableName), append);
		
		boolean hasHeader = false;
		try {
			for (Cursor c : cursorList) {
				if (!hasHeader) {
					printColumnsHeader(c, writer);
					hasHeader = true;
				}
				
				// moveToNext continues from the cursor's current position, so a fresh cursor
				// yields all its rows.
				while(c.moveToNext()){
					String line = "";
					for(int i = 0; i < c.getColumnCount(); i++){
						// Fields are joined by semicolons with none after the last; for values 3
						// and a;b the line is 3;"a;b".
						line += quote(handler.handleColumn(c, i));
						
						if (i != c.getColumnCount() - 1){
							line += ";";
						}
					}
					writer.println(line);
				}
			}
			
			writer.flush();
		} finally {
			writer.close();
		}
	}

	/**
	 * A value holding the separator, a quote or a line break is written in quotes, with its own
	 * quotes doubled, so that it stays one field of its row.
	 */
	private String quote(String value) {
		// For the value 5" tire the result is "5"" tire"; a null value comes back as null, and
		// string concatenation in export then writes the text null.
		if (value != null && value.matches("(?s).*[;\"\r\n].*")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	private String getFullFileName(String name){
		// For the name car_info the result is car_info_ followed by the run's timestamp digits,
		// with no extension; getWriter adds .csv and zipFiles adds .zip.
		return name + "_" +  DateFormat.format("yyyyMMddkkmmss", mTimestamp);
	}
	
	private String getFormattedDate(long time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// %tF renders the date as yyyy-MM-dd in the device's default time zone, so a time near
		// midnight can fall on a different day elsewhere.
		return String.format("%tF", cal.getTime());
	}
	
	private PrintWriter getWriter(String name, boolean append) throws IOException {
		// The leading slash still resolves under the external storage root; mkdirs creates
		// ralnolor/export when it is missing.
		File outputFile = new File(Environment.getExternalStorageDirectory(), "/ralnolor/export/" +  name + ".csv");
		
		if (!outputFile.getParentFile().exists()) {
			outputFile.getParentFile().mkdirs();
		}
		
		// With append true, the rows are added after whatever a file of the same name already
		// holds instead of replacing it.
		FileOutputStream fos = new FileOutputStream(outputFile, append);
		OutputStreamWriter osw =  new OutputStreamWriter(fos, "UTF-8"); 
		PrintWriter writer = new PrintWriter(osw);
		
		// Store file name in array list
		mFileList.add(outputFile.getAbsolutePath());
		
		return writer;
	}
	
	private void printColumnsHeader(Cursor c, PrintWriter writer){
		// With a null cursor or writer, no header line is written.
		if (c != null && writer != null) {
			String header = "";
			
			String[] columns = c.getColumnNames();
			for (int i = 0; i < columns.length; i++)
			{
				header = header + columns[i];
				if (i < columns.length -1)
				{
					header = header + ";";
				}
			}
			writer.println(header);
		}
	}
	
	/**
	 * Called once per cell to turn a column value into its text; each exporter supplies its own
	 * date columns.
	 */
	private interface ColumnExporterHandler{
		String handleColumn(Cursor cursor, int columnIndex);
	}
}
