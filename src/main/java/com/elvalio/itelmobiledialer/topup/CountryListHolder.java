/*
 * Result of a country list response: its password and the countries in arrival order.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

final class CountryListHolder {
	public String password = "";
	public ArrayList<OperatorEntry> countries = new ArrayList<OperatorEntry>();
}
