/*
 * Base type for filters that write len bytes of a buffer to a stream, adding whatever framing the
 * subclass needs.
 */
package jp.co.evnotra.XMLSim.filter;

import java.io.OutputStream;

import jp.co.evnotra.XMLSim.socket.SocketException;

/**
 * データを送信するフィルター。
 */

public abstract class Sender {

	public abstract void sendFilter(OutputStream out, byte[] buf, int len) throws SocketException ;

	public abstract String getName() ;
}
