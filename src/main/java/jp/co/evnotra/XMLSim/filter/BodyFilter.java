/*
 * Base type for filters that read a body of a given size from a stream and return its bytes.
 */
package jp.co.evnotra.XMLSim.filter;

import java.io.InputStream;

import jp.co.evnotra.XMLSim.socket.SocketException;

/**
 * 受信データからボディを読み込むフィルター。
 */

public abstract class BodyFilter {

	public abstract byte[] readBody(InputStream in, int bodySize) throws SocketException ;

	public abstract String getName() ;
}
