/*
 * Id and name pair used for countries, operators and top-up choices. The no-argument form gives id
 * 0 and an empty name.
 */
package com.elvalio.itelmobiledialer.topup;

final class OperatorEntry {
	private String name = "";
	private int id = 0;

	public OperatorEntry() {}
	public OperatorEntry(int id, String name)
	{
		this.name = name;
		this.id = id;
	}

	public final int getId() {
		return this.id;
	}
	
	public final String getName() {
		return this.name;
	}
}
