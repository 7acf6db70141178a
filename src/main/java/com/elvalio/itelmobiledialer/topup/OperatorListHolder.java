/*
 * Parsed operator list: the currency, the operators, and for each operator its top-up list at the
 * same index.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

final class OperatorListHolder {
	public String currency = "";
	public ArrayList<OperatorEntry> operators = new ArrayList<OperatorEntry>();
	public ArrayList<ArrayList<OperatorEntry>> operatorTopUps = new ArrayList<ArrayList<OperatorEntry>>();
}
