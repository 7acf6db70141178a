package com.elvalio.itelmobiledialer.topup;

/**
 * The server's answer to an amount request: whether the balance covers it, its message, the cost
 * in the system currency, the top-up amount and that currency.
 */
final class TopUpAmountResponse {
    public String balanceStatus = "";
    public String statusMessage = "";
    public String orgCost = "";
    public String topUpAmount = "";
    public String systemCurrency = "";
}
