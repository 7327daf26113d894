/*
 * Checked exception that carries a message and the exception that caused it.
 */
package jp.co.evnotra.XMLSim.flow;

public class WorkflowException extends Exception
{
	public WorkflowException(String arg0, Throwable arg1)
	{
		super(arg0, arg1);
	}

}
