package com.elvalio.itelmobiledialer.topup;

/**
 * One top-up's state as the server reports it: its id, status (1 success, 0 failed, otherwise
 * pending) and message.
 */
final class TopUpStatus {
    public String topUpId = "";
    public String statusId = "";
    public String statusMessage = "";
}
