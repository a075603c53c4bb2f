/*
 * An activity that shows this device's order history from a SQL Server table and keeps it current
 * by polling. A Handler runnable starts a fresh AsyncTaskRunner every 10 seconds while the screen
 * is visible, and onCreate starts one right away. Each run queries the orders for this device's
 * ANDROID_ID and builds one row map per order in fillMaps. It also posts a status notification and
 * sets the matching flag in the database so that each notice is sent once. onPostExecute then
 * builds a new adapter from fillMaps, and tapping a row opens that order's full text in a dialog.
 */
package feeder.food;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds the list data, the adapter and the connection in fields that the UI thread and the
 * background task both use.
 */
public class OrdersScreen extends Activity {
	DBController controller = new DBController(this);
    ConnectionClass connectionclass;
    TextView message;
    SimpleAdapter adapter;
    /**
     * Row maps keyed rowid, item1, item2, item3 and itemInfo; each background run swaps in a new
     * list, and onPostExecute reads whatever list is current.
     */
    List<HashMap<String, String>> fillMaps;
    ListView historylistview;
    LinearLayout progressbar;
    Button btnBasket, btnCheckOut, btnPrev;
	ResultSet rs;
	String usernameS, password, ip, un, db, datets;
	/**
	 * Connection opened by the background task and closed at the end of each run or in its error
	 * path.
	 */
	Connection connect;
	/**
	 * The handler and the runnable are kept as fields so onStop and onRestart can cancel and
	 * re-post the same polling callback.
	 */
	Handler handler;
	Runnable runnable;

	@SuppressLint("NewApi")
	private Connection CONN(String _user, String _pass, String _DB,String _server) {		
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
		Connection conn = null;
		message = (TextView) findViewById(R.id.message);
        try 
        { 
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String ConnURL = "jdbc:jtds:sqlserver://" + _server + ";"
                    + "databaseName=" + _DB + ";user=" + _user + ";password="
                    + _pass + ";";
            conn = DriverManager.getConnection(ConnURL);
        } catch (SQLException se) 
        {
            throw new RuntimeException(se.getMessage(), se);
        } 
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        } catch (Exception e) 
        {
            throw new RuntimeException(e.getMessage(), e);
        }
		return conn;
    }
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or those calls find nothing.
		setContentView(R.layout.orders);
		
		message = (TextView) findViewById(R.id.message);
		historylistview = (ListView) findViewById(R.id.historylistview);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        progressbar = (LinearLayout) findViewById(R.id.progressbar);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.listviewheaderrow, null, false);
        TextView headerTitle = (TextView)headerView.findViewById(R.id.title);
        headerTitle.setText("YOUR ORDER HISTORY");
        // Adds the header before onPostExecute sets any adapter, and it takes list position 0,
        // which the click handler compensates for.
        historylistview.addHeaderView(headerView);
        
		handler = new Handler();
        // Both branches re-post this runnable, so the poll continues every 10 seconds until onStop
        // removes it.
        runnable = new Runnable() {
           @Override 
           public void run() {               
        	    // Check for internet
        	    ConnectionDetector cd = new ConnectionDetector(getApplicationContext());        
        	    // Get Internet status
        	    Boolean isInternetPresent = cd.isConnectingToInternet();
        	    // Check for Internet status
        	    if (isInternetPresent) {
        	        AsyncTaskRunner runner = new AsyncTaskRunner();
            		// doInBackground only parses this value as a number; nothing sleeps on it.
            		String sleepTime = "6000";
            		runner.execute(sleepTime);
            		handler.postDelayed(this, 10000); 
        	    } else {
        	    	//Get time from Finland
        	    	Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("Europe/Helsinki"));
        	    	// Formats the current time in the Europe/Helsinki zone as day.month.year
        	    	// hour:minute:second for the offline message.
        	    	SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        	    	sdf1.setCalendar(c1);
        	    	String strDate1 = sdf1.format(c1.getTime());            	            	    	            	    	
            	    message.setText("No internet connection! Can not load order data. (" + strDate1 + ")");
            	    //Repeat               
            	    handler.postDelayed(this, 10000);
        	    }               
           }
        };
        // The first scheduled poll runs 10 seconds after creation; the immediate load is started
        // at the end of onCreate.
        handler.postDelayed(runnable, 10000);
        
        historylistview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// The first row is the list header
            	int positionNew = position - 1;
            	// A tap on the header gives -1 and is ignored. Before the first load sets an
            	// adapter, the header is the only row, so adapter is never read while null.
            	if(positionNew>=0) {
            		HashMap<String, Object> obj = (HashMap<String, Object>) adapter.getItem(positionNew);
                	// itemInfo holds the multi-line order text built in doInBackground.
                	String orderInfo = (String) obj.get("itemInfo");
                	
        			// Create alert dialog object
        			ShowAlert alert = new ShowAlert();      
                
        			alert.showAlertDialogAdv(OrdersScreen.this, 
        					"Info", 
        					orderInfo,
        					"infoSoft");
            	}
            }
        });
		
        Button btnFlash = (Button) findViewById(R.id.btnFlash);
		btnFlash.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view){
		    	Intent i = new Intent(getApplicationContext(), FlashScreen.class);
				startActivity(i);
		    }
		});
        
        Button btnMenu = (Button) findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view){
		    	Intent i = new Intent(getApplicationContext(), MenuScreen.class);
				startActivity(i);
		    }
		});
		
		//Basket
		Button btnBasket = (Button) findViewById(R.id.btnBasket);
		btnBasket.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view){
		    	Intent i = new Intent(getApplicationContext(), BasketScreen.class);
				startActivity(i);
		    }
		});
		
		//History
		Button btnHistory = (Button) findViewById(R.id.btnHistory);
		btnHistory.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view){
		    	// Starts a new instance of this same screen.
		    	Intent i = new Intent(getApplicationContext(), OrdersScreen.class);
				startActivity(i);
		    }
		});
        //Lets do the first run at AppStart	    
	    // Check for internet
	    ConnectionDetector cd = new ConnectionDetector(getApplicationContext());        
	    // Get Internet status
	    Boolean isInternetPresent = cd.isConnectingToInternet();
	    // Check for Internet status
	    if (isInternetPresent) {
	        // Loads right away instead of waiting for the first 10-second tick.
	        AsyncTaskRunner runner = new AsyncTaskRunner();
    		String sleepTime = "6000";
    		runner.execute(sleepTime);
	    } else {
	    	//Get time from Finland
	    	Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("Europe/Helsinki"));
	    	SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	    	sdf1.setCalendar(c1);
	    	String strDate1 = sdf1.format(c1.getTime());
    	    message.setText("No internet connection! Can not load order data. (" + strDate1 + ")");
	    }
	}
	
	@Override
	protected void onStop() {
		// Stops polling while the screen is not visible, so no background loads or notifications
		// start from here.
		handler.removeCallbacks(runnable);
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Resumes polling after a 10-second delay, so a returning user sees the old list until the
		// next tick.
		handler.postDelayed(runnable, 10000);
	}

	private void Notify(String notificationTitle, String notificationMessage){        
        @SuppressWarnings("deprecation")
		NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        @SuppressWarnings("deprecation")
		Notification notification = new Notification(R.drawable.info,"New Message", System.currentTimeMillis());

        Intent notificationIntent = new Intent(this,NotificationView.class);
        @SuppressWarnings("unused")
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notificationManager.notify(9999, notification);

    }
	// Show notification when has status change, only once
	   public void showNotification(String nTitle, String nContent) {
		   // A tap on the notification opens this screen, and auto-cancel removes the notification
		   // after the tap. The fixed id 0 makes each new notification replace the previous one.
		   Intent notificationIntent = new Intent(this, OrdersScreen.class);
		   PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, 0); 
		   Notification notification = new NotificationCompat.Builder(this)
		   		.setTicker(nTitle)
		        .setSmallIcon(R.drawable.notification_icon)
		        .setContentTitle(nTitle)
		        .setContentText(nContent)
		        .setContentIntent(pi)
		        .setAutoCancel(true)
		        .build();  
		   NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		   notificationManager.notify(0, notification);
	   }
	 //Update order notification status to database
	   public void updateNotificationStatusToDb(int orderId, String target) {     
	    	try
	        {
	            connectionclass = new ConnectionClass();                    
	            ip = connectionclass.getip();
	            un = connectionclass.getun();
	            password = connectionclass.getpassword();
	            db = connectionclass.getdb();
	            Connection connect = CONN(un, password, db, ip);	            
	            PreparedStatement preparedStatement;
	            if(target == "wait") {            	
	            	preparedStatement = connect.prepareStatement("UPDATE mobileorders SET orderNotificationWait = '1' WHERE orderId = '"+orderId+"'");
	            	preparedStatement.executeUpdate();
	            }
	            else if(target == "ready") {
	            	preparedStatement = connect.prepareStatement("UPDATE mobileorders SET orderNotificationReady = '1' WHERE orderId = '"+orderId+"'");
	            	preparedStatement.executeUpdate();
	            }
	            connect.close();
	        } catch (SQLException e) {
	        }
	    }
	 
	 /**
	  * doInBackground runs on a worker thread. onProgressUpdate and onPostExecute run on the UI
	  * thread, which is why only they touch views.
	  */
	 private class AsyncTaskRunner extends AsyncTask<String, String, String> {    	 
		 private String resp;    	 
		 @Override    
		 protected String doInBackground(String... params) {
			 // Delivered to onProgressUpdate, which puts the text in the message view.
			 publishProgress("Loading orders...");
			 try
		        {
				 // The result is unused; a non-numeric argument throws here and ends in the catch
				 // below.
				 Integer.parseInt(params[0]);
				 	connectionclass = new ConnectionClass();       		                    
		            ip = connectionclass.getip();
		            un = connectionclass.getun();
		            password = connectionclass.getpassword();
		            db = connectionclass.getdb();
		
		            connect = CONN(un, password, db, ip);
		            // The device's ANDROID_ID limits the query to orders placed from this device.
		            String android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID); 
		            String query = "select * from mobileorders";
		            query += " WHERE orderDeviceId=?";
		            query += " ORDER BY orderId DESC";
		            PreparedStatement stmt = connect.prepareStatement(query);
		            stmt.setString(1, android_id);
		            ResultSet rs = stmt.executeQuery();  //return a resultset            
		
		            // A new list each run. If the run fails before this line, fillMaps keeps the
		            // previous run's rows, or stays null on the first run.
		            fillMaps = new ArrayList<HashMap<String, String>>();
		            int i=0;
		            while (rs.next()) {
		            	// A 1-based running count stored as rowid.
		            	i++;
		            	String orderNotificationWait = rs.getString("orderNotificationWait");
		            	String orderNotificationReady = rs.getString("orderNotificationReady");
		            	
		            	Integer orderWaitTime = Integer.parseInt(rs.getString("orderWaitTime"));
		            	Integer orderId = Integer.parseInt(rs.getString("orderId"));
		            	
		            	String orderProductsOriginal = rs.getString("orderProducts");
		            	String orderProductsFormated = "";
		            	// Products are separated by a literal plus sign, so "A+B" becomes
		            	// "\n-A\n-B".
		            	String[] items = orderProductsOriginal.split("\\+");
		            	
		            	for(String item: items) {
		            		orderProductsFormated += "\n-"+item;
		            	}
		            	
		            	//HISTORY
		            	String oldDate = rs.getString("orderDate");
		            	// The stored time is read as UTC; kk takes hours 1 to 24, and it is shown
		            	// below in Helsinki time.
		            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		            	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		            	Date dateUtc = sdf.parse(oldDate);
		            	
		            	Calendar calendar = Calendar.getInstance();
		            	calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		            	calendar.setTime(dateUtc);
		            	Date date = calendar.getTime();
		            	SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");        
		            	sdf2.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));
		            	String newDate = sdf2.format(date);
		            	//END HISTORY 
		            	String readystring = "";
		            	// Status text from orderWaitTime: 999 gives Waiting..., 1 to 998 gives the
		            	// minute estimate, 0 gives ready, 1000 and 1001 give fake and cancelled.
		            	// Any other value leaves the text empty.
		            	if(orderWaitTime == 999) {
		            		readystring = "Waiting...";
		            	} else if(orderWaitTime > 0 && orderWaitTime < 999) {
		            		readystring = "Ready in about " + orderWaitTime.toString() + "min";
		            	} else if(orderWaitTime == 0) {
		            		readystring = "Ready for pickup!";
		            	} else if(orderWaitTime == 1000) {
		            		readystring = "Fake order";
		            	}
		            	else if(orderWaitTime == 1001) {
		            		readystring = "Order Cancelled!";
		            	}
		            	String messageFromRestaurant = rs.getString("orderInfo");
		            	// Joining the Spanned from Html.fromHtml into a String keeps only its
		            	// text, so orderId 42 gives the plain "Order# 42".
		            	String orderNum = "Order# "+Html.fromHtml("<strong>" + orderId + "</strong>");
		            	String orderInfo = "Order# "+Html.fromHtml("<strong>" + orderId + "</strong>")+"\n"+
		            						"Date: "+newDate+"\n"+
		            						readystring+"\n";
		            	// The restaurant's message gets its own line only when it is non-empty.
		            	if(messageFromRestaurant.length() > 0) {
		            		orderInfo += "-"+messageFromRestaurant+"\n";
		            	}
		            	// Builds the order text: the product lines, a rule, then the total in EUR.
		            	orderInfo += orderProductsFormated+"\n"+
		            									"---------------"+"\n"+
		            									"Total: "+rs.getString("orderTotal")+" EUR";
		            	
		            	// These keys match the from array in onPostExecute; rowid has no view
		            	// mapped to it.
		            	HashMap<String, String> map = new HashMap<String, String>();
		            	map.put("rowid", ""+i);
		            	map.put("item1", orderNum);
		            	map.put("item2", readystring);
		            	map.put("item3", rs.getString("orderTotal") + " EUR");
						map.put("itemInfo", orderInfo);
		            	fillMaps.add(map);
		            	
		            	//Notification - wait
		            	if("0".equals(orderNotificationWait) && "0".equals(orderNotificationReady) && orderWaitTime > 0 && orderWaitTime < 999) {
		            		 showNotification("Feeder (Sample Eatery)", orderNum+". "+readystring);
		            		 updateNotificationStatusToDb(orderId, "wait");
		            	} 
		            	//Notification - ready
		            	else if(("0".equals(orderNotificationReady)) && ((orderWaitTime > 999) || (orderWaitTime == 0))) {
		            		updateNotificationStatusToDb(orderId, "ready");
		            		showNotification("Feeder (Sample Eatery)", orderNum+". "+readystring);
		            	}
		            }
		            
		            //Get time from Finland
	            	Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("Europe/Helsinki"));
	            	SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	            	sdf1.setCalendar(c1);
	            	String strDate1 = sdf1.format(c1.getTime());	            	
		            // On success the status line shows the refresh time, formatted the same way as
		            // the offline message.
		            resp = "Your order history (refreshed "+strDate1+")";		           	            
		            connect.close();       
		        }
		        catch (Exception e)
		        {
		            // Rows built before the failure stay in fillMaps and are still shown by
		            // onPostExecute.
		            resp = "Error loading orders: " + e.getMessage();
		            try { if (connect != null) connect.close(); } catch (SQLException closeError) { }
		        }
				return resp;         
		 }    
	     @Override    
	     protected void onPostExecute(String result) {    	
	     // Replaces the progress text with either the refresh time or the error.
	     message.setText(result);
		 progressbar.setVisibility(View.GONE);
		 
		 // history could not be loaded; show an empty list instead of failing
		 if (fillMaps == null) {
			 fillMaps = new ArrayList<HashMap<String, String>>();
		 }
			String from[] = {"item1", "item2", "item3", "itemInfo"};	
			int to[] = { R.id.item1, R.id.item2, R.id.item3, R.id.itemInfo};		
			// A new adapter is built on every run over the current fillMaps, so the list always
			// shows the latest load.
			adapter = new SimpleAdapter(OrdersScreen.this, fillMaps, R.layout.historyrow, from, to);		
			historylistview.setAdapter(adapter);
	     }    
	     @Override    
	     protected void onPreExecute() {
	     }    
	     @Override    
	     protected void onProgressUpdate(String... text) {
		     // Only the first published string is shown.
		     message.setText(text[0]);        
	    	}
	 	} 
}
