package app.contacts;

/**
 * Top-up record; status defaults to 1.
 */
public final class Transaction
{
	public String topupId;
	public String number;
	public short status = 1;
	public long time;
}
