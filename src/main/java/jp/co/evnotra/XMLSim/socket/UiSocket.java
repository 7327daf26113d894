/*
 * Manages one TCP or UDP endpoint for a terminal entry identified by type and uId. Blocking work
 * such as connecting, listening, reading and receiving datagrams runs on background threads.
 * Results and errors reach the SocketEvent listener through Display.asyncExec, so listener code
 * runs on the SWT UI thread, and the static bStop flag suppresses that posting. TCP data is framed
 * by the header, body and footer filters of the TermInfo, and outgoing data passes through its
 * sender filter. Each starter does nothing while socket, server or udpReceiver is set, and cut or
 * close clear those fields so the instance can start again.
 */
package jp.co.evnotra.XMLSim.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jp.co.evnotra.XMLSim.util.Config;
import jp.co.evnotra.XMLSim.util.TermInfo;

import org.eclipse.swt.widgets.Display;

public class UiSocket {
	/**
	 * Buffer size for each received datagram. DatagramSocket.receive drops any bytes beyond this
	 * length.
	 */
	public final static int MAX_PACKET = 2048;

	private final int uId;
	private final int type;
	/**
	 * Shared by the UI thread (send, cut) and the reader thread. The read loop runs while it is
	 * non-null.
	 */
	private volatile Socket socket = null;
	private ServerSocket server = null;
	private DatagramSocket udpReceiver = null;
	private String ipAddr = "";
	private int portNo = 0;
	private SocketEvent				eventListener;
	private Display					display = null;
	private TermInfo				termInfo = null;
	/**
	 * bStop is static, so setStop silences events from every UiSocket. bBreak belongs to this
	 * socket alone, and setBreak toggles it.
	 */
	private static boolean			bStop	= false;
	private boolean          bBreak  = false;

	public UiSocket(int type, int uId, SocketEvent eventListener, Display display) 
	{
		super();
		this.uId = uId;
		this.type = type;
		this.eventListener = eventListener;
		this.display = display;
		// Types up to TermInfo.TermUdp index Config.termList, and the list at that index is looked
		// up by uId. For other types termInfo stays null, but send and read need it.
		if(type <= TermInfo.TermUdp){
			termInfo = (TermInfo)Config.termList[type].get(uId);
		}
	}
	public int getType() {
		return type;
	}
	public static void setStop() {
		UiSocket.bStop = true;
	}
	public void setBreak() {
		bBreak = !bBreak;
	}
	public int getuId() {
		return uId;
	}
	public int getPort() {
		return portNo;
	}
	/**
	 * True while a connection, a listener or a UDP receiver is held, including while a background
	 * thread is still using it.
	 */
	public boolean inAction()
	{
		if(socket != null || server != null || udpReceiver != null){
			return true;
		}
		return false;
	}
	public boolean inBreak()
	{
		return bBreak;
	}
	public String getIpAddr() {
		return ipAddr;
	}
	/**
	 * ConnectThread opens the connection, reports the result through processConnect, and on
	 * success reads until the connection ends.
	 */
	public void connect(String strIpAddr, int port)
	{
		if(socket == null && server == null && udpReceiver == null){
			this.ipAddr = strIpAddr;
			this.portNo = port;
			ConnectThread connectThread = new ConnectThread(this);
			connectThread.start();
		}
	}
	public void listen(int port)
	{
		if(socket == null && server == null && udpReceiver == null){
			this.portNo = port;
			ListenThread listenThread = new ListenThread(this);
			listenThread.start();		
		}
	}
	public void receivePacket(int port)
	{
		if(socket == null && server == null && udpReceiver == null){
			this.portNo = port;
			ReceiveThread receiveThread = new ReceiveThread(this);
			receiveThread.start();		
		}
	}
	/**
	 * Takes a socket that is already connected. ipAddr becomes the remote peer address and portNo
	 * the local port.
	 */
	public void accept(Socket socket)
	{
		if(this.socket == null && server == null && udpReceiver == null){
			this.socket = socket;
			this.portNo = socket.getLocalPort();
			this.ipAddr = socket.getInetAddress().getHostAddress();
			AcceptThread acceptThread = new AcceptThread(this);
			acceptThread.start();		
		}
	}
	/**
	 * Writes through the sender filter straight to the connection's output stream. A failure posts
	 * 送信エラー unless the socket has already been cleared or bStop is set.
	 */
	public void send(byte[] bytData)
	{
		if(socket == null) return;
		
		try{
			OutputStream strm = socket.getOutputStream();
			this.termInfo.clsSender.sendFilter(strm, bytData, bytData.length);
		}catch(Exception e){
			if(socket != null && !bStop){
				this.display.asyncExec(new ErrorEventLauncher(this,"送信エラー"));
			}
		}
	}
	/**
	 * Uses a new DatagramSocket for each call and closes it. It is refused while this instance
	 * holds any TCP or UDP socket.
	 */
	public void sendPacket(byte[] bytData, String argIpAddr, int port)
	{
		DatagramSocket sender = null;
		
		if(socket != null || server != null || udpReceiver != null){
			return;
		}
		
		try{
			sender = new DatagramSocket();
			InetAddress address = InetAddress.getByName(argIpAddr);

		     // The sender filter writes into a byte buffer so that its framed output can be sent
		     // as a single datagram.
		     ByteArrayOutputStream bstrm = new ByteArrayOutputStream();
		     this.termInfo.clsSender.sendFilter(bstrm, bytData, bytData.length);
		     byte[] sendmess = bstrm.toByteArray();
		     DatagramPacket packet = new DatagramPacket(sendmess, sendmess.length, address, port);
		     sender.send(packet);
		}catch(Exception e){
			if(!bStop){
				this.display.asyncExec(new ErrorEventLauncher(this,"送信エラー"));
			}
		}finally{
			if(sender != null) sender.close();
		}
	}
	/**
	 * Closes only the TCP connection and leaves server and udpReceiver as they are. The reader
	 * blocked on this socket then fails, and if socket is already null at that point, no 接続終了
	 * event is posted.
	 */
	public void cut()
	{
		if(socket == null) return;

		try{
			socket.close();
		}catch(Exception e){
		}
		socket = null;
	}
	/**
	 * Closing the listener or the receiver makes the blocked accept or receive throw, which ends
	 * those threads quietly. A connection made by connect or accept is left for cut.
	 */
	public void close()
	{
		if(server != null){
			try{
				server.close();
			}catch(Exception e){
			}
			server = null;
		}
		if(udpReceiver != null){
			try{
				udpReceiver.close();
			}catch(Exception e){
			}
			udpReceiver = null;
		}			
	}
	/**
	 * Reads one framed message on each pass: header, then body, then footer, and posts each
	 * message to the UI thread. The loop ends when an exception occurs, or when socket is null
	 * between messages.
	 */
	private void read()
	{
		try {

			while(socket != null){
				// DataInputStream does no buffering of its own, so wrapping the stream again on
				// each pass loses no bytes.
				DataInputStream in = new DataInputStream(socket.getInputStream());
				
				byte[] bytHeader = this.termInfo.clsHeaderFilter.readHeader(in);
				// getBodySize is asked for only after readHeader, so the size it returns can
				// reflect the header just read.
				byte[] bytBody = this.termInfo.clsBodyFilter.readBody(in, this.termInfo.clsHeaderFilter.getBodySize());
				byte[] bytFooter = this.termInfo.clsFooterFilter.readFooter(in);

				if(!bStop){
					this.display.asyncExec(new ReceiveEventLauncher(this, bytHeader, bytBody, bytFooter));
				}
			}
		} catch (Exception e){
			// A non-null socket means the peer closed the connection or a read failed, not a call
			// to cut. The socket is closed here and 接続終了 is reported.
			if(socket != null){
				try{
					socket.close();
				}catch(Exception ee){
				}
				socket = null;
				if(!bStop){
					this.display.asyncExec(new ErrorEventLauncher(this,"接続終了"));
				}
			}
		}
		
		// Shuts down both directions if a socket is still held after the loop, then clears the
		// field.
		try{
			if(socket != null){
				socket.shutdownInput();
				socket.shutdownOutput();
				socket = null;
			}
		}catch(Exception e){
		}
		
		socket = null;
	}
	private static class AcceptThread extends Thread 
	{
		final UiSocket outer;
	    AcceptThread (UiSocket argOuter) {outer = argOuter;}
	    public void run() {
			// Reads until the connection ends, then clears socket so that this instance accepts
			// new starts.
			if(outer.socket != null){
				outer.read();
				outer.socket = null;
			}
	    }
	}
	//=====================================================================
	private static class ConnectThread extends Thread 
	{
		final UiSocket outer;
	    ConnectThread (UiSocket argOuter) {outer = argOuter;}
	    /**
	     * The Socket constructor blocks until it connects or fails. On failure strErr becomes
	     * 接続エラー, and no reading happens.
	     */
	    public void run() {
	    	String strErr = "";
			try {
				outer.socket = new Socket(outer.ipAddr, outer.portNo);
			} catch (Exception e) {
				outer.socket = null;
				strErr = "接続エラー";
			}
			// The result is posted before reading starts, so the listener learns of the connection
			// before any receive events.
			if(!bStop) outer.display.asyncExec(new ConnectEventLauncher(outer,strErr));
			if(outer.socket != null){
				outer.read();
			}
	    }
	}
	//=====================================================================
	private static class ConnectEventLauncher extends Thread 
	{
		private String strErr = "";
		final UiSocket outer;
	    
	    public ConnectEventLauncher(UiSocket argOuter, String strErr){
	    	outer = argOuter;
	    	this.strErr = strErr;
	    }
	    public void run() {
	    	// outer.socket != null is evaluated when this runs on the UI thread, not when the
	    	// event was posted.
	    	outer.eventListener.processConnect(outer.uId, outer.socket != null, strErr);
	    }
	}
	//=====================================================================
	private static class ListenThread extends Thread 
	{
		final UiSocket outer;
	    ListenThread (UiSocket argOuter) {outer = argOuter;}
	    public void run() {
	    	String strErr = "";
	    	
	    	try{
	    		// If the bind fails, server stays null, リッスンエラー is posted and the accept loop is
	    		// skipped.
	    		outer.server = new ServerSocket(outer.portNo);
	    	} catch(Exception e){
	    		outer.server = null;
				strErr = "リッスンエラー";
				if(!bStop) outer.display.asyncExec(new ErrorEventLauncher(outer,strErr));
	    	}
	    	
	    	try{
		    	while(outer.server != null){
					// This thread never reads from an accepted connection. The socket is handed to
					// processAccept along with the listener's uId.
					Socket socket = outer.server.accept();
					if(!bStop) outer.display.asyncExec(new AcceptEventLauncher(outer,socket));
		    	}
	    	} catch (Exception e) {
	    		// 正常でのクローズではexceptionとなる
	    	}
	    	// Clears the field whatever caused accept to throw, so listen can be called again.
	    	outer.server = null;
	    }
	}
	//=====================================================================
	private static class AcceptEventLauncher extends Thread 
	{
		private Socket socket = null;
		final UiSocket outer;
	    
	    public AcceptEventLauncher(UiSocket argOuter, Socket socket){
	    	outer = argOuter;
	    	this.socket = socket;
	    }
	    public void run() {
	    	outer.eventListener.processAccept(outer.uId, this.socket);
	    }
	}
	//=====================================================================
	private static class ReceiveThread extends Thread 
	{
		final UiSocket outer;
	    ReceiveThread (UiSocket argOuter) {outer = argOuter;}
	    public void run() {
	    	String strErr = "";
	    	
	    	try{
	    		// If the bind fails, udpReceiver stays null, UDP受信エラー is posted and the receive
	    		// loop is skipped.
	    		outer.udpReceiver = new DatagramSocket(outer.portNo);
	    	} catch(Exception e){
	    		outer.udpReceiver = null;
				strErr = "UDP受信エラー";
				if(!bStop) outer.display.asyncExec(new ErrorEventLauncher(outer,strErr));
	    	}
	    	
	    	try{
		    	while(outer.udpReceiver != null){
		    		// A new buffer is made for every datagram because the packet is handed to the
		    		// UI thread, and reusing it would let the next receive overwrite data not yet
		    		// handled.
		    		DatagramPacket packet = new DatagramPacket(new byte[MAX_PACKET], MAX_PACKET);
		    		outer.udpReceiver.receive(packet);
		    		if(!bStop) outer.display.asyncExec(new ReceivePacketEventLauncher(outer,packet));
		    	}
	    	} catch (Exception e) {
	    		// 正常でのクローズではexceptionとなる
	    	}
	    	outer.udpReceiver = null;
	    }
	}
	//=====================================================================
	private static class ReceivePacketEventLauncher extends Thread 
	{
		private DatagramPacket packet = null;
		final UiSocket outer;
	    
	    public ReceivePacketEventLauncher(UiSocket argOuter, DatagramPacket packet){
	    	outer = argOuter;
	    	this.packet = packet;
	    }
	    public void run() {
	    	outer.eventListener.processReceivePacket(outer.uId, this.packet);
	    }
	}
	//=====================================================================
	private static class ErrorEventLauncher extends Thread 
	{
		private String strErr = "";
		final UiSocket outer;
	    
	    public ErrorEventLauncher(UiSocket argOuter, String strErr){
	    	outer = argOuter;
	    	this.strErr = strErr;
	    }
	    public void run() {
	    	// Unlike the connect and accept events, errors also carry the socket type.
	    	outer.eventListener.processError(outer.type, outer.uId, this.strErr);
	    }
	}
	//=====================================================================
	private static class ReceiveEventLauncher extends Thread 
	{
		private byte[] bytHeader = null;
		private byte[] bytBody = null;
		private byte[] bytFooter = null;
		final UiSocket outer;
	    
	    public ReceiveEventLauncher(UiSocket argOuter, byte[] bytHeader, byte[] bytBody, byte[] bytFooter){
	    	outer = argOuter;
			this.bytHeader = bytHeader;
			this.bytBody = bytBody;
			this.bytFooter = bytFooter;
	    }
	    public void run() {
	    	// The three arrays are the pieces returned by the header, body and footer filters in
	    	// read.
	    	outer.eventListener.processReceive(outer.type, outer.uId, this.bytHeader, this.bytBody, this.bytFooter);
	    }
	}
	//=====================================================================
}
