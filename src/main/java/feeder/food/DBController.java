/*
 * Manages the local SQLite table "orders" in feeder_db, which holds the basket as one row per
 * chosen product. Screens insert and delete rows through the writable database. The methods here
 * read the table back as display maps, as a price sum and as plus-joined strings for sending, and
 * empty it after an order is sent.
 */
package feeder.food;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DBController extends SQLiteOpenHelper {
	/**
	 * Raising this triggers onUpgrade, which drops the table and everything in the basket.
	 */
	private static final int versioncode = 1;
	private static final String databasename = "feeder_db";
	private static final String tablename = "orders";
	private static final String row_id = "row_id";
	private static final String product_id = "product_id";
	private static final String product_name = "product_name";
	private static final String product_price = "product_price";

	
	public DBController(Context context) {
		super(context, databasename, null, versioncode);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Create an Sqlite query to create a table
		String query;
		// Inserts that omit row_id get an id assigned by SQLite. Prices are stored as text exactly
		// as the caller gives them.
		query = "CREATE TABLE IF NOT EXISTS orders(row_id integer primary key, product_id integer, product_name text, product_price text)";
		database.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int version_old,
			int current_version) {
		String query;
		// Drops and recreates the table rather than migrating it, so upgrading clears the basket.
		query = "DROP TABLE IF EXISTS " + tablename;
		database.execSQL(query);
		onCreate(database);
	}

	/* Get all products from db */
	public ArrayList<HashMap<String, String>> getAllProducts() {
		// Reads columns 0 to 3 by position, following the CREATE TABLE order. An empty table gives
		// an empty list.
		ArrayList<HashMap<String, String>> productList;
		productList = new ArrayList<HashMap<String, String>>();
		String selectQuery = "SELECT  * FROM " + tablename;
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("row_id", cursor.getString(0));
				map.put("product_id", cursor.getString(1));
				map.put("product_name", cursor.getString(2));
				map.put("product_price", cursor.getString(3));
			
				productList.add(map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return productList;
	}

	
    /* Get SUM of all products prices */	
	public double getSumPrice(){
		double total = 0;
		// An aggregate query always returns one row, so the count check always passes; on an empty
		// table the SUM is NULL.
		String selectQuery = "SELECT SUM ("+product_price+") FROM " + tablename;
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery,null);
		cursor.moveToFirst();

		if (cursor.getCount() > 0) {	
			total = cursor.getDouble(0);
		}	
		cursor.close();
		return total;
	}

	/* Get all order products and prices as a plus-separated String */
	public String getOrderRows() {
		String orderRowsAsString = "";
		String selectQuery = "SELECT  * FROM " + tablename;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				String product = cursor.getString(cursor.getColumnIndex("product_name"));
				String price = cursor.getString(cursor.getColumnIndex("product_price"));
				// Each row adds "name price+", so two rows give "Soup 4.5+Tea 2+" with a trailing
				// plus, and an empty table gives "".
				orderRowsAsString += product + " " + price + "+";
			} while (cursor.moveToNext());
		}
		cursor.close();
		return orderRowsAsString;
	}
	

	/* Get ordered product ids as a plus-separated String */
	public String getOrderProductIds() {
		String orderProductIdsAsString = "";
		String selectQuery = "SELECT  * FROM " + tablename;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				String product_id = cursor.getString(cursor.getColumnIndex("product_id"));
				// Product ids 7 and 9 give "7+9+"; an empty table gives "".
				orderProductIdsAsString += product_id + "+";
			} while (cursor.moveToNext());
		}
		cursor.close();
		return orderProductIdsAsString;
	}
	
	
	/* Delete rows after successfull order */
	public void deleteOrderRows() {
		SQLiteDatabase database = this.getWritableDatabase();
		// A null where clause deletes every row, which empties the whole basket.
		database.delete(tablename, null, null);
	}	

}
