/*
 * Receives signalling messages carried in HTTPS responses whose JSON body holds an "Answer" array.
 * run waits on this object's monitor until wakeUp has cleared waiting and a connection is set. It
 * then reads the whole body, joins the "data" strings, decodes them with Base64InPlace and passes
 * results longer than 10 bytes to the provider after stripping the header. Each connection is read
 * once, then disconnected and cleared, so every further message needs another setConnection;
 * stopReceiver clears running, disconnects, wakes and interrupts the thread.
 */
package sip.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpsDnsRecvThread extends Thread {


	private SIPProvider provider;
	volatile boolean running;
	private HttpsURLConnection connection = null;
	volatile boolean waiting;

	public HttpsDnsRecvThread( SIPProvider provider, String name ) {
		super( name );
		this.provider = provider;
		running = true;
		waiting = true;
		
	}
	
	/**
	 * Even with a connection given here, waiting starts true, so run does not read it until wakeUp
	 * or setConnection is called.
	 */
	public HttpsDnsRecvThread( SIPProvider provider, String name, HttpsURLConnection connection) {
		super( name );
		this.provider = provider;
		this.connection = connection ;
		running = true;
		waiting = true;
		
	}

	/**
	 * Concatenates every Answer entry's data with double quotes removed and no separator, e.g.
	 * "\"ab\"" and "\"cd\"" give abcd; a body without Answer yields an empty string.
	 */
	private static String parseAnswer(JSONObject obj) throws JSONException {
		StringBuilder b = new StringBuilder();

		if (obj.has("Answer")) {
			JSONArray array = obj.getJSONArray("Answer");
			for (int i = 0; i < array.length(); i++) {
				b.append(array.getJSONObject(i).getString("data").replaceAll("\"", ""));
			}
		}

		return String.valueOf(b);
	}

	public final void setConnection(HttpsURLConnection connection) {
		synchronized( this ) { // not between run's check of the connection it read and its clearing
			this.connection = connection;
		}
		wakeUp();
	}

	/**
	 * With no connection set, the disconnect call throws and is only printed; the caller then
	 * sleeps 100 ms after interrupting.
	 */
	public final void stopReceiver(){
		running = false;
		try {
			this.connection.disconnect();
		} catch( Exception e ) {
			e.printStackTrace();
		}
		synchronized( this ) {
			notify();
		}
		interrupt();
		try {
			Thread.sleep( 100 );
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	public final void wakeUp(){
		waiting = false;
		synchronized( this ) {
			notify();
		}
	}

	@Override
	public final void run() {
		ByteArray buffer = new ByteArray( 2000 );
		while( SIPProvider.running && running ) {
			buffer.reset();
			HttpsURLConnection reading = null;
			try {

				// waiting is never set back to true here. After the first wakeUp the thread waits
				// only while connection is null (checked under the monitor, so a setConnection
				// between the check and wait() is not missed).
				synchronized( this ) {
					if( waiting || connection == null ) {
						this.wait();	
					}
				}

				reading = connection;
				BufferedReader bufferedreader;
				try {
					BufferedInputStream bufferedInputStream = new BufferedInputStream(reading.getInputStream());
					bufferedreader = new BufferedReader(new InputStreamReader(bufferedInputStream));
				} catch( IOException e ) {
					e.printStackTrace();
					bufferedreader = null;
				}
					
				String line;
				StringBuilder responseOutput = new StringBuilder();

				// If getInputStream failed, bufferedreader is null and readLine throws here; the
				// catch prints it, the body stays empty and the JSON parse below fails into the
				// outer catch.
				try {
					while((line = bufferedreader.readLine()) != null ) {
						responseOutput.append(line);
						responseOutput.append("\n");
					}
				} catch( Exception e ) {
					e.printStackTrace();
				}

				JSONObject content = new JSONObject(String.valueOf(responseOutput));
				
				Logger.debug( "Raw Data (DNS)  :  %s", content.toString(4));
				
				String temp = parseAnswer(content);
				
				Logger.debug( "Raw Data (Data) :  %s", temp);
				
				buffer.copy(temp.getBytes());
				Logger.debug( "Raw Data (Check):  %s", buffer.toString());

				int i = com.hbb20.Base64InPlace.decode(buffer.arr, 0, buffer.length );
				buffer.length = i;

				Logger.debug("Raw Len: " + temp.length() + " Decoded Len: " + i);

				// Short results are dropped: eight Base64 characters decode to 6 bytes, which does
				// not pass this test.
				if(buffer.length>10){
					SIPProvider.stripHeader(buffer);
					provider.processMessage(buffer);
				}	
				
				Logger.verbose("SDNS Received len:  %s", buffer.length );
			} catch( InterruptedException e ) {
			} catch( Exception e ) {
			} finally {
				// Dropping the connection makes the next pass wait for setConnection; one set
				// meanwhile (the answer this message made, e.g. an ACK) is read next.
				if( reading != null ) {
					reading.disconnect();
				}
				synchronized( this ) {
					if( connection == reading ) {
						connection = null;
					}
				}
			}
		}
	}
}
