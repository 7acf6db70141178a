/*
 * Reads from an SslConnection installed by changeSocket and takes each single read as one whole
 * message, with no length framing. When getHeaderLength() is above zero the provider strips the
 * header; then processMessage gets the rest. changeSocket closes the old connection, sets a
 * 30-second timeout, clears suspended, and both interrupts and notifies the thread. While the
 * thread is suspended or has no open connection, the loop waits and then re-checks. Failures other
 * than timeouts and interrupts suspend and close the failing connection.
 */
package sip.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import logging.Logger;
import app.transport.SslConnection;

import java.net.SocketTimeoutException;

public final class SslReceiveThread extends Thread {

	boolean running;

	public volatile boolean suspended;

	public volatile SslConnection socket = null;

	String name = "";

	private SIPProvider provider;

	public int socketId = -1;

	public SslReceiveThread(SIPProvider provider, String threadName) {
		super(threadName);
		this.provider = provider;
		Logger.i(" new SIPRecvThreadSSL() :  %s", threadName);
		suspended = true;
		this.name = threadName;
		running = true;
	}

	/**
	 * Either the interrupt or the notify ends a wait in run; if the thread is not waiting, the
	 * interrupt flag stays set, the next wait() throws InterruptedException at once, and the catch
	 * logs it before the loop re-checks.
	 */
	public final void changeSocket(SslConnection newSocket, int socketId) {
		Logger.i("changeSocket called from :  %s", socketId);
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (Exception ex) {

			}
		}
		try {
			Thread.sleep(5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.socket = newSocket;
		this.socketId = socketId;
		try {
			// A read that blocks 30 seconds throws SocketTimeoutException, which is logged, and
			// the loop reads the same connection again.
			this.socket.setSoTimeout(30000);
		} catch (Exception e) {
			e.printStackTrace();

		}
		suspended = false;
		this.interrupt();
		synchronized (this) {
			this.notify();
		}
	}

	public final void shutdown() {
		running = false;
		try {
			this.socket.close();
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
		int received = 0;
		ByteArray rcvBuffer = new ByteArray(2000);
		int headerLength = 0;

		while (SIPProvider.running && running) {
			rcvBuffer.reset();
			SslConnection reading = null;
			try {
				if (suspended || socket == null || socket.isClosed()) {
					synchronized (this) {
						Logger.i(" Socket closed.. going to wait");
						this.wait();// going to wait till notified.
					}
					// Re-checks the suspend and connection state after waking instead of reading
					// at once.
					continue;
				}
				// Read per message, so a change to the configured header length applies from the
				// next read.
				headerLength = SIPProvider.getConfig().getHeaderLength();
				reading = socket;
				// One read of up to the array's length; whatever count it returns is taken as the
				// full message.
				received = reading.read(rcvBuffer.arr);
				rcvBuffer.length = received;
				if (headerLength > 0) {
					provider.removeHeader(rcvBuffer);
				}
				provider.processMessage(rcvBuffer);

			} catch (SocketTimeoutException ex) {
				Logger.i(" SIPRecvThreadSSL->SocketTimeoutException: for Socket: "
						+ socket + " Exception: " + ex);

			} catch (InterruptedException e) {
				Logger.i(" SIPRecvThreadSSL->InterruptedException: for Socket: "
						+ socket + " Exception: " + e);

			} catch (Exception e) {
				Logger.e(" SIPRecvThreadSSL->Exception: for Socket: " + socket
						+ " Exception: " + e);
				// Only the socket that failed is suspended and closed: when changeSocket has
				// installed another one meanwhile (after closing this one), that one is read next.
				suspended = true;
				if (socket != reading)
					suspended = false;
				try {
					reading.close();
				} catch (Exception ex1) {
					e.printStackTrace();
				}
			}
		}
		Logger.e("Closing thread  %s", name);
	}
}
