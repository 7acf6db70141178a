/*
 * Reads framed messages from a plain Socket on its own thread: TcpFrameDecoder reads one frame per
 * pass into a 2000-byte buffer, the header is stripped when the config asks for one, and frames
 * with a positive length go to the provider. changeSocket, under the monitor, closes any open
 * socket, installs the new one, unpauses and notifies. pauseReceiving and closeReceiver close the
 * socket and pause or stop the loop. socketValid tracks whether the socket was closed by one of
 * those methods; while a socketCreator is set, each pass ending with it true closes the socket and
 * asks for a new one.
 */
package sip.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import logging.Logger;

import java.net.Socket;
import java.net.SocketTimeoutException;

public final class TcpRecvThread extends Thread {

	volatile boolean running;
	public volatile boolean paused;
	public Socket socket = null;
	public int socketSource = -1;
	SocketCreator socketCreator;
	boolean socketValid = true;
	com.elvalio.itelmobiledialer.protocol.builder.TcpFrameDecoder frameDecoder;
	private SIPProvider provider;

	public TcpRecvThread( SIPProvider provider, String name ) {
		super( name );
		this.provider = provider;
		// socketCreator stays null unless set from within the package; while it is null, run never
		// asks for a new socket.
		socketCreator = null;
		Logger.i( " new SIPRecvThreadTCP() :  %s", name );
		paused = true;
		running = true;
		frameDecoder = new com.elvalio.itelmobiledialer.protocol.builder.TcpFrameDecoder();
	}

	public final void changeSocket( Socket socket, int socketSource ) {
		synchronized( this ) {
			Logger.i( "changeSocket called from :  %s", socketSource );

			if( this.socket != null && !this.socket.isClosed() ) {
				// While socketValid is false, the finally block in run does not request a
				// replacement for a socket closed here on purpose; it is set back to true once the
				// new socket is in place.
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

	/**
	 * Unlike closeReceiver, this does not notify. The loop waits on its next pass.
	 */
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
	public final void run() {
        ByteArray buffer = new ByteArray( 2000 );
        try {
            // The thread sleeps 200 ms once before its first pass; an interrupt during that sleep
            // is only printed.
            Thread.sleep( 200 );
        } catch( InterruptedException e ) {
            e.printStackTrace();
        }

        while( SIPProvider.running && running ) {
            buffer.reset();
            Socket reading = null;
            try {
                // The loop does not recheck after waking. A null socket throws into the generic
                // catch, which pauses again. The check is made under the monitor, so a
                // changeSocket between the check and wait() is not missed.
                synchronized( this ) {
                    if( paused || socket == null || socket.isClosed() ) {
                        Logger.debug( " Socket closed.. going to wait" );
                        this.wait();
                    }
                }
                Logger.debug( " Waiting to receive data" );
                buffer.reset();
                reading = socket;
                // length as read from the stream, before any header is stripped
                int receivedLength = buffer.length = frameDecoder.readFrame( reading.getInputStream(), buffer.arr );
                socketValid = true;
                if( SIPProvider.getConfig().getHeaderLength() > 0 )
                    SIPProvider.stripHeader( buffer );
                // The test uses receivedLength, the length before stripping, so whether a frame is
                // passed on does not depend on what stripHeader leaves in buffer.length.
                if( receivedLength > 0 )
                    provider.processMessage( buffer );
            } catch( SocketTimeoutException ste ) {
                socketValid = true;
            } catch( ArrayIndexOutOfBoundsException ste ) {
                // An ArrayIndexOutOfBoundsException from the read pauses the loop but keeps
                // socketValid true, so a set socketCreator is still asked for a new socket.
                socketValid = true;
                paused = true;
            } catch( Exception e ) {
                e.printStackTrace();
                // a failed read of a socket that changeSocket has already replaced leaves the new one unpaused
                synchronized( this ) {
                    if( socket == reading )
                        paused = true;
                }
            } finally {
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
