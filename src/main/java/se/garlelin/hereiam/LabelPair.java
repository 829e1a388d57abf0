package se.garlelin.hereiam;

import java.io.Serializable;

/**
 * Serializable holder of a label string and a detail string, set once in the constructor and read
 * only through getters.
 */
public final class LabelPair implements Serializable
{
	private String label;
	private String detail;

	public LabelPair(final String label, final String detail)
	{
		this.label = label;
		this.detail = detail;
	}

	public final String getLabel()
	{
		return this.label;
	}

	public final String getDetail()
	{
		return this.detail;
	}
}
