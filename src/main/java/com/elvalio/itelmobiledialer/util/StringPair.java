/*
 * Holds two strings, first and second, whose fields are visible only within this package.
 */
package com.elvalio.itelmobiledialer.util;

public final class StringPair {
	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}
	
	String first, second;
}
