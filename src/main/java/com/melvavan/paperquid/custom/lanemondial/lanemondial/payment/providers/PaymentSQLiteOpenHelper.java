/*
 * Creates and versions the SQLite file that backs PaymentProvider, building its single receipts
 * table from ReceiptColumns.SQL_CREATE. The framework calls onCreate on first open and onUpgrade
 * when DB_VERSION rises above the stored version.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PaymentSQLiteOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "melvavan_payment.db";
	private static final int DB_VERSION = 1;

	private static final String TAG = "melvavan-" + PaymentSQLiteOpenHelper.class.getSimpleName();

	public PaymentSQLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "Creation of the Payment local database (" + DB_NAME + ").");

		db.execSQL(ReceiptColumns.SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Upgrade of the Payment local database (" + DB_NAME + ") from the version " + oldVersion + " to the version " + newVersion + ".");

		// An upgrade drops the table and recreates it empty, so every stored receipt is lost on a
		// version change.
		db.execSQL("DROP TABLE IF EXISTS " + ReceiptColumns.TABLE_NAME);

		onCreate(db);
	}
}
