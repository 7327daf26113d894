/*
 * Starts one program for every test and drives its toolbar as an operator would, with break, cut
 * and connect. Each test checks the tree's state column, the log table and what a peer sees on the
 * wire. The tests share that running program, so each one waits for the state it needs before
 * acting. Tree indexes follow the config order: group 0 is the servers, group 1 the clients and
 * group 2 the UDP terms.
 */
package jp.co.evnotra.XMLSim;

import static jp.co.evnotra.XMLSim.SimTestSupport.*;
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The operator's controls on the running program, with terms of its own: two server terms (the
 * second on a port the test holds), two client terms (the second with no peer at start) and three
 * UDP terms, two of them on one port.
 */
public class OperatorTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static ServerSocket heldPort;
	static ServerSocket clientPeer;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Bound before the program starts, so serverHeld cannot listen on 16009 and logs a listen
		// error.
		heldPort = new ServerSocket(16009, 1, LOOPBACK);
		// Acts as clientB's peer; nothing listens on 16005, so clientLate's first connect fails.
		clientPeer = new ServerSocket(16002, 1, LOOPBACK);
		// Shared tail that closes each term element and gives it the flow/reply.xsl workflow.
		String term = " workflow=\"flow/reply.xsl\"/>";
		startWith("<configulation encoding=\"UTF-8\"><server>"
				+ "<serverA ip=\"127.0.0.1\" port=\"16001\" header=\"HeaderFilterInt\" sender=\"SenderInt\"" + term
				+ "<serverHeld ip=\"127.0.0.1\" port=\"16009\"" + term
				+ "</server><client>"
				+ "<clientB ip=\"127.0.0.1\" port=\"16002\"" + term
				+ "<clientLate ip=\"127.0.0.1\" port=\"16005\"" + term
				+ "</client><udp>"
				+ "<u1 ip=\"127.0.0.1\" port=\"16003\" sendport=\"16013\"" + term
				+ "<u2 ip=\"127.0.0.2\" port=\"16003\" sendport=\"16014\"" + term
				+ "<u3 ip=\"127.0.0.1\" port=\"16006\" sendport=\"16016\"" + term
				+ "</udp></configulation>");
	}

	/**
	 * connect waits for serverA (group 0, index 0) to show 切断 before connecting, and the request
	 * goes out with a 4-byte length prefix.
	 */
	private static String askServerA(int id) throws Exception {
		try (Socket s = connect(16001, 0)) {
			writeFramed(s, "<request><id>" + id + "</id></request>");
			return readFramed(s);
		}
	}

	@Test
	public void toolbarBreakStopsTheRepliesOfThatTermOnly() throws Exception {
		clientPeer.setSoTimeout((int) WAIT);
		try (Socket b = clientPeer.accept()) {
			b.setSoTimeout((int) WAIT);
			// Group 1, index 0 is clientB, the term connected to clientPeer.
			press("ﾌﾞﾚｰｸ", 1, 0);
			waitState(1, 0, "接続(ﾌﾞﾚｰｸ)");
			b.getOutputStream().write("<held><id>1</id></held>".getBytes(StandardCharsets.UTF_8));
			// The log row shows the term still receives data while in break.
			waitLog("clientB", "held");
			b.setSoTimeout(1000);
			// With no byte arriving within one second, the term sent no reply.
			assertThrows(SocketTimeoutException.class, () -> b.getInputStream().read());
			// serverA still answers, so the break affects only the selected term.
			assertTrue(askServerA(5).endsWith("<id>5</id></reply>"));

			// Pressing ﾌﾞﾚｰｸ a second time takes the term out of break.
			press("ﾌﾞﾚｰｸ", 1, 0);
			waitState(1, 0, "接続");
			b.setSoTimeout((int) WAIT);
			b.getOutputStream().write("<request><id>2</id></request>".getBytes(StandardCharsets.UTF_8));
			assertTrue(readReply(b).endsWith("<reply><id>2</id></reply>"));
		}
	}

	@Test
	public void portHeldBeforeStartGivesAWarningRowAndTheOtherTermsAnswer() throws Exception {
		waitLog("serverHeld", "リッスンエラー");
		assertTrue(askServerA(3).endsWith("<reply><id>3</id></reply>"));
	}

	private static String askUdpWithId(String from, int sendport, int port, int id) throws Exception {
		byte[] reply = askUdp(from, sendport, port, "<request><id>" + id + "</id></request>");
		return new String(reply, StandardCharsets.UTF_8);
	}

	@Test
	public void udpTermsSharingAPortAndOneOnAnotherEachAnswer() throws Exception {
		// u1 and u2 share port 16003 but have different addresses. Each request leaves from a
		// term's own address and sendport, so only the right term's reply reaches that socket.
		assertTrue(askUdpWithId("127.0.0.1", 16013, 16003, 1).endsWith("<id>1</id></reply>"));
		assertTrue(askUdpWithId("127.0.0.2", 16014, 16003, 2).endsWith("<id>2</id></reply>"));
		assertTrue(askUdpWithId("127.0.0.1", 16016, 16006, 3).endsWith("<id>3</id></reply>"));
	}

	@Test
	public void cutClosesTheConnection() throws Exception {
		try (Socket s = connect(16001, 0)) {
			// Cutting while the connection is open should make the program close it, which the
			// peer sees as end of stream (-1).
			press("切断", 0, 0);
			assertEquals(-1, s.getInputStream().read());
			waitState(0, 0, "切断");
			waitLog("serverA", "切断操作");
		}
	}

	@Test
	public void connectReachesAPeerThatStartedListeningAfterTheProgram() throws Exception {
		// Waits for clientLate's failed connect at startup before anything listens on 16005.
		waitLog("clientLate", "接続失敗");
		try (ServerSocket late = new ServerSocket(16005, 1, LOOPBACK)) {
			late.setSoTimeout((int) WAIT);
			// Group 1, index 1 is clientLate.
			press("接続", 1, 1);
			try (Socket s = late.accept()) {
				waitState(1, 1, "接続");
			}
		}
	}
}
