/*
 * Receives datagrams of up to 2000 bytes, decodes each from Base64 in place, and passes the bytes,
 * the decoded length, the constant 2 and a label with the sender's address to the provider's
 * packet handler. changeSocket swaps the socket, sets a 30-second timeout, unpauses and notifies.
 * shutdown clears running, closes the socket, notifies and interrupts. Every exception in the loop
 * is swallowed, so timeouts, a closed socket and decode failures all just start the next
 * iteration.
 */
package sip.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class UdpReceiveThread extends Thread {

	volatile boolean running;

	private SIPProvider provider;

	volatile boolean paused;

	volatile DatagramSocket socket = null;

	final Object lock = new Object();

	public UdpReceiveThread(SIPProvider provider, String threadName,
                            DatagramSocket newSocket) {
		super(threadName);
		this.provider = provider;
		this.socket = newSocket;
		try {
			this.socket.setSoTimeout(30000);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Starts unpaused because the constructor already has a socket, unlike the TCP and SSL
		// receivers.
		paused = false;
		running = true;
	}

	public final void changeSocket(DatagramSocket newSocket) {
		if (socket != null) {
			try {
				this.socket.close();
			} catch (Exception e) {
			}
		}
		socket = null;
		try {
			Thread.sleep(5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.socket = newSocket;
		try {
			this.socket.setSoTimeout(30000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		paused = false;
		synchronized (this) {
			this.notify();
		}
		synchronized (lock) {
			lock.notify();
		}
	}

	public final void shutdown() {
		running = false;
		try {
			this.socket.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		synchronized (this) {
			this.notify();
		}
		synchronized (lock) {
			lock.notify();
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
		// The packet writes straight into the buffer's array, so no copy is needed before
		// decoding.
		DatagramPacket rcvPacket = new DatagramPacket(rcvBuffer.arr,
				2000);
		while (SIPProvider.running && running) {
			/*---Max Receiving Size is 2000---*/
			rcvBuffer.reset();
			try {
				// checked under the monitor, so a changeSocket between the check and wait() is not missed
				synchronized (this) {
					if (paused || socket == null || socket.isClosed()) {
						this.wait();
					}
				}
				// receive shrinks the packet's length to the last datagram's size; without this
				// reset a 100-byte datagram would cap the next one at 100 bytes.
				rcvPacket.setLength(2000);
				socket.receive(rcvPacket);
				rcvBuffer.length = rcvPacket.getLength();
				// The decode runs in place and returns the decoded count: 2000 Base64 bytes decode
				// to at most 1500 bytes.
				rcvBuffer.length = com.hbb20.Base64InPlace.decode(rcvBuffer.arr,
						rcvBuffer.offset, rcvBuffer.length);

				provider.packetHandler.handlePacket(rcvBuffer.arr, rcvBuffer.length, 2, "Base64 " + rcvPacket.getSocketAddress().toString());
			} catch (Exception e) {
			}

		}
	}
}
