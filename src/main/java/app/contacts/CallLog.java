package app.contacts;

/**
 * Call log row; minInterval defaults to 60, matching the mininsec column default.
 */
public final class CallLog
{
	public String number;
	public short type = 0;
	public long time;
	public long duration = 0L;
	public boolean synced = false;
	public int minInterval = 60;
}
