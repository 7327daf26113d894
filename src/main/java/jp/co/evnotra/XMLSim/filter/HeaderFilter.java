/*
 * Base type for header filters. readHeader takes a header from the stream and records headerSize
 * and bodySize in the protected fields. getBodySize then exposes that value, so it is meaningful
 * only after readHeader.
 */
package jp.co.evnotra.XMLSim.filter;

import java.io.InputStream;

import jp.co.evnotra.XMLSim.socket.SocketException;

/**
 * 受信データからヘッダを読み込み、ボディサイズを取得するフィルター。
 */

public abstract class HeaderFilter {

	protected int headerSize;
	protected int bodySize;

	public HeaderFilter() {
		headerSize = 0;
		bodySize = 0;
	}

	/**
	 * ヘッダー部受信処理。受信したらbodySizeをセットする。
	 */
	public abstract byte[] readHeader(InputStream in) throws SocketException ;

	/**
	 * ボディサイズの取得
	 */
	public final int getBodySize() {
		return bodySize;
	}

	public abstract String getName() ;
}
