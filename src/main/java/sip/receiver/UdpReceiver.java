/*
 * Receives UDP packets on a replaceable socket in its own thread and passes them to the provider's
 * processPacket. They go as received, or, for service type 106 or signalling extension 110, after
 * unmasking with SignalingCipher or DnsUtil.extractCnameRecord using the key. run waits on the
 * object's monitor while paused or without an open socket; replaceSocket, replaceSocketWithKey and
 * shutdown notify both that monitor and the separate lock. packetPending is set after each receive
 * and cleared by wakeUp, and an optional companion thread watches it together with paused and the
 * socket.
 */
package sip.receiver;

import app.dns.DnsUtil;
import app.media.SignalingCipher;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class UdpReceiver extends Thread
{
	private volatile String		key;
	private SIPProvider			provider;
	public volatile DatagramSocket		socket	= null;
	public int					socketId	= -1;
	volatile boolean			running;
	public volatile boolean	paused;
	/**
	 * Set by run after each receive and cleared only by wakeUp; while it is set the companion
	 * thread waits on lock.
	 */
	volatile boolean			packetPending;
	/**
	 * Monitor for the companion thread only; run waits on this object instead.
	 */
	final Object				lock	= new Object();

	public UdpReceiver(SIPProvider provider, String engine, DatagramSocket socket, String key)
	{
		super(engine);
		this.provider = provider;
		this.socket = socket;
		this.key = key;
		try
		{
			this.socket.setSoTimeout(30000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.paused = false;
		this.running = true;
	}

	/**
	 * A null socket starts the receiver paused, so run waits until a replaceSocket call supplies
	 * one.
	 */
	public UdpReceiver(SIPProvider provider, String engine, DatagramSocket socket, boolean immortal)
	{
		super(engine);
		this.provider = provider;
		this.socket = socket;
		this.key = null;
		if (socket != null)
		{
			this.socket = socket;
			try
			{
				this.socket.setSoTimeout(30000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			this.paused = false;
		}
		else
			this.paused = true;
		this.running = true;
		// The companion thread sleeps 200 ms per pass while the receiver is unpaused, has an open
		// socket and has no packet pending; otherwise it waits on lock. If
		// NetworkLogSharingManager.isSharing() holds on such a pass, it sets paused, which makes
		// run wait at its next check.
		if (immortal)
			new Thread(new Runnable()
			{
				@Override
				public final void run()
				{
					final byte[] buffer = "12365478998745463313".getBytes();
					final DatagramPacket wkpkt = new DatagramPacket(buffer, buffer.length);

					while ((SIPProvider.running) && UdpReceiver.this.running)
					{
						try
						{
							if (!UdpReceiver.this.paused && (UdpReceiver.this.socket != null)
									&& !UdpReceiver.this.socket.isClosed() && !UdpReceiver.this.packetPending)
							{
								if (NetworkLogSharingManager.isSharing())
								{
									UdpReceiver.this.paused = true;
								}
								else
									Thread.sleep(200L);
							}
							else
							{
								synchronized (UdpReceiver.this.lock)
								{
									UdpReceiver.this.lock.wait();
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}).start();
	}

	public final void replaceSocket(DatagramSocket newDatagramSocket, int socketId)
	{
		// Closing the old socket ends a receive blocked on it, so run falls into its catch and
		// loops back to the monitor check.
		if (this.socket != null)
		{
			try
			{
				this.socket.close();
			}
			catch (Exception e)
			{
			}
			this.socket = null;
		}
		try
		{
			Thread.sleep(5L);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		this.socket = newDatagramSocket;
		this.socketId = socketId;
		try
		{
			this.socket.setSoTimeout(30000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Unpausing and notifying both monitors wakes run and the companion thread if either was
		// waiting.
		this.paused = false;
		synchronized (this)
		{
			notify();
		}
		synchronized (this.lock)
		{
			this.lock.notify();
		}
	}

	/**
	 * Same as replaceSocket, but also swaps the key used to unmask later packets.
	 */
	public final void replaceSocketWithKey(DatagramSocket newDatagramSocket, int socketId, String key)
	{
		if (this.socket != null)
		{
			try
			{
				this.socket.close();
			}
			catch (Exception e)
			{
			}
			this.socket = null;
		}
		try
		{
			Thread.sleep(5L);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		this.socket = newDatagramSocket;
		this.key = key;
		this.socketId = socketId;
		try
		{
			this.socket.setSoTimeout(30000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.paused = false;
		synchronized (this)
		{
			notify();
		}
		synchronized (this.lock)
		{
			this.lock.notify();
		}
	}

	public final void shutdown()
	{
		// running is cleared before the socket closes, so the receive that the close breaks ends
		// the loop instead of waiting again.
		this.running = false;
		try
		{
			this.socket.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		synchronized (this)
		{
			notify();
		}
		synchronized (this.lock)
		{
			this.lock.notify();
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

	public final void wakeUp()
	{
		// Clears the pending flag and notifies lock so the companion thread resumes its checks.
		this.packetPending = false;
		synchronized (this.lock)
		{
			this.lock.notify();
		}
	}

	@Override
	public final void run()
	{
		final ByteArray pkt_ba = new ByteArray(2000);
		final DatagramPacket udppkt = new DatagramPacket(pkt_ba.arr, 2000);
		while ((SIPProvider.running) && this.running)
		{
			pkt_ba.reset();
			try
			{
				// checked under the monitor, so a replaceSocket between the check and wait() is not missed
				synchronized (this)
				{
					if (this.paused || (this.socket == null) || this.socket.isClosed())
						wait();
				}
				udppkt.setLength(2000);
				final DatagramSocket reading = this.socket;
				reading.receive(udppkt);
				pkt_ba.length = udppkt.getLength();
				this.packetPending = true;
				if ((DialerService.serviceType != 106)
						&& (!SIPProvider.getConfig().getCurrentSignalingExtension().equalsIgnoreCase("110")))
					this.provider.processPacket(pkt_ba, (InetSocketAddress) udppkt.getSocketAddress());
				else
				{
					// Masked signalling: unmask before handing over
					byte[] unmaskedData = null;
					if (SIPProvider.useCipher)
					{
						unmaskedData = SignalingCipher.decode(pkt_ba.arr, key);
					}
					else
					{
						unmaskedData = DnsUtil.extractCnameRecord("###", key, pkt_ba.arr);
					}

					// A null or empty result drops the packet and leaves the socket open.
					if ((unmaskedData != null) && (unmaskedData.length > 0))
					{
						pkt_ba.copy(unmaskedData);
						this.provider.processPacket(pkt_ba, SIPProvider.serverAddress);
						// After one unmasked packet the socket it came on is closed (not one that a
						// send made meanwhile), so run waits until a new socket arrives.
						reading.close();
					}
				}

			}
			catch (Exception localIOException)
			{
			}
		}
	}
}
