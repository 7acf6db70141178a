/*
 * Reads messages from a PtlsSocket on its own thread and passes each read, after optional header
 * stripping, to the provider. changeSocket closes any previous socket, installs the new one with a
 * 30 s read timeout, unpauses, and both interrupts and notifies the thread. run waits on its
 * monitor while paused or without an open socket, otherwise reads into a 2000-byte buffer. A
 * failed read pauses the thread and closes the failing socket; stopReceiver clears running, closes
 * the socket and interrupts.
 */
package sip.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import logging.Logger;
import app.transport.PtlsSocket;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class PtlsRecvThread extends Thread {

	public volatile boolean paused;
	boolean running;
	public volatile PtlsSocket socket = null;
	String name = "";
	public int socketSource = -1;
	private SIPProvider provider;

	public PtlsRecvThread( SIPProvider provider, String name ) {
		super( name );
		this.provider = provider;
		Logger.i( " new SIPRecvThreadPTLS() :  %s", name );
		paused = true;
		this.name = name;
		running = true;
	}

	public final void changeSocket( PtlsSocket socket, int socketSource ) {
		Logger.i( "changeSocket called from :  %s", socketSource );

		if( this.socket != null ) {
			try {
				this.socket.close();
			} catch( Exception e ) {}
		}
		try {
			Thread.sleep( 5 );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		this.socket = socket;
		this.socketSource = socketSource;
		try {
			// Reads that see no data for 30000 ms surface in run as SocketTimeoutException, which
			// only logs and starts the next pass.
			this.socket.setSoTimeout( 30000 );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		paused = false;
		// Both the interrupt and the notify can end a wait() in run; either way the next pass sees
		// paused false and the new socket.
		interrupt();

		synchronized( this ) {
			this.notify();
		}
	}

	public final void stopReceiver() {
		running = false;
		try {
			this.socket.close();
		} catch( Exception e ) {
			e.printStackTrace();
		}
		// Unlike changeSocket, no notify is sent; the interrupt alone ends a wait, and the cleared
		// running flag then ends the loop.
		interrupt();
		try {
			Thread.sleep( 100 );
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	@Override
	public final void run() {

		ByteArray buffer = new ByteArray( 2000 );

		while( SIPProvider.running && running ) {

			buffer.reset();
			PtlsSocket reading = null;
			try {

				if( paused || socket == null || socket.isClosed() ) {
					synchronized( this ) {
						Logger.i( " Socket closed.. going to wait" );
						this.wait();
					}
				}
				else {
					reading = socket;
					buffer.length = reading.read( buffer.arr );

					if( SIPProvider.getConfig().getHeaderLength() > 0 )
						SIPProvider.stripHeader( buffer );
					provider.processMessage( buffer );
				}
				// A successful read or a finished wait continues directly, skipping the
				// pause-and-close steps after the catches.
				continue;
			}catch(SocketTimeoutException ste){
				Logger.i( " SIPRecvThreadTCP->SocketTimeoutException: for Socket: " + socket + " Exception: " + ste );
				continue;
			}catch (InterruptedException e) {
				Logger.i( " SIPRecvThreadTCP->InterruptedException: for Socket: " + socket + " Exception: " + e );
				continue;
			}catch (SocketException e) {
				Logger.e( " SIPRecvThreadTCP->SocketException: for Socket: " + socket + " Exception: " + e );
			}catch(ArrayIndexOutOfBoundsException ste){
				Logger.e( " SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: for Socket: " + socket + " Exception: " + ste );
			}catch (Exception e) {
				Logger.e( " SIPRecvThreadTCP->Exception: for Socket: " + socket + " Exception: " + e );
			}
			// After a failure the thread stays paused until changeSocket brings a new socket.
			// Only the socket that failed is paused and closed: when changeSocket has installed
			// another one meanwhile (after closing this one), that one is read next.
			paused = true;
			if( socket != reading )
				paused = false;
			try {
				reading.close();
			} catch( Exception e2 ) {}
		}
		Logger.e( "Closing thread  %s", name );
	}
}
