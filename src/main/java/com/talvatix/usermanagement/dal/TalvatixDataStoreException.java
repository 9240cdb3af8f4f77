package com.talvatix.usermanagement.dal;

import java.beans.ConstructorProperties;

/**
 * Wraps data access exception so that internal layers can stay blissfully unaware of the underlying data source errors
 *
 */
public class TalvatixDataStoreException
	extends Exception
{

	private static final long serialVersionUID = 1L;

	/**
	 * Held here rather than passed as the cause, so getCause() stays null; toString appends its
	 * text instead.
	 */
	private final Exception innerException;

	public String toString()
	{
		return super.toString() + "\n\nInner Exception:\n" + innerException.toString();
	}

	@ConstructorProperties({ "innerException" })
	public TalvatixDataStoreException(Exception innerException)
	{
		this.innerException = innerException;
	}

	public Exception getInnerException()
	{
		return innerException;
	}

}
