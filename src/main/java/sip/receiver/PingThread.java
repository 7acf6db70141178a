/*
 * Opens a TCP signalling connection, optionally sends a credentials keep-alive, reads one framed
 * reply, decodes it from Base64 and hands it to the provider. It repeats while both the
 * provider-wide and per-thread running flags hold. Each exchange gets a fresh socket from the
 * socket manager, and the finally block closes it, so a socket carries at most one received
 * message. While ConnectivityChecker.isEventReportingEnabled() is false or
 * NetworkLogSharingManager.isSharing() is true, the thread parks in wait() until closeReceiver
 * notifies or interrupts it. A frame on the wire is getHeaderLength() header bytes, then a
 * two-byte big-endian length, then that many Base64 bytes.
 */
package sip.receiver;

import android.os.Process;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import app.signalling.socket.TcpSignallingSocketManager;
import logging.Logger;

import java.io.IOException;
import java.net.Socket;
import java.util.Random;

public final class PingThread extends Thread {

	/**
	 * Volatile so that clearing it in closeReceiver on another thread is seen here; run checks it
	 * only at the top of the outer loop and breaks out when it is false.
	 */
	volatile boolean running;

	private SIPProvider provider;

	/**
	 * The socket of the current exchange; run replaces it for each exchange and closeReceiver
	 * nulls it from another thread.
	 */
	Socket socket = null;

	TcpSignallingSocketManager socketFactory;

	public PingThread(SIPProvider provider, String threadName,
                      TcpSignallingSocketManager socketFactory) {
		super(threadName);
		this.provider = provider;
		this.socketFactory = socketFactory;
		Logger.i(" new SIPRecvThreadTCP() :  %s", threadName);
		running = true;
	}

	/**
	 * Stops the loop: the flag ends the outer loop, closing the socket makes a blocked read throw,
	 * and notify plus interrupt end a wait() in run.
	 */
	public final void closeReceiver() {
		Logger.i("closeReceiver()");
		running = false;
		if (socket != null && !socket.isClosed()) {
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
		// If the thread re-entered wait() after the notify, because the wait condition still
		// holds, the interrupt makes that wait throw InterruptedException; the catch and finally
		// then run, and the outer loop sees running false.
		this.interrupt();
	}

	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		ByteArray rcvBuffer = new ByteArray(2000);

		while (SIPProvider.running) {
			if (running) {
				rcvBuffer.reset();
				try {
					/*---Lets get connected to remote host/port if not already?---*/
					/*---Socket not open, lets wait to get connected...---*/
					try {
						while (true) {
							if (!ConnectivityChecker.isEventReportingEnabled()
									|| NetworkLogSharingManager.isSharing()) {
								synchronized (this) {
									Logger.debug(" Socket closed.. going to wait");
									this.wait();
								}
							} else {
								// A read that blocks longer than the 90-second timeout throws
								// SocketTimeoutException; the catch below absorbs it, and the
								// finally closes this socket before the next iteration opens
								// another.
								socket = socketFactory.createSocket(true);
								socket.setSoTimeout(90000);
								// The keep-alive is sent only when the config has no reply-sending
								// addresses.
								if (SIPProvider.getConfig().signallingReplySendingAddress
										.size() == 0) {
									sendPing(socket);
								}
								Logger.debug(
										" Waiting to receive data from :  %s",
										socket);

								int len = 0;
								// Reads exactly getHeaderLength() bytes, possibly across several
								// partial reads; they land at the start of the buffer and are
								// overwritten by the length bytes next.
								for (len = 0; len < SIPProvider.getConfig()
										.getHeaderLength(); ) {
									int read = socket.getInputStream().read(
											rcvBuffer.arr,
											len,
											SIPProvider.getConfig()
													.getHeaderLength()
													- len);
									len = len + read;
									if (read < 0) {
										throw new IOException("end of stream");
									}
								}
								// DataInputStream keeps no buffer of its own, so a new wrapper on
								// the same stream loses no bytes; readFully throws EOFException if
								// the stream ends before two bytes.
								new java.io.DataInputStream(socket.getInputStream()).readFully(rcvBuffer.arr, 0, 2);
								// Big-endian length: bytes 0x01 and 0x2C give 1*256 + 44 = 300,
								// and the largest value is 65535.
								len = (rcvBuffer.arr[0] & 0xFF) << 8
										| (rcvBuffer.arr[1] & 0xFF);
								// Rejects a length beyond the buffer's array so the body loop
								// cannot write past it.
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
								// The Base64 decode below works in place on the same array and
								// returns the decoded byte count, which becomes the message
								// length.
								rcvBuffer.length = len;
								//base64 encoding
								rcvBuffer.length = com.hbb20.Base64InPlace.decode(rcvBuffer.arr, rcvBuffer.offset,
										rcvBuffer.length);

								// the header was read off the stream before the length

								provider.processMessage(rcvBuffer);
								// Leaves the inner loop after one message so the finally block
								// closes this socket.
								break;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();

					}
				} finally {
					try {
						if (socket != null && !socket.isClosed()) {
							socket.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				break;
			}
		}
		Logger.e(" OUT OF WHILE ");
	}

	/**
	 * Builds CRLF-terminated keep-alive lines: user name, password, operator code, a platform
	 * line, version, and IMEI when it is non-empty. It scrambles them in one of two ways, chosen
	 * by useXorEncoding, then Base64-encodes the result and prefixes the same header-plus-length
	 * framing that run reads back.
	 */
	private void sendPing(Socket socket) throws IOException {
		ByteArray rand = new ByteArray(1000);
		ByteArray keepAlive = new ByteArray(1400);
		keepAlive.append("PING2U=").append(provider.userName)
				.append("\r\n");

		keepAlive.append("P=").append(provider.password)
				.append("\r\n");

		keepAlive.append("O=").append(provider.operatorCode)
				.append("\r\n");

		keepAlive.append("ANDROID").append("\r\n");

		keepAlive.append("V=").append(SIPProvider.getVersion())
				.append("\r\n");

		if (!provider.imei
				.isEmpty()) {
			keepAlive.append("IMEI=")
					.append(provider.imei)
					.append("\r\n");
		}
		if (SIPProvider.getConfig().useXorEncoding) {
			/*---Let us pad the packets to 1400 bytes and then xor with appropriate header if we need to do so!---*/
			if (SIPProvider.getConfig().getHeaderLength() > 0) {
				/*--- Let us check if we need to pad to 1400 bytes or not before sending?---*/
				int len = keepAlive.length;
				int offset = keepAlive.offset;
				byte buffer[] = keepAlive.arr;

				int maxLength = 1400;
				int minLength = 100;
				// Random padding raises a short text to at least 100 bytes: a 60-byte text gets 40
				// random bytes and ends at 100, while a 300-byte text is left as it is.
				int allowedLength = Math.max(
						minLength, len);
				if (allowedLength < maxLength) {
					int i = len;
					for (; i < allowedLength; i++) {
						buffer[i + offset] = (byte) (UpdateChecker
								.randomPositiveInt() & 0xFF);
					}
					keepAlive.length = allowedLength;
				}
				// Padding random header bytes
				rand.reset();
				// Each key byte is (randomPositiveInt() % 135) + 1, so it falls in 1..135 for a
				// non-negative random value.
				for (int index = 0; index < SIPProvider.getConfig().getHeaderLength(); index++) {
					rand.appendByte((UpdateChecker.randomPositiveInt() % 135) + 1);// to
					// avoid
					// 0
					// occurance
				}
				keepAlive.prepend(rand);
				len = keepAlive.length;
				buffer = keepAlive.arr;
				offset = keepAlive.offset;
				// Xoring
				int i = SIPProvider.getConfig()
						.getHeaderLength();
				// Each byte after the prepended key is XORed with key byte i % H: with H = 4, the
				// byte at index 9 uses key byte 1, so the key repeats across the body.
				for (; i < SIPProvider.getConfig()
						.getHeaderLength()
						+ len; i++) {
					int xorIndex = i
							% SIPProvider.getConfig()
							.getHeaderLength();
					buffer[i + offset] = (byte) (buffer[i
							+ offset] ^ buffer[xorIndex + offset]);
				}
			}
		} else {
			if (SIPProvider.getConfig().getHeaderLength() > 0) {

				// The non-XOR path encodes the text through the provider, then prefixes the
				// config's fixed HEADER.
				provider.encodeMessage(keepAlive);
				/*---Add exclusive random header---*/
				keepAlive.prepend(SIPProvider.getConfig().HEADER);
				// Randomize 4th byte of the header
				if (SIPProvider.getConfig().HEADER.getLength() > 3)
					keepAlive.arr[keepAlive.offset + 3] = (byte) (176 + new Random()
							.nextInt(176 + 15 - 176));
				/*---Let us apply some randomness to packet size---*/
				int rndLength = UpdateChecker.randomPositiveInt() % 100;
				byte buffer[] = keepAlive.arr;
				int len = keepAlive.length;
				int offset = keepAlive.offset;
				// Appends 0..99 random bytes, but only while the total stays under 2000; otherwise
				// no tail is added.
				if ((len + rndLength) < 2000) {
					int i = len;
					for (; i < (len + rndLength); i++) {
						buffer[i + offset] = (byte) (UpdateChecker
								.randomPositiveInt() & 0xFF);
					}
					keepAlive.length = len + rndLength;
				}
			}
		}
		ByteArray tcpHeaderKey = new ByteArray(
				SIPProvider.getConfig().getHeaderLength() + 2);

		byte[] key = SIPProvider.getTcpHeader();

		if (SIPProvider.getConfig().getHeaderLength() > 0) {
			// Copies min(key.length, H) bytes of getTcpHeader() into the frame prefix; a key of 3
			// bytes with H = 5 fills positions 3 and 4 from the loop below with random bytes.
			System.arraycopy(
					key,
					0,
					tcpHeaderKey.arr,
					0,
					key.length > SIPProvider.getConfig()
							.getHeaderLength() ? SIPProvider.getConfig()
							.getHeaderLength() : key.length);

			for (int i = key.length; i < SIPProvider.getConfig()
					.getHeaderLength(); i++) {
				tcpHeaderKey.arr[i] = (byte) (UpdateChecker.randomPositiveInt() & 0xFF);
			}
		}

		// Length is taken after Base64 encoding, because that is the count the receiver reads.
		keepAlive.length = com.hbb20.Base64InPlace.encode(keepAlive.arr, keepAlive.offset,
				keepAlive.length);

		// Big-endian length after the header: an encoded length of 300 stores 0x01 then 0x2C.
		tcpHeaderKey.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) (keepAlive.length >> 8 & 0xFF);
		tcpHeaderKey.arr[SIPProvider.getConfig()
				.getHeaderLength() + 1] = (byte) (keepAlive.length & 0xFF);
		tcpHeaderKey.length = SIPProvider.getConfig()
				.getHeaderLength() + 2;
		keepAlive.prepend(tcpHeaderKey);

		// The whole frame goes out in one write, and flush pushes it out before the reply is
		// awaited.
		socket.getOutputStream().write(keepAlive.arr, keepAlive.offset,
				keepAlive.length);

		socket.getOutputStream().flush();

		Logger.debug("Ping sent to  %s", socket);
	}

}
