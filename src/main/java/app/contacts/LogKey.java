package app.contacts;

/**
 * Holds name, caller id, number, content and a count.
 */
public final class LogKey
{
	public String name = "";
	public String callerId = "";
	public String number = "";
	public String messageContent = "";
	public int count;

	/**
	 * count is not compared. hashCode is not overridden, so equal keys may hash differently.
	 */
	@Override
	public final boolean equals(Object other)
	{
		return other instanceof LogKey && this.callerId.equals(((LogKey)other).callerId) && this.name.equals(((LogKey)other).name) && this.number.equals(((LogKey)other).number) && this.messageContent.equals(((LogKey)other).messageContent);
	}
}
