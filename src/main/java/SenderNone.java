/*
 * Writes the first len bytes of buf to the stream unchanged, with no length prefix, and wraps any
 * failure in a SocketException named after this filter.
 */
import java.io.OutputStream;

import jp.co.evnotra.XMLSim.filter.Sender;
import jp.co.evnotra.XMLSim.socket.SocketException;

/**
 * ヘッダなしで送信するフィルター。
 * @see jp.co.evnotra.XMLSim.filter.Sender
 */

public class SenderNone extends Sender {

	public SenderNone() {
		super();
	}

	public String getName() {
		return "SenderNone";
	}

	public void sendFilter(OutputStream out, byte[] buf, int len) throws SocketException {

		try {
			out.write(buf,0,len);
		} catch (Exception ex) {
			throw new SocketException(getName() + ":Send error",ex);
		}
	}
}
