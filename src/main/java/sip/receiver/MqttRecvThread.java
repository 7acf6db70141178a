package sip.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import logging.Logger;
import mqtt.MqttPacketReader;

import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Receives MQTT packets on its own thread and hands each one to the provider. It starts paused and
 * idles until changeSocket supplies a socket.
 */
public final class MqttRecvThread extends Thread {

	volatile boolean running;
	public volatile boolean paused;
	public Socket socket = null;
	public int socketSource = -1;
	SocketCreator socketCreator;
	boolean socketValid = true;
	private SIPProvider provider;

	public MqttRecvThread( SIPProvider provider, String name ) {
		super( name );
		this.provider = provider;
		socketCreator = null;
		Logger.i( " new SIPRecvThreadMQTT() :  %s", name );
		paused = true;
		running = true;
	}

	
	/**
	 * Closing the old socket clears socketValid, so the loop's finally does not request another
	 * socket because of this deliberate close.
	 */
	public final void changeSocket( Socket socket, int socketSource ) {
		synchronized( this ) {
			Logger.i( "changeSocket called from :  %s", socketSource );

			if( this.socket != null && !this.socket.isClosed() ) {
				socketValid = false;
				try {
					this.socket.close();
				} catch( Exception e ) {
					e.printStackTrace();
				}
				this.socket = null;
			}
			try {
				Thread.sleep( 5 );
			} catch( Exception e ) {}
			this.socket = socket;
			this.socketSource = socketSource;
			// Unpausing before notify lets the woken loop get past its paused check and begin
			// reading.
			paused = false;
			synchronized( this ) {
				this.notify();
			}
			socketValid = true;
			Logger.i( "notified" );
		}
	}

	public final void closeReceiver(){
		Logger.i( "closeReceiver()" );

		running = false;
		
		if( socket != null && !socket.isClosed() ) {
			socketValid = false;
			try {
				socket.close();
			} catch( Exception e ) {
				e.printStackTrace();
			}
			socket = null;
		}

		synchronized( this ) {
			notify();
		}
		interrupt();
	}
	
	public final void pauseReceiving(){
		Logger.i( "pauseReceiving()" );
		
		paused = true;

		if( socket != null && !socket.isClosed() ) {
			socketValid = false;
			try {
				socket.close();
			} catch( Exception e ) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
	
	@Override
	public final void run(){
		ByteArray buffer = new ByteArray(2000);
		while( SIPProvider.running && running ) {
			Socket reading = null;
			 try{
            	buffer.reset();

				// The loop waits here for changeSocket or closeReceiver. It does not recheck
				// after waking, so a null socket throws into the generic catch, which pauses
				// again. The check is made under the monitor, so a changeSocket between the
				// check and wait() is not missed.
				synchronized( this ) {
					if( paused || socket == null || socket.isClosed() ) {
						Logger.debug( " Socket closed.. going to wait" );
						this.wait();
					}
				}
				
				Logger.debug( " Waiting to receive data" );   
				reading = socket;
				buffer.length = MqttPacketReader.readPacket(reading.getInputStream(), buffer.arr, buffer.offset);				
				socketValid = true;				

				if( SIPProvider.getConfig().getHeaderLength() > 0 ) {
					SIPProvider.stripHeader( buffer );
				}
				// Empty results, including packets emptied by header stripping, are not passed on.
				if( buffer.length > 0 )
					
				{
					
					provider.processMessage( buffer );
				}


			}catch(SocketTimeoutException ste){
				socketValid = true;
			}catch(ArrayIndexOutOfBoundsException ste){
				// socketValid stays true, so the finally still requests a new socket after
				// pausing.
				socketValid = true;
				paused = true;
			}catch(Exception e){
				e.printStackTrace();
				// a failed read of a socket that changeSocket has already replaced leaves the new one unpaused
				synchronized( this ) {
					if( socket == reading )
						paused = true;
				}
			}finally{
				// This runs after every pass, successful or not, whenever a creator is set and the
				// socket was not closed by changeSocket, closeReceiver or pauseReceiving.
				if( socketCreator != null && socketValid ) {
					try {
						if( socket != null && !socket.isClosed() )
							socket.close();
					} catch( Exception e ) {
						e.printStackTrace();
					}
					Logger.e( "Requesting to create new socket" );
					socketCreator.requestNewSocket();
				}
			}
		}
		Logger.e( " OUT OF WHILE " );
	}                
}
