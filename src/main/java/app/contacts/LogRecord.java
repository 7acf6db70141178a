package app.contacts;

/**
 * A log row with id, number, type, time and content.
 */
public final class LogRecord
{
	public int id;
	public String number;
	public int type;
	public long time;
	public String content;

}
