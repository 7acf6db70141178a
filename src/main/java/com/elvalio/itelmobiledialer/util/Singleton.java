/*
 * Lazily creates one shared instance on first call and returns it afterwards.
 */
package com.elvalio.itelmobiledialer.util;

public final class Singleton {
	
	private static Singleton instance = null;
	
	public static Singleton getInstance() {
		if (instance == null) {
			instance = new Singleton();
		}
		return instance;
	}
}
