/*
 * A footer filter for messages with no footer: readFooter takes nothing from the stream and
 * returns null.
 */
import java.io.InputStream;

import jp.co.evnotra.XMLSim.filter.FooterFilter;
import jp.co.evnotra.XMLSim.socket.SocketException;

/**
 * フッタなしのフィルター。
 * @see jp.co.evnotra.XMLSim.filter.FooterFilter
 */

public class FooterFilterNone extends FooterFilter {

	public FooterFilterNone() {
		super();
	}

	public String getName() {
		return "FooterFilterNone";
	}

	public byte[] readFooter(InputStream in) throws SocketException {
		return null;
	}
}
