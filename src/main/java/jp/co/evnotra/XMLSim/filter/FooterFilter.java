/*
 * Base type for filters that read a footer from a stream and return its bytes, reporting failure
 * as SocketException.
 */
package jp.co.evnotra.XMLSim.filter;

import java.io.InputStream;

import jp.co.evnotra.XMLSim.socket.SocketException;

/**
 * 受信データからフッタを読み込むフィルター。
 */

public abstract class FooterFilter {

	public abstract byte[] readFooter(InputStream in) throws SocketException ;

	public abstract String getName() ;
}
