/*
 * Shows the basket rows stored locally by DBController as a list, lets the user remove a row by
 * tapping it, and sends the whole basket to a remote SQL Server table as one order. The list gets
 * a title header, a footer with the total, and a footer with buttons. The submit button checks
 * connectivity and whether this device already has an active order, then starts AsyncTaskRunner.
 * On a background thread the task reads ids, rows and the sum from the local table, connects
 * through CONN with settings from ConnectionClass, inserts one row and empties the local table.
 * The listeners and the task share the activity's fields, mainly controller, connect, message and
 * progressbar.
 */
package feeder.food;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class BasketScreen extends Activity {
	/**
	 * Created with the activity as context; the row click listener swaps it for a helper built on
	 * the application context, and the task uses whichever instance is current when it runs.
	 */
	DBController controller = new DBController(this);
	Connection connect;
	ConnectionClass connectionclass;
	ResultSet rs; 
    String un;
	String password;
    String db;
    String ip;
    Button btnPrev,btnBasket;
    TextView message;
    ListView listviewOrders;
    List<HashMap<String ,String>> resultList;
    String usernameS;
    Button btnCheckOut;
    SimpleAdapter adapter;
    LinearLayout progressbar;
    String datets;
       
    @SuppressLint("NewApi") 
	private Connection CONN(String _user, String _pass, String _DB, String _server) {
          // Allows network calls on whatever thread calls CONN, so StrictMode will not reject
          // them.
          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
          StrictMode.setThreadPolicy(policy);
          Connection conn = null;
          message =(TextView)findViewById(R.id.message);
          try {
                    // Loads the jTDS driver so that DriverManager can resolve the jdbc:jtds URL.
                    Class.forName("net.sourceforge.jtds.jdbc.Driver");
                   conn =  DriverManager.getConnection("jdbc:jtds:sqlserver://" + _server+";" + "databaseName="+_DB+";user="+_user+";password="+ _pass+";");
                   
          } catch (SQLException se){
              Log.e("ERRO", se.getMessage());
              // Wrapping the exception means doInBackground catches it in its outer catch, not in
              // its SQLException catch.
              throw new RuntimeException(se.getMessage(), se);
          } catch (ClassNotFoundException e) {
              Log.e("ERRO", e.getMessage());
              throw new RuntimeException(e.getMessage(), e);
          } catch (Exception e) {
              Log.e("ERRO", e.getMessage());
              throw new RuntimeException(e.getMessage(), e);
          }
          return conn;
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
      super.onCreate(savedInstanceState);
      setContentView(R.layout.basket);	
      message =(TextView)findViewById(R.id.message);
      listviewOrders = (ListView)findViewById(R.id.listviewOrders);
      progressbar = (LinearLayout)findViewById(R.id.progressbar);
      // Hidden until a send starts; onPostExecute hides it again.
      progressbar.setVisibility(View.GONE); 
      
      //Google AD
      AdView mAdView = (AdView) findViewById(R.id.adView);
      AdRequest adRequest = new AdRequest.Builder().build();
      mAdView.loadAd(adRequest);
      
      try{        	
      // This local list hides the field of the same name, which stays null; only the adapter keeps
      // these rows.
      List<HashMap<String ,String>> resultList = controller.getAllProducts();
      
      // When the basket is empty, no adapter, header, footers or submit and orders listeners are
      // set, and only the message changes.
      if (resultList.size() != 0) {
  		// Binds the four keys produced by getAllProducts, in order, to item1 through item4 of
  		// receiptrow.
  		adapter = new SimpleAdapter(BasketScreen.this,resultList , R.layout.receiptrow,
  				new String[] {"row_id","product_id", "product_name", "product_price"}, new int[] {R.id.item1, R.id.item2,R.id.item3,R.id.item4});
  		listviewOrders.setAdapter(adapter);
  		
    	//Header
  		LayoutInflater headerInflater = (LayoutInflater)
  		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  		View headerView = headerInflater.inflate(R.layout.listviewheaderrow,null,false);
        TextView textTitle = (TextView) headerView.findViewById(R.id.title);        	
        textTitle.setText("BASKET"); 
        // The header takes list position 0, which is why the row click handler subtracts one.
        listviewOrders.addHeaderView(headerView);

      //Footer -> total value
  		LayoutInflater footerInflater = (LayoutInflater)
  		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  		View footerView = footerInflater.inflate(R.layout.receiptfooter,null,false);
  		TextView textTotal = (TextView) footerView.findViewById(R.id.textTotal); 
  		double total = controller.getSumPrice();
  		// Two decimals in the default locale, so a sum of 12.5 shows as "Total: 12.50 EUR".
  		String totalFormated = String.format("%.2f", total);
		textTotal.setText("Total: "+totalFormated+" EUR" );
      	listviewOrders.addFooterView(footerView);
      	
      //footer buttons
      LayoutInflater butInflater = (LayoutInflater)
      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View butView = butInflater.inflate(R.layout.footerviewbuttons,null,false);
      // This footer comes after the total footer, so the button row is the last list entry.
      listviewOrders.addFooterView(butView);
      
  	//Send order button
  	Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
    // An order starts only when the device is online and has no active order, so each device can
    // have at most one order in progress.
    btnSubmit.setOnClickListener(new Button.OnClickListener(){
  		
    public void onClick(View v) {
    	//check connection
       	ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		Boolean isInternetPresent;
		isInternetPresent = cd.isConnectingToInternet(); // true or false
    	   if (isInternetPresent) {
    		   // The same ANDROID_ID is given to ActiveOrderDetector here and stored as
    		   // orderDeviceId by the task.
    		   String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
                ActiveOrderDetector ad = new ActiveOrderDetector(getApplicationContext(),deviceId);
                Boolean deviceHaveActiveOrders = ad.deviceHaveActiveOrders();
                if(deviceHaveActiveOrders){
            		Toast.makeText(BasketScreen.this, "You have active order already! Only one order at a time.",Toast.LENGTH_LONG).show();
            	}else{
            		   //exec asynctask to run in background
            		   AsyncTaskRunner runner = new AsyncTaskRunner();
            		   // The task only parses this as an integer and never waits on it; a
            		   // non-numeric value would end as an "Order error" result.
            		   String sleepTime = "6000";
            		   runner.execute(sleepTime);
            		   // Shown after execute returns; the task's onPostExecute hides it.
            		   progressbar.setVisibility(View.VISIBLE);	
            	}
        	   
    		}else {
    		   Toast.makeText(BasketScreen.this, "No internet connection. Turn on WIFI or GPRS.",Toast.LENGTH_LONG).show();
    		}

        }
       
  	});
    
	//Check all orders button
    Button btnOrders = (Button)findViewById(R.id.btnOrders);
    btnOrders.setOnClickListener(new Button.OnClickListener(){
    		
    	public void onClick(View v) {
    		Intent i = new Intent(getApplicationContext(), OrdersScreen.class);
    		startActivity(i);
        }
    });
    
    message.setText("You have following products in your basket:");
  
    }else{
  	  message.setText("No products to checkout.");	
    }		
      }
      catch (Exception ex)
      {
    	  // Reached if loading the basket or building the list throws; the error text is added
    	  // after whatever message is already shown.
    	  message.append("error: " +  ex.getMessage().toString());
    	  Toast.makeText(BasketScreen.this, ex.getMessage().toString(), Toast.LENGTH_LONG).show();
    	    
      } 

        // remove row item on click
      listviewOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      	@Override
      	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      		
      		//in order to remove header and footers from listview
      		int positionNew = position -1;

      		// With n rows the list holds the header at 0, rows at 1..n and two footers at n+1 and
      		// n+2. For n = 3, a tap at position 4 becomes 3, fails the check against getCount and
      		// is ignored, so only real rows are removed.
      		if(positionNew >= 0 && positionNew < adapter.getCount()){
      			HashMap<String, Object> obj = (HashMap<String, Object>)adapter.getItem(positionNew);
      			String row_id = (String) obj.get("row_id");	
  				String product_name = (String) obj.get("product_name");	
  					
  				Toast.makeText(BasketScreen.this, product_name+ " removed.",Toast.LENGTH_SHORT).show();
  				//remove item
  				controller = new DBController(getApplicationContext());
  				SQLiteDatabase db = controller.getWritableDatabase();
  				// Deletes by the SQLite row_id, so only the tapped row goes even if the same
  				// product is in the basket twice.
  				db.delete("orders", "row_id='" + row_id + "'", null);
  				db.close();
  				// Reload
  				Intent i = new Intent(getApplicationContext(), BasketScreen.class);
  				startActivity(i);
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
        // Restarts this screen, so the list and the total are rebuilt from the local table.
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
        
        
	}
	
    /**
     * Sends the basket off the UI thread and returns a status string that onPostExecute shows.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
 	private String resp;
   
    @Override
    protected String doInBackground(String... params) {
    	// Runs onProgressUpdate on the UI thread to show this text while the insert is in
    	// progress.
    	publishProgress("Sending your order...");
         try {
            Integer.parseInt(params[0]);
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
        	// All three values come from the same local table. Rows with product ids 7 and 9,
        	// "Soup" at "4.5" and "Tea" at "2", give "7+9+", "Soup 4.5+Tea 2+" and 6.5.
        	String orderProductIds = controller.getOrderProductIds();
        	String orderRows = controller.getOrderRows();
        	double orderTotal = controller.getSumPrice();
        	// A fixed value sent as orderCompanyId with every order.
        	String orderCompanyId = "2207730-8";
            
            try {
                connectionclass = new ConnectionClass();
                ip = connectionclass.getip();

                un = connectionclass.getun();
                password = connectionclass.getpassword();
                db = connectionclass.getdb();

                // A failed connect arrives as a RuntimeException. It skips the SQLException catch
                // below and the timestamp step, and lands in the outer catch.
                connect = CONN(un, password, db, ip);        // Connect to database
                PreparedStatement st = connect.prepareStatement("insert into mobileorders( orderProductIds ,orderProducts, orderTotal," +
                        "orderDeviceId, orderCompanyId) values (?,?,?,?,?)");
                st.setString(1, orderProductIds);
                st.setString(2, orderRows);
                // The total is sent as String.valueOf of the double, so 6.5 goes as "6.5", not
                // with two decimals.
                st.setString(3, String.valueOf(orderTotal));
                st.setString(4, deviceId);
                st.setString(5, orderCompanyId);
                st.executeUpdate();

                //empty sqlite db
 	  			controller.deleteOrderRows();
 	  			resp = "Your order was sent succesfully!";
 	  			
            } catch (SQLException se) {
                // After an SQL failure the basket is kept, and the timestamp is still added below.
                resp = "Order error: " + se.getMessage().toString();
            }

			// Formats the current time in the Europe/Helsinki zone as dd.MM.yyyy HH:mm:ss and adds
			// it to the status in parentheses.
			Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("Europe/Helsinki"));
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			sdf.setCalendar(c1);
			String strDate = sdf.format(c1.getTime());
			resp=resp+" ("+strDate+")";
            // Reached after both a successful and a failed insert, since the inner catch does not
            // rethrow.
            connect.close();
         } catch (Exception ex) {
             // Replaces any earlier status, so these messages carry no timestamp.
             resp = "Order error: " + ex.getMessage();
        }
        return resp;
 }


    @Override
    protected void onPostExecute(String result) {
    	// Always hides submit and shows the orders button, whether the order succeeded or failed.
    	message.setText(result);
    	progressbar.setVisibility(View.GONE);  
    	Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
    	btnSubmit.setVisibility(View.GONE); 
    	Button btnOrders = (Button)findViewById(R.id.btnOrders);
    	btnOrders.setVisibility(View.VISIBLE); 
   	   }

     @Override
     protected void onPreExecute() {
     }

     @Override
    protected void onProgressUpdate(String... text) {
    	message.setText(text[0]);
     }
   }
	    
}
