/*
 * Checked exception for a response that cannot be built, such as when Velocity fails to start or a
 * template fails to load; each constructor passes its arguments to Exception.
 */
package jp.co.evnotra.XMLSim.flow;

public class ResponseCreateException extends Exception
{
	public ResponseCreateException()
	{
		super();
	}

	public ResponseCreateException(String arg0)
	{
		super(arg0);
	}

	public ResponseCreateException(Throwable arg0)
	{
		super(arg0);
	}

	public ResponseCreateException(String arg0, Throwable arg1)
	{
		super(arg0, arg1);
	}

}
