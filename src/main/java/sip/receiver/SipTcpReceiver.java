package sip.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import logging.Logger;

import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads frames from a TCP socket: a fixed-length header, then a two-byte length, then that many
 * payload bytes for the provider.
 */
public final class SipTcpReceiver extends Thread
{
	private SIPProvider	provider;
	volatile Socket	socket;
	volatile boolean	running;
	String	label;
	
	public SipTcpReceiver(SIPProvider provider, String engine, Socket socket)
	{
		this.socket = null;
		this.running = false;
		this.label = "";
		this.provider = provider;
		Logger.i(" new SIPRecvThreadTCP() :  %s", engine);
		this.socket = socket;
		try
		{
			// No read timeout: a timeout in the middle of a frame would drop the bytes read so far
			// and the next pass would take the rest as a new frame. shutdown and changeSocket close
			// the socket, which ends a blocked read.
			this.socket.setSoTimeout(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.label = engine;
		this.running = true;
	}

	/**
	 * The new socket is set before the old one is closed, then the reader is interrupted.
	 */
	public final synchronized void changeSocket(Socket s)
	{
		Logger.i("changeSocket called from :  %s", "");
		final Socket oldSocket = this.socket;
		this.socket = s;
		try
		{
			this.socket.setSoTimeout(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (oldSocket != null)
		{
			try
			{
				oldSocket.close();
			}
			catch (Exception e)
			{
				Logger.e("In " + this.label + " Could not close Socket");
			}
		}
		interrupt();
	}

	public final void shutdown()
	{
		this.running = false;
		try
		{
			this.socket.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		interrupt();
		try
		{
			Thread.sleep(100L);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static int readSome(int read) throws java.io.EOFException
	{
		if (read < 0)
		{
			throw new java.io.EOFException();
		}
		return read;
	}

	@Override
	public final void run()
	{
		final ByteArray pkt_ba = new ByteArray(2000);
		this.running = true;
		// Stops when either the provider-wide flag or this thread's flag clears.
		while (SIPProvider.running && this.running)
		{
			pkt_ba.reset();
			try
			{
				if ((this.socket == null) || (this.socket.isClosed()))
				{
					Logger.e("In " + this.label + " socket is null or closed. So closing thread in SIPProvider line number 5442");
					break;
				}

				int read = 0;
				// Read the message header
				while (read < SIPProvider.getConfig().getHeaderLength())
				{
					// A single read may return fewer bytes than asked for, so this loops until the
					// whole header is in (the end of the stream ends the connection).
					read += readSome(this.socket.getInputStream().read(pkt_ba.arr, read, SIPProvider.getConfig().getHeaderLength() - read));
				}

				// Two-byte big-endian payload length
				new java.io.DataInputStream(this.socket.getInputStream()).readFully(pkt_ba.arr, 0, 2);

				// Big-endian. For example, bytes 0x01 0x2C give 300.
				int length = ((pkt_ba.arr[0] & (0xFF)) << 8) | (pkt_ba.arr[1] & (0xFF));

				read = 0; /* Read the payload of the message. */

				pkt_ba.reset();

				// Payloads up to the 2000-byte buffer reuse it; longer ones get a fresh array.
				final byte[] payload = (length <= pkt_ba.arr.length) ? pkt_ba.arr : new byte[length];

				while (read < length)
				{
					read += readSome(this.socket.getInputStream().read(payload, read, length - read));
				}

				// The length is only recorded on the shared buffer when the payload was read into
				// it.
				if (payload == pkt_ba.arr)
				{
					pkt_ba.length = length;
				}

				this.provider.processMessage(payload, length);

			}
			catch (SocketTimeoutException e)
			{

			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any error other than a timeout shuts the thread down after this pass.
				shutdown();
			}
		}
		Logger.e("grrrr:(");
	}
}
