/*
 * Runs a thread that reads from a PtlsSocket into a 2000-byte buffer and hands each read to the
 * provider's processMessage, looping while both SIPProvider.running and its own flag hold. Reads
 * time out after 3 seconds, so the loop rechecks those flags. On an IOException while the socket
 * is still connected, it builds a new PtlsSocket, connects it to SIPProvider.tlsServerAddress,
 * stores it on the provider and swaps it in through changeSocket, which closes the old socket.
 */
package sip.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import logging.Logger;
import app.transport.PtlsSocket;

import java.io.IOException;
import java.net.SocketTimeoutException;

public final class TlsAutoSignupReceiver extends Thread
{
	private SIPProvider	provider;
	volatile PtlsSocket	socket	= null;
	boolean				running;
	String				label	= "";

	public TlsAutoSignupReceiver(SIPProvider provider, PtlsSocket s)
	{
		this.provider = provider;
		Logger.i(" new SIPRecvThreadPTLS() :  %s", "TLSAutoSignupReceiver");
		this.socket = s;
		try
		{
			this.socket.setSoTimeout(3000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.label = "TLSAutoSignupReceiver";
		this.running = true;
	}

	public final void changeSocket(PtlsSocket s, String ownerClass)
	{
		Logger.i("changeSocket called from :  %s", ownerClass);
		// The old socket is closed only after the new one is stored, so run's next pass reads the
		// new one; the reading thread is then interrupted.
		final PtlsSocket oldSocket = this.socket;
		this.socket = s;
		try
		{
			this.socket.setSoTimeout(3000);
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
		Logger.i("Socket changing Done");
	}

	public final void shutdown()
	{
		// Clearing running before closing means the IOException that the close causes in run skips
		// the reconnect branch.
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

	@Override
	public final void run()
	{
		final ByteArray pkt_ba = new ByteArray(2000);
		while (SIPProvider.running && this.running)
		{
			pkt_ba.reset();
			try
			{
				if (this.socket == null)
				{
					Logger.e("In " + this.label + " socket is null in SIPProvider");
				}
				else
				{
					// Each read is passed on as one message; its length is whatever this single
					// read returned.
					pkt_ba.length = this.socket.read(pkt_ba.arr);

					this.provider.processMessage(pkt_ba.arr, pkt_ba.length);
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (IOException e)
			{
				Logger.e("In " + this.label + " AutoSignupRecvThreadTLS->Exception: " + e.getMessage());
				e.printStackTrace();
				if ((this.socket.isConnected()) && (this.running))
				{
					try
					{
						provider.tlsSocket = new PtlsSocket();
						provider.tlsSocket.connect(SIPProvider.tlsServerAddress); // Connect to server
						this.changeSocket(provider.tlsSocket, "IOException");
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				Logger.e("In " + this.label + " AutoSignupRecvThreadTLS->Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
		Logger.e("Closing thread  %s", this.label);
	}
}
