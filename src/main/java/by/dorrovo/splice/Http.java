/*
 * Wraps HttpURLConnection and sends every request with a User-agent built from the app name, a
 * version string, CommonUtilities.email and CommonUtilities.device. getStream hands the raw body
 * stream to its caller. get reads the whole body into an HttpResponse and never throws. post sends
 * a UTF-8 body, retries failed exchanges and also returns an HttpResponse. Both get and post
 * swallow exceptions, so callers read failure from the code and the data.
 */
package by.dorrovo.splice;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class Http   {
	/**
	 * The caller owns the returned stream, and the connection isn't disconnected here.
	 * HttpURLConnection throws IOException from getInputStream for error statuses.
	 */
	public static InputStream getStream(String dsturl) throws IOException {
	    URL url = new URL(dsturl);
	    HttpURLConnection connection = (HttpURLConnection) url.openConnection();	   
	    // Gives for example "Splice/1.0.944 (email, device)", with the email and device values
	    // filled in from CommonUtilities.
	    connection.setRequestProperty (
		        "User-agent", 
		        String.format(Locale.US,
		                "%s/%s (%s, %s)", 
		                "Splice",
		                "1.0.944",
		                CommonUtilities.email,
		                CommonUtilities.device
		            )
		);
	    return connection.getInputStream();
	}  
	/**
	 * If building the URL or opening the connection fails, the response keeps its defaults: code
	 * -1 and null data.
	 */
	public static HttpResponse get(String dsturl) {
	    HttpResponse response = new HttpResponse();
	    HttpURLConnection connection;
	    try {
		    URL url = new URL(dsturl);
		    connection = (HttpURLConnection) url.openConnection();
		    connection.setRequestProperty (
			        "User-agent", 
			        String.format(Locale.US,
			                "%s/%s (%s, %s)", 
			                "Splice",
			                "1.0.944",
			                CommonUtilities.email,
			                CommonUtilities.device
			            )
			);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	return response;
	    }
	    try {
		    // The error code is stored first because getInputStream then throws for a 4xx or 5xx
		    // status; the response keeps that code with null data.
		    if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
		    	response.setCode(connection.getResponseCode());
		    }
		    InputStream is = connection.getInputStream();
		    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();
		    String line;
		    // Lines are joined with '\n', so any non-empty body ends with a newline whatever its
		    // original line endings were.
		    while ((line = rd.readLine()) != null) {
		        sb.append(line);
		        sb.append('\n');
		    }
		    rd.close();
		    // Code and data are set together only after the whole body has been read.
		    response
		    	.setCode(connection.getResponseCode())
		    	.setData(sb.toString());		    
	    } catch(Exception e) {
	    	e.printStackTrace();
	    } finally {
	        if (connection != null) {
	            connection.disconnect(); 
	        }
	    }
	    return response;		
	}
	
	public static HttpResponse post(String dsturl, String data) {
	    HttpURLConnection connection = null;
	    StringBuilder response = new StringBuilder();
	    // Starts at 500, so a caller whose every attempt threw gets 500 with an empty body.
	    int code = HttpURLConnection.HTTP_INTERNAL_ERROR;
	    int retries = 5;
	    boolean succeeded = false;
	    do {
		    try {
			    // Drops any partial body left by a failed earlier attempt.
			    response.setLength(0);
			    URL url = new URL(dsturl);
			    connection = (HttpURLConnection)url.openConnection();		   		    
			    connection.setRequestProperty (
				        "User-agent", 
				        String.format(Locale.US,
				                "%s/%s (%s, %s)", 
				                "Splice",
				                "1.0.944",
				                CommonUtilities.email,
				                CommonUtilities.device
				            )
				);
			    connection.setDoOutput(true);
			    // Streams the body in chunks of the default size, so its length need not be known
			    // in advance.
			    connection.setChunkedStreamingMode(0);
	
	            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
	            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
	            writer.write(data);
	            writer.close();
	            wr.close();
	            // An answer with an error status is final; only a failed exchange is tried again.
	            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
	            	code = connection.getResponseCode();
	            	break;
	            }
				InputStream is = connection.getInputStream();
			    BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			    String line;
			    while ((line = rd.readLine()) != null) {
			        response.append(line);
			        // Lines are joined with '\r' here, unlike the '\n' in get.
			        response.append('\r');
			    }
			    rd.close();
			    code = connection.getResponseCode();
			    succeeded = true;
			    break;
		    } catch(EOFException e) {
		    	// After an EOFException the next attempt waits one second; other exceptions retry
		    	// at once.
		    	CommonUtilities.log("EOFException, trying again");
		    	try {
		    		Thread.sleep(1000);
		    	} catch(Exception ee) {}
		    } catch(Exception e) {
		    	CommonUtilities.log(e);
		    } finally {
		        if (connection != null) {
		            connection.disconnect(); 
		        }
		    }
		} while (--retries > 0 && !succeeded); 
	    return new HttpResponse(code, response.toString());		
	}
}
