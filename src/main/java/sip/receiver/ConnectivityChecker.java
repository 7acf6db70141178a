package sip.receiver;

/**
 * Static, process-wide signalling mode, held as 0 to 4.
 */
public final class ConnectivityChecker 
{
	private static final int UDP_UDP_SIP_BASE64 = 0;
	private static final int UDP_UDP_SIP = 1;
	private static final int TCP_UDP_SIP = 2;
	private static final int UDP_UDP_DIP = 3;
	private static final int TCP_TCP_SIP = 4;

	/**
	 * Starts at 0, UDP_UDP_SIP_BASE64.
	 */
	static int state;
	public static int getState() {
		return state;
	}
	
	public static String getStateName()
	{
		String type = "UNKNOWN";
		switch (state) 
			{
				case UDP_UDP_SIP_BASE64:
					type = "EF_SIGNALLING_SOLUTION_UDP_UDP_SIP_BASE64";
					break;
					
				case UDP_UDP_SIP:
					type = "EF_SIGNALLING_SOLUTION_UDP_UDP_SIP";
					break;
					
				case TCP_UDP_SIP:
					type = "EF_SIGNALLING_SOLUTION_TCP_UDP";
					break;
					
				case UDP_UDP_DIP:
					type = "EF_SIGNALLING_SOLUTION_UDP_UDP_DIP";
					break;
					
				case TCP_TCP_SIP:
					type = "EF_SIGNALLING_SOLUTION_TCP_TCP";
					break;
					
			}
		
		return type;
	}
	
	public static void nextState() {
		// Cycles 0, 1, 2, 3, then back to 0, so state 4 is never reached this way.
		state = (++state)%4;
	}
	
	public static boolean isTcpTcp() {
		return state == TCP_TCP_SIP;
	}
	public static boolean isNotTcpTcp() {
		return state == TCP_UDP_SIP || 
				state == UDP_UDP_DIP ||
				state == UDP_UDP_SIP ||
				state == UDP_UDP_SIP_BASE64;
	}
	
	public static boolean isUdpUdpSipBase64() {
		return state == UDP_UDP_SIP_BASE64;
	}
	
	public static boolean isTcpUdpOrDip() {
		return state == TCP_UDP_SIP ||
				state == UDP_UDP_DIP;
	}
	
	public static boolean isTcpSignalling() {
		return state == TCP_UDP_SIP ||
				state == TCP_TCP_SIP;
	}
	
	public static boolean isUdpSignalling() {
		return state == UDP_UDP_DIP ||
				state == UDP_UDP_SIP ||
				state == UDP_UDP_SIP_BASE64;
	}
	
	public static void setState(int state) {
		// The five modes 0 to 4 are kept (TCP_TCP_SIP too); 5 wraps to 0. A negative input keeps
		// its sign, so -1 is stored as -1 and getStateName reports UNKNOWN.
		ConnectivityChecker.state = state%5;
	}

		

	private static volatile boolean connected;

	/** Notes whether the network is up (connection mode 103 sends keep-alives only then). */
	public static void check(android.net.NetworkInfo info) {
		connected = info != null && info.isConnected();
	}

	public static boolean isConnected() {
		return connected;
	}

	/** The "EF" TCP transport (connection mode 103) keeps event connections (PingThread) open for the switch's messages. */
	public static boolean isEventReportingEnabled() {
		return com.elvalio.itelmobiledialer.service.DialerService.connectionMode == 103;
	}

	public static boolean isNetworkAvailable() {
		return connected;
	}
}
