/*
 * Callbacks that UiSocket posts to the SWT display thread for accepted connections, connect
 * results, UDP packets, framed TCP messages and errors, each tagged with uId.
 */
package jp.co.evnotra.XMLSim.socket;

import java.net.DatagramPacket;
import java.net.Socket;

public interface SocketEvent {
	public void processAccept(int uId, Socket s);
	public void processConnect(int uId, boolean bConnect, String strError);
	public void processReceivePacket(int uId, DatagramPacket packet);
	public void processReceive(int type, int uId, byte[] bytHeader, byte[] bytBody, byte[] bytFooter);
	public void processError(int type, int uId, String strError);
}
