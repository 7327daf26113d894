/*
 * Returns a message body from an input stream. With a size above 0 it reads exactly that many
 * bytes over as many reads as needed. With size 0 it returns what one read of up to 4 KB yields.
 * An empty or failed read ends in a SocketException named after this filter.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import jp.co.evnotra.XMLSim.filter.BodyFilter;
import jp.co.evnotra.XMLSim.socket.SocketException;

/**
 * ボディを受信データからそのまま読むフィルター。
 * @see jp.co.evnotra.XMLSim.filter.BodyFilter
 */

public class BodyFilterNormal extends BodyFilter {

	/**
	 * Each read asks for at most 4096 bytes, and in size-0 mode this is also the largest body that
	 * can come back.
	 */
	private final int bufferSize = 1024*4;

	public BodyFilterNormal() {
		super();
	}

	public String getName() {
		return "BodyFilterNormal";
	}

	/**
	 * 
	 * bodySizeが0の場合は1回だけ最大bufferSize分を読み込んで終了。
	 * bodySizeが1以上の場合はbodySize受信後終了。
	 * データが読めない場合はSocketExceptionとなる。
	 * 
	 */
	public byte[] readBody(InputStream in, int bodySize) throws SocketException {
		
		byte[] buffer = new byte[bufferSize];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		int length = bodySize;
		if (bodySize == 0)
			length = bufferSize;
		
		try {
			int readLength;
	
			// Each pass asks for the smaller of 4096 and the bytes still owed, so bodySize 10000
			// asks for 4096, 4096, then 1808, with more passes if the stream returns less.
			while ( length > 0 ) {
				int maxLen = bufferSize;
				if ( maxLen >= length )
					maxLen = length;
				
				readLength = in.read(buffer,0,maxLen);
				if ( readLength <= 0 ) {
					// 受信失敗
					length = 0;
					throw new SocketException(getName() + ":Body read error!");

				} else {
					bos.write(buffer,0,readLength);
					if (bodySize == 0) {
						// サイズが0の場合は1回の読み込みで終了
						length = 0;
						
					} else {
						length -= readLength;
					}
				}
			}
			return  bos.toByteArray();
		
		} catch (Exception e) {
			e.printStackTrace();
			// The SocketException thrown inside the loop is also caught here, so callers get it
			// wrapped in a second SocketException.
			throw new SocketException(getName() + ":Body read error!",e);
		}
	}
}
