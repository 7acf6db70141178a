/*
 * Receives UDP datagrams on a replaceable socket, takes the payload out of a DNS response with
 * DnsUtil.extractCnameRecord using the current key, and passes it to the provider's packetHandler.
 * run blocks on the receiver's monitor while it has no open socket. replaceSocket installs a new
 * socket and key and calls notify to resume it, while shutdown clears running and closes the
 * socket. Each receive closes its socket afterwards, so a further datagram is read only after
 * another replaceSocket.
 */
package sip.receiver;

import app.dns.DnsUtil;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import logging.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class StunReceiver extends Thread
{
	private int					receiveCount;
	private volatile String		key;
	private volatile boolean	running;
	private SIPProvider			provider;
	public DatagramSocket		socket;
	/**
	 * Shared across instances and used only to number the thread names.
	 */
	static int					threadCount	= 0;

	public StunReceiver(SIPProvider provider, String key, DatagramSocket socket)
	{
		super("STUNRecvThreadDFProv_" + threadCount++);
		this.receiveCount = 0;
		this.socket = socket;
		this.key = key;
		this.provider = provider;
		this.running = true;
		Logger.log("Receiver created");
	}

	public final void shutdown()
	{
		Logger.log("Requested for closing..");
		this.running = false;
		interrupt();
		if (this.socket != null)
			this.socket.close();
	}

	public final void replaceSocket(DatagramSocket newDatagramSocket, String key)
	{
		// Installing the same socket again leaves it open; any other current socket is closed
		// first, which also ends a receive that is blocked on it.
		if ((this.socket != null) && (!this.socket.equals(newDatagramSocket)))
		{
			try
			{
				this.socket.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			this.socket = null;
		}
		try
		{
			Thread.sleep(5L);
		}
		catch (Exception e)
		{
		}
		this.socket = newDatagramSocket;
		this.key = key;
		try
		{
			// The 60-second timeout bounds how long run blocks in receive; a timeout lands in the
			// catch, and the finally then closes the socket.
			if (this.socket != null)
				this.socket.setSoTimeout(60000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		synchronized (this)
		{
			notify();
		}
		this.receiveCount = 0;
	}

	@Override
	public final void run()
	{
		this.running = true;
		byte[] buf = new byte[1600];
		DatagramPacket udp_pkt = new DatagramPacket(buf, 1600);
		Logger.trace("Receiver started :  %s", getName());
		while (this.running)
		{
			// checked under the monitor, so a replaceSocket between the check and wait() is not missed
			synchronized (this)
			{
				if ((this.socket == null) || (this.socket.isClosed()))
				{
					try
					{
						Logger.trace("Going to wait");
						(this).wait();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Logger.d(e, "Receiver crashed while resuming: ");
					}
					Logger.trace("Receiver resumed");
				}
			}
			udp_pkt.setData(buf);
			// If the socket is still null after waking, receive throws a NullPointerException,
			// which the catch logs.
			final DatagramSocket reading = this.socket;
			try
			{
				reading.receive(udp_pkt);

				Logger.trace("receiving data Length: " + udp_pkt.getLength() + " from local port: " + this.socket.getLocalPort()
						+ " from remote address: " + udp_pkt.getSocketAddress());

				this.receiveCount += 1;
				byte[] data = udp_pkt.getData();
				byte[] data2 = DnsUtil.extractCnameRecord("###", this.key, data);
				if (data2 != null)
				{
					udp_pkt.setData(data2);
					Logger.trace("receiving data Length: " + udp_pkt.getLength() + " (after removing DNS headers) ");

					this.provider.packetHandler.handlePacket(udp_pkt.getData(), udp_pkt.getLength(), 2, "DNS " + udp_pkt.getSocketAddress());
				}
				else
					Logger.trace("Invalid DNS Response from Provisioning");
			}
			catch (Exception e)
			{
				Logger.d(e, "ReceivedPacket: " + this.receiveCount + " Exception reading data: Exception: ");
			}
			finally
			{
				// The socket is closed after every receive attempt (the one it was made on, not one
				// that replaceSocket installed meanwhile)
				if ((reading != null) && (!reading.isClosed()))
					reading.close();
			}
		}
	}
}
