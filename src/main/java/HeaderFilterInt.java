/*
 * Reads a 4-byte header one byte at a time and decodes it as a big-endian unsigned length. The
 * length is stored in bodySize, which the caller reads through getBodySize before reading the
 * body.
 */
import java.io.InputStream;

import jp.co.evnotra.XMLSim.filter.HeaderFilter;
import jp.co.evnotra.XMLSim.socket.SocketException;

/**
 * 4byte int形のヘッダー。
 * サイズはbodySizeで示す。
 * @see jp.co.evnotra.XMLSim.filter.HeaderFilter
 */

public class HeaderFilterInt extends HeaderFilter {

	public HeaderFilterInt() {
		super();
	}

	public String getName() {
		return "HeaderFilterInt";
	}

	public byte[] readHeader(InputStream in) throws SocketException {

		byte[] header;
		
		// Both fields are reset first, so a failed read leaves bodySize at 0 instead of the size
		// from the previous message.
		headerSize = 0;
		bodySize = 0;
		
		//------------------------------------------
		// 4byteのヘッダを受信
		//------------------------------------------
		
		try {

			headerSize = 4;
			header = new byte[headerSize];

			for (int i=0; i<headerSize; i++) {
				if (in.read(header,i,1) <= 0) {
					// 受信失敗
					throw new SocketException("Header read error!");
				}
			}

			// ボディサイズ計算
			bodySize = header[0] & 0x00ff;
			// For bytes 00 00 01 2C the result is 300, and masking with 0xff stops bytes above
			// 0x7F from turning negative.
			bodySize <<= 8;
			bodySize += header[1] & 0x00ff;
			bodySize <<= 8;
			bodySize += header[2] & 0x00ff;
			bodySize <<= 8;
			bodySize += header[3] & 0x00ff;
			return header;
			
		} catch (Exception e) {
			throw new SocketException("Header read error!",e);
		}
	}
}
