package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * The server's answer to a transfer's amount: whether the balance covers it, its message, the
 * SMS cost and the transfer's cost in the system currency.
 */
final class BalanceInfo {
    public String balanceStatus = "";
    public String statusMessage = "";
    public String smsCost = "";
    public String orgCost = "";
}
