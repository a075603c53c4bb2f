/*
 * Loads the take-away product list from the remote SQL Server in a background task and shows it;
 * tapping a product inserts it into the local "orders" table read by BasketScreen. Loading starts
 * only when ConnectionDetector reports a connection. Otherwise an alert is shown and the list gets
 * no header and no adapter. doInBackground fills the shared fillMaps field and onPostExecute
 * builds the adapter from it. The header is added on the UI thread right after the task starts,
 * before the adapter is set.
 */
package feeder.food;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuScreen extends Activity{
	
	/**
	 * Replaced by an application-context helper on each product tap.
	 */
	DBController controller = new DBController(this);
	Connection connect;
	ConnectionClass connectionclass;
	ResultSet rs; 
	String un;
	String password;
	String db;
	String ip;
	Button btnPrev;
	TextView message;
	ListView menulistview;
	List<HashMap<String ,String>> fillMaps;
	
	String usernameS;
    Button btnCheckOut,btnBasket;
    String datets;
    SimpleAdapter adapter;
    LinearLayout progressbar;
    /**
     * Text of the list header added in onCreate.
     */
    String menuTitle = "TAKE-AWAY MENU";
    /**
     * Appended to the product query, so only rows with product_type '2' are loaded.
     */
    String menuFilter = " WHERE product_type='2'";
    
    /**
     * Same URL and thread policy as in BasketScreen, without logging; every failure is rethrown
     * unchecked, so doInBackground handles it in its single catch.
     */
    @SuppressLint("NewApi")
	private Connection CONN(String _user, String _pass, String _DB, String _server) {
           StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
           StrictMode.setThreadPolicy(policy);
           Connection conn = null;
           message =(TextView)findViewById(R.id.message);
           try {
                     Class.forName("net.sourceforge.jtds.jdbc.Driver");
                     conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + _server+";" + "databaseName="+_DB+";user="+_user+";password="+ _pass+";");
                               
           } catch (SQLException | ClassNotFoundException se){
                     throw new RuntimeException(se.getMessage(), se);
           } catch (Exception e) {
                     throw new RuntimeException(e.getMessage(), e);
           }
           return conn;
     }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Window features must be requested before setContentView.
      requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      setContentView(R.layout.menu);
      message =(TextView)findViewById(R.id.message);
      menulistview = (ListView)findViewById(R.id.menulistview);
      progressbar = (LinearLayout)findViewById(R.id.progressbar);
     
      //Items onclick add to basket
      menulistview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			    	
			    	@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    		    		
						//in order to remove header from listview
			    		int positionNew = position -1;
		
			    		// There is no footer here, so only the header at position 0 needs to be
			    		// skipped.
			    		if(positionNew >= 0){
			    			HashMap<String, Object> obj = (HashMap<String, Object>)adapter.getItem(positionNew);
							String product_id = (String) obj.get("product_id");	
							String product_name = (String) obj.get("product_name");	
							// This is the sale price string from doInBackground with " EUR"
							// already added, for example "4.50 EUR", and it is stored in the
							// product_price column.
							String product_price = (String) obj.get("product_sale_price");	
					
							Toast.makeText(MenuScreen.this, product_name + " added!",
								Toast.LENGTH_SHORT).show();
						
						// Opens, inserts and closes a writable database for each tap.
						controller = new DBController(getApplicationContext());
						SQLiteDatabase db = controller.getWritableDatabase();
						ContentValues cv = new ContentValues();
						cv.put("product_id", product_id);
						cv.put("product_name", product_name);
						cv.put("product_price", product_price);
						// row_id is left out so SQLite assigns it; tapping the same product twice
						// adds two separate basket rows.
						db.insert("orders", null, cv);
						db.close(); 
						
							}
			    		}
					});

      
        //Special Offer button
        Button btnFlash = (Button)findViewById(R.id.btnFlash);
        btnFlash.setOnClickListener(new Button.OnClickListener(){  			
        public void onClick(View v) {
  		Intent i = new Intent(getApplicationContext(), FlashScreen.class);
  		startActivity(i);
          }
        });
        
    	//Menu button
        Button btnMenu = (Button)findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new Button.OnClickListener(){
      		
        public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), MenuScreen.class);
			startActivity(i);
          }
        });
        
        //Basket button
        Button btnBasket = (Button)findViewById(R.id.btnBasket);
        btnBasket.setOnClickListener(new Button.OnClickListener(){
      		
        public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), BasketScreen.class);
			startActivity(i);
          }
        });
        
    	//History button
        Button btnHistory = (Button)findViewById(R.id.btnHistory);
        btnHistory.setOnClickListener(new Button.OnClickListener(){
      		
        public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), OrdersScreen.class);
			startActivity(i);
          }
        });
           
        //check connection
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        Boolean isInternetPresent;
		isInternetPresent = cd.isConnectingToInternet(); // true or false

		// Used only in the offline branch below.
		ShowAlert alert = new ShowAlert();
		
		if (isInternetPresent) {
 		   //exec asynctask to run menu in background
 		   AsyncTaskRunner runner = new AsyncTaskRunner();
 		   // Only checked to be an integer in doInBackground; the task never waits on it.
 		   String sleepTime = "6000";
 		   runner.execute(sleepTime);
 		   // Add a list View that displays data
 		   LayoutInflater headerInflater = (LayoutInflater)
 		   getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 		   View headerView = headerInflater.inflate(R.layout.listviewheaderrow,null,false);
 		   TextView textTitle = (TextView) headerView.findViewById(R.id.title); // get child text view
 		   textTitle.setText(menuTitle);
 		   // Position 0 is taken by this header, which is what the click handler's shift accounts
 		   // for.
 		   menulistview.addHeaderView(headerView);
 		   
		}else {
   		   	alert.showAlertDialog(MenuScreen.this, "Info", "Please turn on Wifi or GPRS to use this app.", false);
		}
		 
	}
	
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
   	 private String resp;
  	 /**
  	  * Set to "en" and not changed in this class, so names come from product_name_en.
  	  */
  	 public String appLanguage = "en"; // by default english
     
    @Override
    protected String doInBackground(String... params) {
    	publishProgress("Loading menu..."); // Calls onProgressUpdate()
                    
            try {
                        // A non-numeric parameter throws here and ends as "error loading menu".
                        Integer.parseInt(params[0]);

                        connectionclass = new ConnectionClass();
                        ip = connectionclass.getip();
         	            
                        un = connectionclass.getun();
                        password = connectionclass.getpassword();
                        db = connectionclass.getdb();
                        
                        connect = CONN(un, password, db, ip);        // Connect to database
                        
                        Statement stmt = connect.createStatement();

                        // Builds "select * from products WHERE product_type='2' ORDER BY
                        // product_name_en".
                        String query = "select * from products";
                        //products/foods type 2
                        query += menuFilter;
                        query += " ORDER BY product_name_en";
                        ResultSet rs = stmt.executeQuery(query);
                            
                            
                        fillMaps = new ArrayList<HashMap<String,String>>();
                            
                        // A 1-based counter in result order, used only for display; it is not the
                        // local SQLite row_id.
                        int i = 0;
                        while (rs.next()) {
                              i++;
                              HashMap<String, String> map = new HashMap<String, String>();
                              map.put("row_id", "" + i);
                              map.put("product_id",rs.getString("product_id"));
                             
                              if(appLanguage == "en"){
                            	  map.put("product_name",rs.getString("product_name_en"));
                              }else{
                            	  map.put("product_name",rs.getString("product_name_fi"));
                              }
                              
                              // Both prices get " EUR" added, so a stored value of "4.50" becomes
                              // "4.50 EUR"; the sale price is the one shown and added to the
                              // basket.
                              map.put("product_sale_price",rs.getString("product_sale_price")+" EUR");
                              map.put("product_price",rs.getString("product_price")+" EUR");
                              fillMaps.add(map);
                       }

                       resp = "Choose products:";
                       // Closed here on success; the catch closes it on failure and ignores errors
                       // from closing.
                       connect.close();
                               
            } catch (Exception ex) {
                    // On failure fillMaps may be null or only partly filled; onPostExecute shows
                    // whatever it holds.
                    resp = "error loading menu: "+ex.getMessage();
                    try { if (connect != null) connect.close(); } catch (SQLException closeError) { }
            }
                       
        return resp;
   }

    @Override
    protected void onPostExecute(String result) {
        message.setText(result);
        progressbar.setVisibility(View.GONE); 
        // menu could not be loaded; show an empty list instead of failing
        if (fillMaps == null) {
            fillMaps = new ArrayList<HashMap<String,String>>();
        }
        String[] from		= new String[] {"row_id", "product_id","product_name", "product_sale_price"};
		int[]	to		= new int[] {  R.id.item1, R.id.item2,R.id.item3,R.id.item4 };
		//set adapter 
        adapter = new SimpleAdapter(MenuScreen.this,fillMaps , R.layout.receiptrow,from, to);
      	menulistview.setAdapter(adapter);

       }

   @Override
   protected void onPreExecute() {
   }

   @Override
   protected void onProgressUpdate(String... text) {
	   // Shows the "Loading menu..." text published at the start of doInBackground.
	   message.setText(text[0]);
   }
	}

}
