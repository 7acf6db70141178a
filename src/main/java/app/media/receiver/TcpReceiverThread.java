/*
 * Receives media frames from a TCP socket on its own thread. Each frame is rebuilt as a
 * DatagramPacket (RTP header area, then payload) and handed to RtpReceiver.receivePacket.
 * attachSocket supplies the socket and wakes run(), which parks in wait() while waiting is set or
 * no open socket exists; shutdown ends the loop. For each packet,
 * SIPProvider.getStunInfo().mediaEncodeExtension picks how a frame is read from the stream, and
 * provider.paddingMode decides whether a length-prefixed pad is stripped. While
 * provider.playRingback is set, run() plays ringback frames instead of reading.
 */
package app.media.receiver;

import com.hbb20.Base64InPlace;
import com.elvalio.itelmobiledialer.protocol.builder.StreamMessageReader;
import com.elvalio.itelmobiledialer.protocol.builder.TcpFrameDecoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import app.media.MediaDataPlayer;
import app.media.RtpReceiver;
import logging.Logger;
import mqtt.MqttPacketReader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class TcpReceiverThread extends Thread {

	/**
	 * attachSocket replaces this and shutdown closes it, while run() reads it from another thread,
	 * so run() checks it for null and closed state before each read.
	 */
	public Socket socket = null;
	private SIPProvider provider;
	private MediaDataPlayer controller;
	private RtpReceiver listener;
	private volatile boolean running;
	/**
	 * run() parks while this is true. attachSocket clears it, and run() sets it again after any
	 * failure other than a read timeout, so a broken connection is left alone until a new socket
	 * is attached.
	 */
	public volatile boolean waiting;
	private static int threadCount = 0;
	/**
	 * Kept for the thread's whole life and used only when the extension is 505.
	 */
	TcpFrameDecoder streamReader;

	public int connectionId = -1;

	public TcpReceiverThread(SIPProvider provider, MediaDataPlayer controller, RtpReceiver listener) {
		super("ReceiverThreadTCP_" + (threadCount++));
		this.provider = provider;
		this.controller = controller;
		this.listener = listener;
		running = true;
		waiting = true;
		streamReader = new TcpFrameDecoder();
	}

	/**
	 * running is cleared before the interrupt so that a run() woken from wait() leaves its loop.
	 * Closing the socket makes a blocked read throw, and the catch blocks then break because
	 * running is false.
	 */
	public final void shutdown() {
		running = false;
		this.interrupt();
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes any previous socket (other than the one attached again) before taking the new one, so
	 * only one connection is read at a time; clears waiting and notifies so a thread blocked in
	 * run() resumes on the new socket.
	 */
	public final void attachSocket(Socket _socket, int _connId) {
		if (socket != null && socket != _socket) {
			try {
				socket.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			socket = null;
		}

		try {
			Thread.sleep(5);
		} catch (Exception ex) {

		}
		socket = _socket;
		if (socket != null) {
			try {
				// A read blocks for at most 60 seconds. run() catches the SocketTimeoutException
				// and reads again without setting waiting.
				socket.setSoTimeout(60000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		connectionId = _connId;

		// waiting is cleared before notify so the woken thread's recheck inside the monitor sees
		// the new socket as ready.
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
			// While ringback plays, the loop keeps playing frames and skips all socket reads.
			if (provider.playRingback) {
				controller.playRingbackFrame();
				continue;
			}
			if (waiting || socket == null || socket.isClosed()) {
				synchronized (this) {
					// checked again inside the monitor, so a notify() sent before wait() is not lost
					while (running && (waiting || socket == null || socket.isClosed())) {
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
				if (socket != null && !socket.isClosed()) {

					// A 504 message holds the RTP header, then 6 extra bytes whose fifth and sixth
					// give a pad length, then payload. With a 12-byte header, 100 bytes read and
					// pad 10, len = 100-10-6 = 84: the 12 header bytes stay in front, 72 bytes
					// from offset 18 follow them, and the packet length is 84.
					if (!(SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty()) && SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("504")) {
						len = StreamMessageReader.readMessage(socket.getInputStream(), rxBuffer);
						if (len < 6) {
							continue;
						}
						len = len - (((rxBuffer[SIPProvider.getStunInfo().getRtpHeaderLength() + 4] & 0xFF) << 8) | ((rxBuffer[SIPProvider.getStunInfo().getRtpHeaderLength() + 5] & 0xFF))) - 6;
						// A len shorter than the header or beyond dataBuffer would make the copies
						// below fail, so the packet is dropped.
						if (len < SIPProvider.getStunInfo().getRtpHeaderLength() || len > dataBuffer.length) {
							continue;
						}
						System.arraycopy(rxBuffer, 0, dataBuffer, 0, SIPProvider.getStunInfo().getRtpHeaderLength());
						System.arraycopy(rxBuffer, SIPProvider.getStunInfo().getRtpHeaderLength() + 6, dataBuffer, SIPProvider.getStunInfo().getRtpHeaderLength(), len - SIPProvider.getStunInfo().getRtpHeaderLength());
					} else if (!(SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty()) && SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("505")) {
						Logger.debug("SSH Receiving media data");
						// The frame carries payload only, written after the header area. With
						// padding, bytes 2-3 give the pad length and the payload starts at offset
						// 4; for example, a 120-byte frame with pad 16 gives len = 120-16-4 = 100.
						len = streamReader.readFrame(socket.getInputStream(), rxBuffer);
						start = SIPProvider.getStunInfo().getRtpHeaderLength(); // the payload goes after the header's place
						if (provider.paddingMode > 0) {
							len = len - (((rxBuffer[2] & 0xFF) << 8) | ((rxBuffer[3] & 0xFF))) - 4;
							if (!isPayloadLength(len, dataBuffer)) {
								continue;
							}
							System.arraycopy(rxBuffer, 4, dataBuffer, SIPProvider.getStunInfo().getRtpHeaderLength(), len);
						} else {
							if (!isPayloadLength(len, dataBuffer)) {
								continue;
							}
							System.arraycopy(rxBuffer, 0, dataBuffer, SIPProvider.getStunInfo().getRtpHeaderLength(), len);
						}
					} else if (!(SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty()) && SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("507")) {
						Logger.debug("MQTT Receiving media data");
						// After the header area the packet holds a 2-byte length. With padding, 2
						// more bytes are skipped and the next 2 give the pad length, so the
						// payload starts at header length + 6; for example, length 90 with pad 10
						// gives len = 76.
						len = MqttPacketReader.readPacket(socket.getInputStream(), rxBuffer, 0);
						start = SIPProvider.getStunInfo().getRtpHeaderLength(); // the payload goes after the header's place
						Logger.debug("MQTT readBytes media data packLen:  %s", len);
						if (len <= 0) {
							Logger.debug("MQTT empty media packet received");
							continue;
						}
						int packLen;
						int index = SIPProvider.getStunInfo().getRtpHeaderLength();
						packLen = ((rxBuffer[index++] & 0xFF) << 8) | (rxBuffer[index++] & 0xFF);
						Logger.debug("MQTT first2Bytes media data packLen:  %s", packLen);
						if (provider.paddingMode > 0) {
							index += 2;
							len = packLen - (((rxBuffer[index++] & 0xFF) << 8) | (rxBuffer[index++] & 0xFF)) - 4;
							if (!isPayloadLength(len, dataBuffer)) {
								continue;
							}
							System.arraycopy(rxBuffer, index, dataBuffer, SIPProvider.getStunInfo().getRtpHeaderLength(), len);
						} else {
							len = packLen;
							if (!isPayloadLength(len, dataBuffer)) {
								continue;
							}
							System.arraycopy(rxBuffer, index, dataBuffer, SIPProvider.getStunInfo().getRtpHeaderLength(), len);
						}
					} else {
						// Read the header
						while (start < SIPProvider.getStunInfo().getRtpHeaderLength() && socket.getInputStream().available() >= 0) {
							start += readFully(socket.getInputStream(), dataBuffer, start, SIPProvider.getStunInfo().getRtpHeaderLength() - start);
						}

						int paraRead = 0;
						int packLen;
						byte the2Bytes[] = new byte[2];
						// After the fixed-length header, this framing carries a 2-byte big-endian
						// payload length followed by that many bytes.
						readFully(socket.getInputStream(), the2Bytes, 0, the2Bytes.length);
						packLen = ((the2Bytes[0] & 0xFF) << 8) | (the2Bytes[1] & 0xFF);

						// An oversized frame is read and thrown away in chunks so the stream stays
						// aligned on the next frame's header. A negative read means end of stream
						// and stops the drain early.
						if (packLen > rxBuffer.length) {
							int skipped = 0;
							while (skipped < packLen) {
								int r = socket.getInputStream().read(rxBuffer, 0, Math.min(rxBuffer.length, packLen - skipped));
								if (r < 0) {
									break;
								}
								skipped += r;
							}
							continue;
						}

						while (paraRead < packLen && socket.getInputStream().available() >= 0) {
							paraRead += readFully(socket.getInputStream(), rxBuffer, paraRead, (packLen - paraRead));
						}
						// The body is decoded in place and packLen becomes the decoded length, so
						// the padding arithmetic below works on decoded bytes.
						if (!(SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty()) && SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("508")) {
							packLen = Base64InPlace.decode(rxBuffer, 0, packLen);
						}

						if (provider.paddingMode > 0) {
							// For example, packLen 200 with pad 20 gives jitterLen 24 and len 176,
							// which is copied from offset 4.
							int jitterLen = (((rxBuffer[2] & 0xFF) << 8) | ((rxBuffer[3] & 0xFF))) + 4;//4 for Jitter Header
							len = packLen - jitterLen;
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
					}

					if (len > 1600) {
						continue;
					}
					packet.setData(dataBuffer);
					// In 504 len already counts the header (start is still zero); the other modes
					// count the header's place in start.
					packet.setLength(start + len);


					// The same dataBuffer and packet are refilled on the next pass, so their
					// contents hold this frame only during this call.
					listener.receivePacket(packet);
					continue;
				} else {
					Logger.warn("Socket is null or closed waiting 5 ms");
					sleep(5);
					continue;
				}

			} catch (SocketTimeoutException ste) {
				// On an idle call a timeout just sends the loop back to reading the same socket.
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
			// Reached after any other exception, including end of stream in readFully or an
			// out-of-range index from a malformed length, so run() parks until attachSocket
			// provides a socket.
			waiting = true;
		}
	}

	/** Reads exactly length bytes; EOFException at the end of the stream. */
	private static int readFully(java.io.InputStream in, byte[] buffer, int offset, int length) throws IOException {
		// DataInputStream adds no buffering, so wrapping the socket stream anew on each call takes
		// only the requested bytes. It either fills all length bytes or throws.
		new java.io.DataInputStream(in).readFully(buffer, offset, length);
		return length;
	}

	private static boolean isPayloadLength(int len, byte[] buffer) {
		// The payload must fit after the header area: with a 12-byte header and a 1600-byte
		// buffer, 0 to 1588 bytes pass.
		return len >= 0 && len <= buffer.length - SIPProvider.getStunInfo().getRtpHeaderLength();
	}

}
