/*
 * Receives media frames from a PtlsConnection on its own thread. Each frame is an RTP header, then
 * a 2-byte big-endian length, then that many bytes, with a leading pad stripped when
 * provider.paddingMode is set. attachConnection supplies the connection and wakes run(), which
 * waits while waiting is set or no open connection exists; shutdown ends the loop. Each frame goes
 * to RtpReceiver.receivePacket as a DatagramPacket whose length counts header plus payload.
 */
package app.media.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import app.media.MediaDataPlayer;
import app.media.RtpReceiver;
import logging.Logger;
import tls.PtlsConnection;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public final class TlsReceiverThread extends Thread {

	volatile PtlsConnection tlsConnection = null;
	private SIPProvider provider;
	private MediaDataPlayer controller;
	private RtpReceiver listener;
	private volatile boolean running;
	public volatile boolean waiting;
	private static int threadCount = 0;

	public int connectionId = -1;

	public TlsReceiverThread(SIPProvider _provider, MediaDataPlayer controller, RtpReceiver listener) {
		// The pre-increment numbers these threads from 1.
		super("ReceiverThreadTLS_" + (++threadCount));
		tlsConnection = null;
		try {
			if (tlsConnection != null)
				tlsConnection.setSoTimeout(60000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.provider = _provider;
		this.controller = controller;
		this.listener = listener;
		running = true;
		waiting = true;
	}

	/**
	 * running is cleared first so that an interrupted wait(), or a read that fails on the closed
	 * connection, ends run().
	 */
	public final void shutdown() {
		running = false;
		this.interrupt();
		if (tlsConnection != null) {
			try {
				tlsConnection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Replaces any earlier connection, closing it first unless it is the same one, then wakes run()
	 * by clearing waiting before notify.
	 */
	public final void attachConnection(PtlsConnection _connection, int _connId) {
		if (tlsConnection != null && tlsConnection != _connection) {
			try {
				tlsConnection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			tlsConnection = null;
		}

		try {
			Thread.sleep(5);
		} catch (Exception ex) {

		}
		tlsConnection = _connection;
		try {
			// Reads block for at most 60 seconds; run() catches the timeout and reads again.
			if (tlsConnection != null)
				tlsConnection.setSoTimeout(60000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		connectionId = _connId;

		waiting = false;
		synchronized (this) {
			notify();
		}
	}

	@Override
	public final void run() {
		running = true;
		byte dataBuffer[] = new byte[1600];
		byte rxBuffer[] = new byte[1600];
		DatagramPacket packet = new DatagramPacket(dataBuffer, dataBuffer.length);
		while (running) {
			// While ringback plays, the loop keeps playing frames and reads nothing.
			if (provider.playRingback) {
				controller.playRingbackFrame();
				continue;
			}
			if (waiting || tlsConnection == null || tlsConnection.isClosed()) {
				synchronized (this) {
					// checked again inside the monitor, so a notify() sent before wait() is not lost
					while (running && (waiting || tlsConnection == null || tlsConnection.isClosed())) {
						try {
							wait();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					if (provider.playRingback) {
						continue;

					}
				}
			}
			try {
				int len = 0, start = 0;
				if (tlsConnection != null && !tlsConnection.isClosed()) {
					// read the RTP header first
					while (start < SIPProvider.getStunInfo().getRtpHeaderLength()) {
						// Each call's count is added to start, so the loop ends once the whole
						// header is in dataBuffer.
						start += tlsConnection.readFully(dataBuffer, start, SIPProvider.getStunInfo().getRtpHeaderLength() - start);
					}
					int paraRead = 0;
					int packLen;
					byte the2Bytes[] = new byte[2];
					tlsConnection.readFully(the2Bytes, 0, the2Bytes.length);
					packLen = ((the2Bytes[0] & 0xFF) << 8) | (the2Bytes[1] & 0xFF);
					// Frames longer than rxBuffer are drained in chunks so the next read starts on
					// a header. A negative read ends the drain at end of stream.
					if (packLen > rxBuffer.length) {
						int skipped = 0;
						while (skipped < packLen) {
							int r = tlsConnection.read(rxBuffer, 0, Math.min(rxBuffer.length, packLen - skipped));
							if (r < 0) {
								break;
							}
							skipped += r;
						}
						continue;
					}
					while (paraRead < packLen) {
						paraRead += tlsConnection.readFully(rxBuffer, paraRead, (packLen - paraRead));

					}
					if (provider.paddingMode > 0) {
						// Bytes 2-3 give the pad length. For example, packLen 150 with pad 10
						// gives len = 150-10-4 = 136, copied from offset 4.
						int jitterLen = (((rxBuffer[2] & 0xFF) << 8) | ((rxBuffer[3] & 0xFF)));

						len = packLen - jitterLen - 4;//4 for Jitter Header
						if (!isPayloadLength(len, dataBuffer)) {
							continue;
						}
						System.arraycopy(rxBuffer, 4, dataBuffer, SIPProvider.getStunInfo().getRtpHeaderLength(), len);
					} else {
						len = packLen;
						if (!isPayloadLength(len, dataBuffer)) {
							continue;
						}
						System.arraycopy(rxBuffer, 0, dataBuffer, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen);
					}
					packet.setData(dataBuffer);
					// start equals the header length here, so a 12-byte header with a 136-byte
					// payload gives a length of 148.
					packet.setLength(start + len);
					listener.receivePacket(packet);
					continue;
				} else {
					Logger.warn("Socket is null or closed waiting 5 ms");
					sleep(5);
					continue;
				}

			} catch (SocketTimeoutException ste) {
				if (!running) {
					break;
				}
				continue;
			} catch (ArrayIndexOutOfBoundsException socketExp) {
				if (!running) {
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				if (!running) {
					break;
				}
			}
			// Any failure other than a timeout parks run() until attachConnection delivers a new
			// connection.
			waiting = true;
		}
	}

	private static boolean isPayloadLength(int len, byte[] buffer) {
		// With a 12-byte header, payloads of 0 to 1588 bytes fit in the 1600-byte buffer.
		return len >= 0 && len <= buffer.length - SIPProvider.getStunInfo().getRtpHeaderLength();
	}

}
