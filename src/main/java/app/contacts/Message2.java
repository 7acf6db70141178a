package app.contacts;

/**
 * Message row; deliveryStatus 1 matches the table default.
 */
public final class Message2
{
	public String number;
	public short messageType = 0;
	public short deliveryStatus = 1;
	public long date;
	public String groupId;
}
