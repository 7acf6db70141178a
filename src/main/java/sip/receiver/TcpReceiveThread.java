/*
 * Receives from a TCP socket handed in by changeSocket, using one of two framings chosen by the
 * config's current signalling extension. For "504", StreamMessageReader reads the message and the
 * provider strips the header afterwards. Otherwise the thread reads a header, a two-byte length
 * and a body, and decodes Base64 when DialerService.encodingType is 103. When a SocketCreator is
 * set and reconnectAllowed is true, the finally block closes the socket used, pauses if it is
 * still current, and requests a new one, so each socket then serves one exchange. The thread's
 * monitor guards the paused/socket check and wait() against changeSocket.
 */
package sip.receiver;

import com.elvalio.itelmobiledialer.protocol.builder.StreamMessageReader;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import logging.Logger;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class TcpReceiveThread extends Thread {

	volatile boolean running;

	public volatile boolean paused;

	public Socket socket = null;

	private SIPProvider provider;

	/**
	 * May be null; the finally block then does nothing and the socket stays open for further
	 * reads.
	 */
	SocketCreator recoveryHandler;

	public int socketId = -1;

	/**
	 * closeReceiver and pauseReceiving clear this before closing the socket, so the read failure
	 * they cause skips the reconnect request; a completed read, a timeout, an array bounds failure
	 * or changeSocket sets it back to true.
	 */
	boolean reconnectAllowed = true;

	public TcpReceiveThread(SIPProvider provider, String threadName,
                            SocketCreator recoveryHandler) {
		super(threadName);
		this.provider = provider;
		this.recoveryHandler = recoveryHandler;
		Logger.i(" new SIPRecvThreadTCP() :  %s", threadName);
		paused = true;
		running = true;
	}

	/**
	 * The whole body holds the monitor, including the 5 ms sleep, so run cannot pass its
	 * check-and-wait block while the socket is being swapped; the inner synchronized on the same
	 * monitor is reentrant.
	 */
	public final void changeSocket(Socket newSocket, int socketId) {
		synchronized (this) {
			Logger.i("changeSocket called from :  %s", socketId);
			if (socket != null && !socket.isClosed()) {
				reconnectAllowed = false;
				try {
					this.socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				socket = null;
			}
			try {
				sleep(5);
			} catch (Exception e) {
			}

			this.socket = newSocket;
			this.socketId = socketId;
			paused = false;
			synchronized (this) {
				this.notify();
			}

			reconnectAllowed = true;
			Logger.i("notified");
		}
	}

	public final void closeReceiver() {
		Logger.i("closeReceiver()");
		running = false;
		if (socket != null && !socket.isClosed()) {
			reconnectAllowed = false;
			try {
				this.socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket = null;
		}
		synchronized (this) {
			this.notify();
		}
		this.interrupt();
	}

	/**
	 * Does not notify: the loop finds paused set at its next check and waits there.
	 */
	public final void pauseReceiving() {
		Logger.i("pauseReceiving()");
		paused = true;
		if (socket != null && !socket.isClosed()) {
			reconnectAllowed = false;
			try {
				this.socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	@Override
	public final void run() {
		/*---Max length supported is 2000...change it if necessary---*/
		ByteArray rcvBuffer = new ByteArray(2000);

		while (SIPProvider.running && running) {
			rcvBuffer.reset();
			Socket reading = null;
			try {
				/*---Socket not open, lets wait to get connected...---*/
				try {
					// checked under the monitor, so a changeSocket between the check and wait() is not missed
					synchronized (this) {
						// A single check, not a loop: after waking, the thread goes straight on to
						// read.
						if (paused || socket == null || socket.isClosed()) {
							Logger.debug(" Socket closed.. going to wait");
							this.wait();// going for wait till interrupt.
						}
					}
					Logger.debug(" Waiting to receive data");
					reading = socket;

					int len = 0;
					if (!SIPProvider.getConfig().getCurrentSignalingExtension()
							.equals("504")) {
						for (len = 0; len < SIPProvider.getConfig()
								.getHeaderLength(); ) {
							int read = socket.getInputStream().read(rcvBuffer.arr, len,
									SIPProvider.getConfig()
											.getHeaderLength()
											- len);
							len = len + read;
							if (read < 0) {
								throw new IOException("end of stream");
							}
						}
						// Big-endian length: bytes 0x01 and 0x2C give 300.
						new java.io.DataInputStream(socket.getInputStream()).readFully(rcvBuffer.arr, 0, 2);
						len = (rcvBuffer.arr[0] & 0xFF) << 8
								| (rcvBuffer.arr[1] & 0xFF);
						// Bounds the body length by the buffer's array.
						if (len > rcvBuffer.arr.length) {
							throw new IOException("Invalid message length " + len);
						}
						rcvBuffer.reset();
						for (int i = 0; i < len; ) {
							int read = socket.getInputStream().read(
									rcvBuffer.arr, i, len - i);
							i = i + read;
							if (read < 0) {
								throw new IOException("end of stream");
							}
						}
						rcvBuffer.length = len;
						if (DialerService.encodingType == 103)//base64 encoding
						{
							rcvBuffer.length = com.hbb20.Base64InPlace.decode(rcvBuffer.arr, rcvBuffer.offset,
									rcvBuffer.length);
						}
					} else {
						// The reader's returned count becomes the message length; the header is
						// still inside the buffer and is removed further down.
						len = StreamMessageReader.readMessage(
								socket.getInputStream(), rcvBuffer.arr);
						rcvBuffer.length = len;
					}
					reconnectAllowed = true;
					// a length-framed message's header was read off the stream before its length
					if (SIPProvider.getConfig().getHeaderLength() > 0 && SIPProvider.getConfig().getCurrentSignalingExtension()
							.equals("504")) {
						provider.removeHeader(rcvBuffer);
					}

					// An empty message is not passed to the provider.
					if (len > 0) {
						provider.processMessage(rcvBuffer);
					}
				} catch (SocketTimeoutException ex) {
					// Lets the finally block close this socket and request a replacement after a
					// read times out.
					reconnectAllowed = true;
				} catch (ArrayIndexOutOfBoundsException ex) {
					// Pauses even when changeSocket has installed a new socket, unlike the general
					// failure case below.
					paused = true;
					reconnectAllowed = true;
				} catch (Exception ex) {
					ex.printStackTrace();
					// a failed read of a socket that changeSocket has already replaced leaves the new one unpaused
					synchronized (this) {
						if (socket == reading) {
							paused = true;
						}
					}
				}
			} finally {
				if (recoveryHandler != null && reconnectAllowed) {
					try {
						// the socket of this exchange, not one that changeSocket installed meanwhile
						if (reading != null && !reading.isClosed()) {
							reading.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// its exchange is over: the slot is free, so the next send that comes to it binds its socket here
					synchronized (this) {
						if (socket == reading) {
							paused = true;
						}
					}
					Logger.e("Requesting to create new socket");
					recoveryHandler.requestNewSocket();
				}

			}
		}
		Logger.e(" OUT OF WHILE ");
	}
}
