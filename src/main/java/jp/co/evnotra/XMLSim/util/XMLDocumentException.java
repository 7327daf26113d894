/*
 * Checked exception for XMLDocument failures; every throw there passes a message and the
 * underlying cause.
 */
package jp.co.evnotra.XMLSim.util;

public class XMLDocumentException extends Exception {

	public XMLDocumentException() {
		super();
	}
	public XMLDocumentException(String arg0) {
		super(arg0);
	}
	public XMLDocumentException(Throwable arg0) {
		super(arg0);
	}
	public XMLDocumentException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

}
