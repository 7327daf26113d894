/*
 * Writes a 4-byte big-endian length and then the first len bytes of buf. This is the same layout
 * that HeaderFilterInt decodes.
 */
import java.io.OutputStream;

import jp.co.evnotra.XMLSim.filter.Sender;
import jp.co.evnotra.XMLSim.socket.SocketException;

/**
 * 4byte int形のサイズを先頭に付けて送信するフィルター。
 * @see jp.co.evnotra.XMLSim.filter.Sender
 */

public class SenderInt extends Sender {

	public SenderInt() {
		super();
	}

	public String getName() {
		return "SenderInt";
	}

	public void sendFilter(OutputStream out, byte[] buf, int len) throws SocketException {

		try {
			byte b;
			
			// len 300 writes 00 00 01 2C, because each cast keeps only the low 8 bits of the
			// shifted value.
			b = (byte)(len>>24);
			out.write(b);

			b = (byte)(len>>16);
			out.write(b);

			b = (byte)(len>>8);
			out.write(b);

			b = (byte)len;
			out.write(b);

			out.write(buf,0,len);

		} catch (Exception ex) {
			throw new SocketException(getName() + ":Send error",ex);
		}
	}
}
