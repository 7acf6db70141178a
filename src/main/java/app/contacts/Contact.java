package app.contacts;

/**
 * Contact row; priority defaults to 100.
 */
public final class Contact
{
	public String number;
	public String name;
	public long date;
	public short status = 0;

	public String lookupKey;
	public String imageHash;
	public short kind = 0;
	public short priority = 100;
}
