package app.contacts;

/**
 * Pairs a type code with its display label.
 */
public final class TypeLabel
{
	public int typeCode;
	public String label;
}
