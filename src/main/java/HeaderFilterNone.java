/*
 * A header filter for messages with no header: readHeader takes nothing from the stream, returns
 * null and sets bodySize to 0, which BodyFilterNormal treats as its single-read mode.
 */
import java.io.InputStream;

import jp.co.evnotra.XMLSim.filter.HeaderFilter;
import jp.co.evnotra.XMLSim.socket.SocketException;

/**
 * ヘッダなしのフィルター。
 * @see jp.co.evnotra.XMLSim.filter.HeaderFilter
 */

public class HeaderFilterNone extends HeaderFilter {

	public HeaderFilterNone() {
		super();
	}

	public String getName() {
		return "HeaderFilerNone";
	}

	public byte[] readHeader(InputStream in) throws SocketException {
		headerSize = 0;
		bodySize = 0;
		
		return null;
		
	}
}
