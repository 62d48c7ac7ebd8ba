package com.lorvarix.android.mcc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.lorvarix.database.QueueAdapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class JSonHTTP {
	private static final String SITE_URLUK = "https://www.fleet-tracker.example/mccapp/json_v2.aspx";
	private static final String SITE_URLFR = "http://203.0.113.10:777/prototype/mcu3/json_v2.aspx";
	
	private QueueAdapter mQueueAdapter;
	
	private boolean mCallInProgress;
	private Context mContext;
	private MCCApplication appRef;
	
	public JSonHTTP(Context appContext) {
		mContext = appContext;
		mQueueAdapter = new QueueAdapter(mContext);
		mQueueAdapter.open();
		
		appRef = (MCCApplication)mContext.getApplicationContext();
	}

	/**
	 * Add a call to the queue, stamped with the current date and position
	 * @param url
	 * @param automaticRetry when true, processing of the queue starts right away
	 */
	public void AddtoCallQueue(String url, int priority, boolean automaticRetry, double lat, double lon, byte[] image)
	{	
		url += "&date=" + URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) + "&lat=" + lat + "&lon=" + lon;
		
		// a loadAllData call left in the queue by a failed call goes instead of a second one
		if (!url.startsWith("mode=loadAllData") || !mQueueAdapter.queueHasLoadAll())
			mQueueAdapter.addToQueue(url, priority, image);
		
		if (automaticRetry)
		{
			startNextCall();
		}
	}
	
	/**
	 * Start the next call
	 */
	private void startNextCall() {
		if (! mCallInProgress)
		{
			Cursor c = mQueueAdapter.fetchNext();
			
			String url;
			byte[] image;
			
			if (c != null)
			{
				mCallInProgress = true;
				
				int rowId = c.getInt(c.getColumnIndexOrThrow("_id"));
				url = c.getString(c.getColumnIndexOrThrow("url"));
				image = c.getBlob(c.getColumnIndexOrThrow("image"));
				
				c.close();
				
				String login = appRef.getSavedParameters(MCCApplication.PARAM_LOGIN,"");
				String password = appRef.getSavedParameters(MCCApplication.PARAM_PWD,"");
				String customer = appRef.getSavedParameters(MCCApplication.PARAM_CODE,"");
				
				boolean uk = (appRef.getSavedParameters(MCCApplication.PARAM_UK, "1").compareTo("1")==0);
				String version = "0.1";
				try {
					version = mContext.getPackageManager().getPackageInfo("com.lorvarix.android.mcc", 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				// the system property mcc.server.url, when set, replaces both servers' address
				url = System.getProperty("mcc.server.url", uk ? SITE_URLUK : SITE_URLFR) + "?device=android&version=" + version + "&login=" + URLEncoder.encode(login) +
					"&password=" + URLEncoder.encode(password) + "&code=" + URLEncoder.encode(customer) + "&" + url;
				
				String result = "";
				if (image == null) {
					// pure text value, use JSON
					result = getHttp(url);
				} else {
					result = postHttp(url, image);
				}
				
				if (result == "")
				{
					// Fail to get the result, there is a network error, thus stop the queue
					mCallInProgress = false;
					raiseEvent("FailedCall", "");
				} else {
					try {
						JSONObject o = new JSONObject(result);
						if (o.has("Type")) {
							if (o.getString("Type").compareTo("Error") == 0) {
								raiseEvent("Error", o.getString("Message"));
							} else {
								raiseEvent(o.getString("Type") + "Loaded", o.getString("Data"));
							}
						}
					} catch (JSONException e) {
						// The answer could not be read or processed as JSON
						mCallInProgress = false;
						raiseEvent("FailedCall", "");
					} finally {
						// Remove this entry from out queue
						mQueueAdapter.removeFromQueue(rowId);
						
						mCallInProgress = false;
						startNextCall();
					}
				}
			}
		}
	}
	
	private void raiseEvent(String eventType, String eventMessage) {
		Intent i = new Intent(); 
		i.setAction("com.lorvarix.android.mcc.intent.event");
		i.putExtra("eventType", eventType);
		i.putExtra("eventMessage", eventMessage);
		mContext.sendBroadcast(i);
	}
	
	private String getHttp(String url) {
		String rep = "";
		// The URL carries the credentials, so it is not logged
		Log.d("JSonHTTP", "getHttp");
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// Prepare a request object
		HttpGet httpget = new HttpGet(url); 

		// Execute the request
		HttpResponse response;
		try {
			response = httpclient.execute(httpget);
			// Get hold of the response entity
			HttpEntity entity = response.getEntity();

			// If the response does not enclose an entity, there is no need
			// to worry about connection release

			if (entity != null) {
			    // A Simple JSON Response Read
			    InputStream instream = entity.getContent();
			    rep = convertStreamToString(instream);
			    // now you have the string representation of the HTTP response. 
			    instream.close();
			}
		} catch (Exception e) {
		}
		return rep;
	}
	
    private static String convertStreamToString(InputStream is) {
    	DataInputStream d = new DataInputStream(is);
    	StringBuffer sb = new StringBuffer();
    	try {
	    	while (true) {
	    		String s = d.readLine();
	    		if (s == null)
	    			break;
	    		sb.append(s + "\n");
	    	}
    	} catch (Exception e) {
    	} finally {
    		try {
    			is.close();
    		} catch (Exception e) {}
    	}
    	return sb.toString();
    }
    
    private String postHttp(String urlTpl, byte[] image)
    {
    	HttpURLConnection conn= null;
    	DataOutputStream dos= null;
    	String result = "";
    	
    	try{ 
    		// The URL carries the credentials, so it is not logged
    		Log.d("JSonHTTP", "postHttp");
    		URL url = new URL(urlTpl);
    		conn = (HttpURLConnection) url.openConnection();
    		conn.setDoInput(true);
    		conn.setDoOutput(true);
    		conn.setUseCaches(false); 
    		conn.setRequestMethod("POST");
    		conn.setRequestProperty("Connection", "Keep-Alive");
    		conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + "*****");

    		dos = new DataOutputStream( conn.getOutputStream() );
    		dos.write( image );    		
    		dos.writeBytes("\r\n");
    		dos.writeBytes("--" + "*****" + "--\r\n");
    		dos.flush();
    		dos.close();

    		// Read the response
    		result = convertStreamToString(conn.getInputStream());
    	} catch (Exception e) {
    		try {
    			if (dos != null) dos.close();
    		} catch (IOException e2) {}   		
    		Log.e ("postHttp", e.getMessage());
    		return "";
    	}
    	return result;
    }
		
}
