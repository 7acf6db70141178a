/*
 * Receives UDP datagrams on its own thread, runs each through a PacketCodec session created at
 * construction, and passes the decoded bytes with the sender address to provider.processDatagram.
 * changeSocket closes the previous socket, installs the new one with a 30 s timeout, unpauses and
 * notifies. run waits on its monitor while paused or without an open socket. Every exception in a
 * pass, timeouts included, is swallowed and the loop goes on.
 */
package sip.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec;

import logging.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class QuicRecvThread extends Thread {

	volatile boolean running;
	public volatile boolean paused;
	public volatile DatagramSocket socket = null;
	public int socketSource = -1;
	final Object lock = new Object();
	private SIPProvider provider;
	private PacketCodec quicDecoder;

	public QuicRecvThread( SIPProvider provider ) {
		super( "SIPRecvThreadQUIC" );
		this.provider = provider;
		socket = null;
		paused = true;
		running = true;
		quicDecoder = new PacketCodec();
		quicDecoder.initSession();
	}

	public final void changeSocket( DatagramSocket socket, int socketSource ) {

		if( this.socket != null ) {
			try {
				this.socket.close();
			} catch( Exception e ) {}
			this.socket = null;
		}
		try {
			Thread.sleep( 5 );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		this.socket = socket;
		this.socketSource = socketSource;
		try {
			this.socket.setSoTimeout( 30000 );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		paused = false;

		synchronized( this ) {
			this.notify();
		}
		synchronized (lock) {
			lock.notify();	
		}
		
	}
	
	public final void wakeUp(){
		synchronized (lock) {
			lock.notify();			
		}
	}

	@Override
	public final void run() {

		ByteArray buffer = new ByteArray( 2000 );
		// dp wraps buffer.arr, so receive writes straight into the buffer; its length is reset to
		// 2000 before each receive because receive shrinks it to the last datagram's size.
		DatagramPacket dp = new DatagramPacket( buffer.arr, 2000 );

		while( SIPProvider.running && running ) {
			
			buffer.reset();
			try {
				// checked under the monitor, so a changeSocket between the check and wait() is not missed
				synchronized( this ) {
					if( paused || socket == null || socket.isClosed() ) {
						this.wait();	
					}
				}
				dp.setLength( 2000 );
				socket.receive( dp );
				buffer.length = dp.getLength();
	            
	            byte[] decodedBytes = dp.getData();
				Logger.debug( "Before decoding QUIC:  %s", UpdateChecker.bytesToHex(dp.getData(), dp.getLength() ) );
				// decode works on the packet's own array from offset 0, and its return becomes the
				// packet length used for logging and for the buffer.
				dp.setLength(quicDecoder.decode(decodedBytes, 0, dp.getLength()));
				Logger.debug( "After decoding QUIC:  %s", UpdateChecker.bytesToHex(dp.getData(), dp.getLength() ) );
				
	            buffer.copy( dp.getData() );
				buffer.length = dp.getLength();
				provider.processDatagram( buffer, ( InetSocketAddress ) dp.getSocketAddress() );
				
			} catch( Exception e ) {}
		}
	}
}
