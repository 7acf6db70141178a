/*
 * Holds one transaction's id, status id and message, each starting as an empty string.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

final class TransactionStatus {
	public String transactionId;
	public String statusId;
	public String statusMessage;

	public TransactionStatus() {

		transactionId = "";
		statusId = "";
		statusMessage = "";
	}
}
