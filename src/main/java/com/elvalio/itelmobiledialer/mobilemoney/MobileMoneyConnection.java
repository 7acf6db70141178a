/*
 * Keeps one process-wide TCP connection to the mobile-money server and turns its framed
 * tag-length-value replies into model objects and broadcast intents. setConnectionParams stores
 * the host, port and credentials in static fields. getInstance creates the singleton and a
 * progress dialog on its first call, and every call refreshes the stored context. connect opens
 * the socket and starts a ReaderThread, which reads one frame at a time with readResponse and
 * passes it to handleResponse. handleResponse parses each frame by message type, stores the result
 * in a public field and broadcasts an action string. Some login replies instead resend the login
 * request, and an unknown type or a read error closes the socket.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import logging.Logger;
import protocol.MessageCodec;

public final class MobileMoneyConnection {

	/** Message types **/
	private static final int LOGIN_ERROR = 514;
	/**
	 * Each code is compared with the first two bytes of a frame, and a frame whose code is not
	 * listed here ends the connection.
	 */
	private static final int COUNTRY_LIST_RESPONSE = 522;
	private static final int CHECK_TRANSACTION_STATUS_RESPONSE = 526;
	private static final int LOGIN_RESPONSE = 1155;
	private static final int BANK_LIST_RESPONSE = 1157;
	private static final int BALANCE_INFO_RESPONSE = 1159;
	private static final int MONEY_TRANSFER_RESPONSE = 1161;

	/** Value tags **/
	private static final int TOPUP_NAME = 611;
	/**
	 * Tags are read per message type: NONCE fills the nonce in a login reply but the login user in
	 * a balance reply, and STATUS_ID and STATUS_MESSAGE appear in transfer, balance and status
	 * replies.
	 */
	private static final int CURRENCY = 776;
	private static final int ORG_COST = 778;
	private static final int SMS_COST = 780;
	private static final int STATUS_ID = 791;
	private static final int STATUS_MESSAGE = 795;
	private static final int OPERATOR_NAME = 1100;
	private static final int LOGIN_STATUS = 1103;
	private static final int NONCE = 1153;
	private static final int TRANSACTION_ID = 1165;

	/**
	 * Credentials stored by setConnectionParams and resent by handleResponse when a login reply
	 * carries status 0, or status 6 while auto reload is off.
	 */
	public static String loginId = "";
	public static String loginPin = "";

	/**
	 * Server address used by connect. It stays as an empty host and port 0 until
	 * setConnectionParams is called.
	 */
	private static String host = "";
	private static int port = 0;

	/**
	 * Created only on the first getInstance call, with that call's context. It is dismissed here
	 * on a read failure, a login error or an unknown message type.
	 */
	public static ProgressDialog progressDialog;

	private Socket socket = null;	
	/**
	 * Loop flag for ReaderThread. connect sets it to true, and a read failure or an unknown
	 * message type clears it so the reader stops.
	 */
	private boolean running = true;
	
	/**
	 * Overwritten on every getInstance call, so broadcasts go through the application context of
	 * the most recent caller.
	 */
	private Context context = null;

	/**
	 * Results of the latest parsed replies, read after the matching broadcast. Each field is
	 * replaced whole per reply, except that a country list reply appends to the list set by the
	 * last login reply.
	 */
	public ArrayList<CountryEntry> countryList = null; 
	public BankList bankList = null;
	public BalanceInfo balanceInfo = null;
	public TransactionStatus transactionStatus = null;
	public ArrayList<TransactionStatus> statusList = null;
	
	private static MobileMoneyConnection instance = null; 
	
	private MobileMoneyConnection() { }
	
	/**
	 * Lazily creates the single instance. The progress dialog is built only on that first call,
	 * but the context is replaced on every call.
	 */
	public final static MobileMoneyConnection getInstance(Context context) {
		
		if (instance == null) {
			
			instance = new MobileMoneyConnection();

			progressDialog = new ProgressDialog(context);
		}

		instance.context = context;
		
		return instance;
	}
	
	/**
	 * Stores the login credentials and the server address used by #connect().
	 **/

	public static void setConnectionParams(int port, String loginId, String loginPin, String host) {

		MobileMoneyConnection.loginId = loginId;
		MobileMoneyConnection.loginPin = loginPin;
		MobileMoneyConnection.host = host;
		MobileMoneyConnection.port = port;

	}

	/**
	 * This will create a sockate connection to server and start a reader thread
	 * that will run until connection is closed by either server or client.
	 */
	public final void connect() {
		Logger.info("Connecting to " + host + " on " + port + "...");

		try {

			/** reset nonce **/
			DialerProtocol.nonce = "";
			DialerProtocol.loginUser = "";

			/** Connection setup **/
			System.setProperty("http.keepAlive", "false");
			// This connects on the calling thread. If it throws, neither running nor the reader
			// thread is touched, and the socket field keeps its previous value.
			socket = new Socket(host, port);
			// Must be true before the reader starts, because a failed earlier session leaves it
			// false and the reader loop checks it first.
			running = true;
			new ReaderThread().start();
			Logger.info("Connected");
		} catch (IOException e) {
			Logger.info("Not Connected");
			e.printStackTrace();
		}

	}

	/**
	 * Clossing socket
	 */
	public final void closeConnection() {
		Logger.info("Clossing Connection " + host + " on " + port + "...");

		try {
			// A null socket throws here, and the catch logs it like any other close failure.
			// Closing the socket also makes a read blocked in ReaderThread fail, which ends that
			// loop.
			socket.close();

			// Clearing the field makes isConnected return false from here on.
			socket = null;
			Logger.info("Connection Closed");
		} catch (Exception e) {
			Logger.info("Connection not Closed");
			e.printStackTrace();
		}

	}

	public final Socket getSocket() {
		return socket;
	}

	/**
	 * This will run while it is connected to the server. For each loop it
	 * will wait for incoming message and read it. When got some message it
	 * will call #handleResponse() to handle the incoming message.
	 */
	private final class ReaderThread extends Thread {
		/**
		 * Each pass blocks in readResponse until a full frame arrives and then parses it on this
		 * background thread. Any exception, such as an end of stream or a parse error, stops the
		 * loop, closes the socket and hides the progress dialog.
		 */
		@Override
		public final void run() {
			while (running && isConnected())
				try {
					Logger.verbose("waiting");
					handleResponse(instance.readResponse());
				} catch (Exception e) {
					e.printStackTrace();
					running = false;
					closeConnection();
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					break;
				}
		}
	}

	/**
	 * check whether the socket is connected or not.
	 */
	public final boolean isConnected() {
		// Every check must pass: a null socket, a closed socket, or either direction shut down
		// counts as disconnected.
		return (instance != null && socket != null && 
			!socket.isClosed() && socket.isConnected() && 
			!socket.isInputShutdown() && !socket.isOutputShutdown());
	}
	
	/**
	 * Read MobileMoney Server's Response
	 */
	public final byte[] readResponse() throws IOException {
		// One whole frame: the 4-byte header, then the rest of the total length that it gives.
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte buffer[] = new byte[4];
		// readFully blocks until all four bytes arrive and throws EOFException if the stream ends
		// first, which ends the reader loop.
		in.readFully(buffer, 0, 4);
		// Bytes 2 and 3 of the header give the total frame length, header included. For a length
		// of 20 the buffer grows to 20 bytes and 16 more are read. A length below 4 is raised to
		// 4, so no body is read.
		buffer = Arrays.copyOf(buffer, Math.max(4, DialerProtocol.readUnsignedShort(buffer, 2)));
		in.readFully(buffer, 4, buffer.length - 4);
		Logger.verbose("Returnig :  %s", new String(buffer));
		return buffer;
	}

	/**
	 * This will first read uint2 from the incoming message representing the
	 * Message Type and then handle the message according to its type.
	 **/
	public final void handleResponse(byte[] response) {

		int messageType = DialerProtocol.readUnsignedShort(response, 0);

		// Every case that reaches the end sets an action on this intent, while cases that return
		// early broadcast nothing.
		Intent intent = new Intent();

		Logger.debug("Message Type:  %s", Integer.toHexString(messageType));

		switch (messageType) {
		case LOGIN_RESPONSE:

			Logger.info("processDialerLoginResponse");
			String status = null;

			int readIndex = 2;
			// Parsing is bounded by the smaller of the header length and the bytes actually
			// present. For example, a header claiming 100 bytes in a 40-byte array stops at 40.
			int maxLength = Math.min(DialerProtocol.readUnsignedShort( response , 2 ), response.length);
		
			// This skips the length field, so tag-length-value entries start at offset 4.
			readIndex += 2;

			int dataLength = 0;

			// Each entry needs at least a 2-byte tag and a 2-byte length, so fewer than 4
			// remaining bytes ends parsing.
			while (readIndex + 4 <= maxLength) {

				/** read the Value Tag **/
				int valueTag = DialerProtocol.readUnsignedShort(response, readIndex);
				readIndex += 2;

				/** read the Length **/
				dataLength = DialerProtocol.readUnsignedShort(response, readIndex);
				readIndex += 2;

				// An entry whose value would run past the bound stops parsing, and the values read
				// before it are kept.
				if (readIndex + dataLength > maxLength) {
					break;
				}

				switch (valueTag) {
				case NONCE:

					DialerProtocol.nonce = new String(DialerProtocol.copyBytes(response, readIndex, dataLength));
					Logger.debug("login response nonce :  %s", DialerProtocol.nonce);

					break;

				case LOGIN_STATUS:

					status = new String(DialerProtocol.copyBytes(response, readIndex, dataLength));
					Logger.debug("response status :  %s", status);

					break;

				default:
					break;
				}

				// The index moves past the value for every tag, unknown ones included, so
				// unrecognised entries are skipped.
				readIndex += dataLength;

			}

			// With auto reload off, status 6 logs in again with the stored credentials and waits
			// for the next reply. With auto reload on, it is treated as a success.
			if ("6".equals(status)) {

				if (!MoneyTransferLogFragment.autoReload) {
					Logger.info("6-if");
					DialerProtocol.sendLoginRequest(socket, loginId, loginPin);
					return;
				} else if (MoneyTransferLogFragment.autoReload) {
					Logger.info("6-else");
					countryList = DialerProtocol.parseCountryList(response);
				
					intent.setAction("login_success_action");
				}

			} else if ("0".equals(status)) {
				// Status 0 clears the session nonce and login user before logging in again, and no
				// broadcast is sent.
				DialerProtocol.nonce = "";
		        DialerProtocol.loginUser = "";
		        DialerProtocol.sendLoginRequest(socket, loginId, loginPin);

		        Logger.info("0");
		        return;

			} else if ("1".equals(status)) {
				
				// Status 1 picks an action from two flags. With auto reload off and no amount
				// request pending, the country list is parsed and shown. With auto reload off and
				// an amount request pending, only a retry is broadcast and countryList stays as it
				// was. With auto reload on, the list is parsed and login success is broadcast.
				if (!MoneyTransferLogFragment.autoReload
						&& !FragmentStarter.amountRequestPending) {

					countryList = DialerProtocol.parseCountryList(response);
					
					intent.setAction("counrty_list_action");

					Logger.info("1-if");
				} 
				else if (!MoneyTransferLogFragment.autoReload && FragmentStarter.amountRequestPending) {
					
					intent.setAction("retry_amount_request_action");
					
					Logger.info("1-else if");
				} else {
					countryList = DialerProtocol.parseCountryList(response);
					intent.setAction("login_success_action");

					Logger.info("1-else");
				}
			} else {
				// Any other status, including a reply with no status tag (status is null), ends
				// handling without a broadcast.
				return;
			}
			
			break;

		case LOGIN_ERROR:

			// A login error carries no parsed fields, so only the failure action is broadcast and
			// the progress dialog is closed.
			intent.setAction("login_failed_action");
			progressDialog.dismiss();
			break;

		case COUNTRY_LIST_RESPONSE:

			// This appends to the list set by the last login reply instead of replacing it.
			countryList.addAll(DialerProtocol.parseCountryList(response));
			intent.setAction("counrty_list_action");

			Logger.info("COUNTRY_LIST_RESPONSE");

			break;

		case BANK_LIST_RESPONSE:

			Logger.info("processBankTypeListResponse");
			BankList bank = new BankList();

			/** read the total length **/
			int readIndex1 = 2;
			int maxLength1 = Math.min(MessageCodec.readUnsignedShort(response, readIndex1), response.length);

			readIndex1 += 2;

			int dataLength1 = 0;
			// Holds the top-up names of the most recent operator. Before any operator tag it is a
			// detached list, so top-up names that come first are not stored in the bank list.
			ArrayList<String> tupupnames = new ArrayList<String>();

			while (readIndex1 + 4 <= maxLength1) {
				int tagType1 = MessageCodec.readUnsignedShort(response, readIndex1);
				readIndex1 += 2;

				dataLength1 = MessageCodec.readUnsignedShort(response, readIndex1);
				readIndex1 += 2;

				if (readIndex1 + dataLength1 > maxLength1) {
					break;
				}

				switch (tagType1) {
				case CURRENCY:

					bank.currency = new String(DialerProtocol.copyBytes(response, readIndex1, dataLength1));
					Logger.info("Currency :  %s", bank.currency);

					break;

				case OPERATOR_NAME:

					// A fresh list starts for each operator and is added at the same index as the
					// operator's name, so the two lists stay parallel. For example, operator A,
					// top-up x, top-up y, operator B gives operatorNames [A, B] and
					// topUpNamesByOperator [[x, y], []].
					tupupnames = new ArrayList<String>();

					String operatorName = new String(DialerProtocol.copyBytes( response, readIndex1, dataLength1));
					Logger.info("Operator Name :  %s", operatorName);

					bank.operatorNames.add(operatorName);
					bank.topUpNamesByOperator.add(tupupnames);
					break;

				case TOPUP_NAME:

					String topupName = new String(DialerProtocol.copyBytes(response, readIndex1, dataLength1));
					Logger.info("TopUp Name :  %s", topupName);

					tupupnames.add(topupName);

					break;

				default:

					break;
				}

				readIndex1 += dataLength1;
			}
			// The bank list is published only after parsing ends, so bankList never holds a partly
			// filled object.
			bankList = bank;
			
			intent.setAction("bank_list_action");
			Logger.info("BANK_LIST_ACTION");

			break;

		case MONEY_TRANSFER_RESPONSE:

			Logger.info("processTransactionResponse");
			// A transfer reply describes one transaction, and a repeated tag overwrites the
			// earlier value.
			TransactionStatus status1 = new TransactionStatus();

			/** read the total length **/
			int readIndex2 = 2;
			int maxLength2 = Math.min(MessageCodec.readUnsignedShort( response, readIndex2), response.length);

			readIndex2 += 2;

			int dataLength2 = 0;

			while (readIndex2 + 4 <= maxLength2) {
				int tagType2 = MessageCodec.readUnsignedShort( response, readIndex2);
				readIndex2 += 2;

				dataLength2 = MessageCodec.readUnsignedShort( response, readIndex2);
				readIndex2 += 2;

				if (readIndex2 + dataLength2 > maxLength2) {
					break;
				}

				switch (tagType2) {
				case TRANSACTION_ID:

					status1.transactionId = new String(DialerProtocol.copyBytes( response, readIndex2, dataLength2));
					Logger.info("Transaction ID :  %s", status1.transactionId);

					break;

				case STATUS_ID:

					status1.statusId = new String(DialerProtocol.copyBytes( response,	readIndex2, dataLength2));
					Logger.info("Status id :  %s", status1.statusId);

					break;

				case STATUS_MESSAGE:

					status1.statusMessage = new String(DialerProtocol.copyBytes( response, readIndex2, dataLength2));
					Logger.info("Status Message :  %s", status1.statusMessage);

					break;

				default:
					break;
				}

				readIndex2 += dataLength2;
			}
			transactionStatus = status1;
			
			intent.setAction("money_transfer_action");
			Logger.info("MONEY_TRANSFER_RESPONSE");

			break;

		case BALANCE_INFO_RESPONSE:

			Logger.info("processTopupAmountResponse");
			BalanceInfo balanceInfo2 = new BalanceInfo();

			/** read the total length **/
			int readIndex3 = 2;
			int maxLength3 = Math.min(MessageCodec.readUnsignedShort( response, readIndex3 ), response.length);

			readIndex3 += 2;

			int dataLength3 = 0;

			while (readIndex3 + 4 <= maxLength3) {

				/** read the Data Tag Type **/

				int tagType3 = MessageCodec.readUnsignedShort( response, readIndex3 );

				readIndex3 += 2;

				/** read the Length **/

				dataLength3 = MessageCodec.readUnsignedShort( response, readIndex3 );
				readIndex3 += 2;

				if (readIndex3 + dataLength3 > maxLength3) {
					break;
				}

				switch (tagType3) {
				case STATUS_ID:

					balanceInfo2.balanceStatus = new String(DialerProtocol.copyBytes( response, readIndex3, dataLength3));
					Logger.info("Balance Status :  %s", balanceInfo2.balanceStatus);

					break;

				case STATUS_MESSAGE:

					balanceInfo2.statusMessage = new String(DialerProtocol.copyBytes( response, readIndex3, dataLength3));
					Logger.info("Status Message :  %s", balanceInfo2.statusMessage);

					break;

				case SMS_COST:

					balanceInfo2.smsCost = new String(DialerProtocol.copyBytes( response, readIndex3, dataLength3));
					Logger.info("Sms cost :  %s", balanceInfo2.smsCost);

					break;

				case ORG_COST:

					balanceInfo2.orgCost = new String(DialerProtocol.copyBytes( response, readIndex3, dataLength3));
					Logger.info("Org cost :  %s", balanceInfo2.orgCost);

					break;
					
				case NONCE:

					// In a balance reply this tag sets the login user, not the nonce.
					DialerProtocol.loginUser = new String(DialerProtocol.copyBytes( response, readIndex3, dataLength3));
					Logger.info(" Nonce :  %s", DialerProtocol.loginUser);

					break;

				default:
					break;
				}

				readIndex3 += dataLength3;
			}
			balanceInfo = balanceInfo2;
			
			intent.setAction("amount_action");
			break;

		case CHECK_TRANSACTION_STATUS_RESPONSE:

			Logger.info("processCheckTransactionStatusResponse");
			ArrayList<TransactionStatus> transactionIdList = new ArrayList<TransactionStatus>();
			// Entries come as TRANSACTION_ID, STATUS_ID and STATUS_MESSAGE. A new object starts at
			// each ID and is added to the list only when its message arrives. For example, ID 7,
			// status 2, message ok, ID 8, status 3 yields a single entry, for ID 7.
			TransactionStatus status2 = new TransactionStatus();

			/** read the total length **/
			int readIndex4 = 2;
			int maxLength4 = Math.min(DialerProtocol.readUnsignedShort( response, readIndex4), response.length);

			readIndex4 += 2;

			int dataLength4 = 0;

			while (readIndex4 + 4 <= maxLength4) {
				int tagType4 = DialerProtocol.readUnsignedShort( response, readIndex4);
				readIndex4 += 2;

				dataLength4 = DialerProtocol.readUnsignedShort( response, readIndex4);
				readIndex4 += 2;

				if (readIndex4 + dataLength4 > maxLength4) {
					break;
				}

				switch (tagType4) {
				case TRANSACTION_ID:

					status2 = new TransactionStatus();
					status2.transactionId = new String( DialerProtocol.copyBytes( response, readIndex4, dataLength4 ) );
					Logger.info("Top up ID :  %s", status2.transactionId );

					break;

				case STATUS_ID:

					status2.statusId = new String(DialerProtocol.copyBytes(response, readIndex4, dataLength4));
					Logger.info("Status id :  %s", status2.statusId);

					break;

				case STATUS_MESSAGE:

					status2.statusMessage = new String(DialerProtocol.copyBytes(response, readIndex4, dataLength4));
					Logger.info("Status Message :  %s", status2.statusMessage);

					transactionIdList.add(status2);
					break;

				default:
					break;
				}

				readIndex4 += dataLength4;
			}
			statusList = transactionIdList;
			
			intent.setAction("check_status_action");
			Logger.info("CHECK_STATUS_RESPONSE");

			break;

		default:
			Logger.verbose( Integer.toHexString( messageType ) );
			// An unknown message type stops the reader and closes the socket without a broadcast.
			// isConnected also turns false, so the loop would end anyway.
			running = false;
			closeConnection();
			progressDialog.dismiss();

			return;
		}
		// Receivers of this broadcast read the public field that the matching case just replaced.
		context.getApplicationContext().sendBroadcast(intent);

	}

}
