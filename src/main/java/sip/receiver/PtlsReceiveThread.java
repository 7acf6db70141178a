/*
 * Reads framed messages from a PtlsConnection that other code attaches by setting connection and
 * clearing paused, and hands each non-empty body to the provider as it is, with no Base64 step.
 * While paused, with no connection, or with a closed one, the loop marks receiving false and waits
 * on its own monitor. A frame is getHeaderLength() header bytes, then a two-byte big-endian
 * length, then the body. Timeouts and interrupts restart the loop. Any other failure pauses and
 * closes the connection that failed. shutdown clears running, closes the connection and interrupts
 * the thread.
 */
package sip.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import logging.Logger;
import tls.PtlsConnection;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class PtlsReceiveThread extends Thread {

	boolean running;

	public volatile boolean paused;

	/**
	 * Volatile so that a connection attached by another thread is seen on the next iteration.
	 */
	public volatile PtlsConnection connection = null;

	String name = "";

	private SIPProvider provider;

	public int socketId = -1;

	/**
	 * True from the moment the loop leaves its wait until it parks again or exits; other threads
	 * can read it to see whether a read is in progress.
	 */
	public boolean receiving = false;

	public PtlsReceiveThread(SIPProvider provider, String threadName) {
		super(threadName);
		this.provider = provider;
		Logger.i(" new SIPRecvThreadPTLS() :  %s", threadName);
		paused = true;
		this.name = threadName;
		running = true;
		receiving = false;
	}

	public final void shutdown() {
		running = false;
		try {
			// Closing the connection makes a blocked read throw, so the loop reaches its running
			// check; the 100 ms sleep below runs in the caller's thread before shutdown returns.
			this.connection.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.interrupt();
		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void run() {
		ByteArray rcvBuffer = new ByteArray(2000);
		int len;
		while (SIPProvider.running && running) {
			rcvBuffer.reset();
			PtlsConnection reading = null;
			try {
				if (paused || connection == null || connection.isClosed()) {
					synchronized (this) {
						Logger.debug(" Socket closed.. going to wait");
						receiving = false;
						this.wait();// going to wait till notified.
					}
				}
				Logger.debug(" Waiting to receive data");

				receiving = true;
				// Captures the connection of this exchange, so the failure handling can tell
				// whether a new one was attached meanwhile.
				reading = connection;
				len = 0;
				for (len = 0; len < SIPProvider.getConfig().getHeaderLength(); ) {
					int read = connection.read(rcvBuffer.arr, len,
							SIPProvider.getConfig().getHeaderLength()
									- len);
					len = len + read;
					if (read < 0)
						throw new Exception(
								" Invalid data read : read " + read + " Bytes out of " + SIPProvider.getConfig().getHeaderLength());
				}
				/*NOTE: We need to check header too here, before moving to length determination???*/
				connection.readFully(rcvBuffer.arr, 0, 2);
				// Big-endian length, e.g. bytes 0x00 and 0xC8 give 200; the header bytes read just
				// before were overwritten at positions 0 and 1.
				len = (rcvBuffer.arr[0] & 0xFF) << 8
						| (rcvBuffer.arr[1] & 0xFF);
				if (len > rcvBuffer.arr.length)
					throw new Exception(
							" Invalid data length : " + len + " exceeds " + rcvBuffer.arr.length);
				rcvBuffer.reset();
				// Loops until exactly len bytes arrive, because a single read may return fewer.
				for (int i = 0; i < len; ) {
					int read = connection.read(rcvBuffer.arr, i, len - i);
					i = i + read;
					if (read < 0)
						throw new Exception(
								" Invalid data read : read " + read + " Bytes out of " + len);
				}
				rcvBuffer.length = len;
				/*---The SIP header bytes were read off the stream before the length---*/

				if (len > 0) {
					/*---Lets let our listener know about this complete SIP Message---*/
					provider.processMessage(rcvBuffer);
				}
				// Skips the pause-and-close steps after a good message.
				continue;
			} catch (SocketTimeoutException ex) {
				Logger.i(" SIPRecvThreadTCP->SocketTimeoutException: for Socket: "
						+ connection + " Exception: " + ex);
				// A timeout is not a failure: the same connection is read again.
				continue;

			} catch (InterruptedException e) {
				Logger.i(" SIPRecvThreadTCP->InterruptedException: for Socket: "
						+ connection + " Exception: " + e);
				continue;

			} catch (SocketException ex1) {
				Logger.e(" SIPRecvThreadTCP->SocketException: for Socket: "
						+ connection + " Exception: " + ex1);

			} catch (ArrayIndexOutOfBoundsException ex2) {
				Logger.e(" SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: for Socket: "
						+ connection + " Exception: " + ex2);

			} catch (Exception e) {
				Logger.e(" SIPRecvThreadTCP->Exception: for Socket: "
						+ connection + " Exception: " + e);

			}
			/*---Lets close the socket---*/
			// Only the connection that failed is paused and closed: when TlsSocketManager has
			// attached another one meanwhile (after closing this one), that one is read next.
			paused = true;
			if (connection != reading)
				paused = false;
			try {
				reading.close();
			} catch (Exception ex1) {
			}
		}
		receiving = false;
		Logger.e("Closing thread  %s", name);
	}
}
