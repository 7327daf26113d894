/*
 * Checked socket exception that offers the four standard Exception constructors for a message and
 * a cause.
 */
package jp.co.evnotra.XMLSim.socket;

public class SocketException extends Exception {

	public SocketException() {
		super();
	}

	public SocketException(String arg0) {
		super(arg0);
	}

	public SocketException(Throwable arg0) {
		super(arg0);
	}

	public SocketException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

}
