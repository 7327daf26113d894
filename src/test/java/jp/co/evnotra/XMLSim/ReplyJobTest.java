/*
 * Starts the program through start(), which reads whatever Config.xml is in the working directory.
 * Each test then exchanges requests with one kind of term and checks that the reply echoes the
 * request's id, plus the log rows and open sockets.
 */
package jp.co.evnotra.XMLSim;

import static jp.co.evnotra.XMLSim.SimTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reply job through the program as main starts it, with the shipped Config.xml: serverA on
 * 15001 (4-byte framing), clientB to 15002, udpC on 15003 answering to 15004.
 */
public class ReplyJobTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static ServerSocket clientPeer;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Bound before start so clientB finds its peer when the program starts.
		clientPeer = new ServerSocket(15002, 1, LOOPBACK);
		start();
	}

	@Test
	public void serverTermRepliesWithTheTemplateComputedFromTheRequest() throws Exception {
		try (Socket s = connect(15001, 0)) {
			writeFramed(s, "<request><id>42</id></request>");
			assertTrue(readFramed(s).endsWith("<reply><id>42</id></reply>"));
		}
		waitLog("serverA", "reply");
	}

	@Test
	public void udpTermAnswersOnItsSendport() throws Exception {
		byte[] reply = askUdp("127.0.0.1", 15004, 15003, "<request><id>7</id></request>");
		assertTrue(new String(reply, StandardCharsets.UTF_8).endsWith("<reply><id>7</id></reply>"));
	}

	@Test
	public void udpRepliesLeaveNoSocketOpen() throws Exception {
		// A warm-up request first, so sockets opened on first use are already counted in before.
		askUdp("127.0.0.1", 15004, 15003, "<request><id>0</id></request>");
		// On Linux, /proc/self/fd lists this JVM's open file descriptors.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 1; i <= 10; i++) {
			askUdp("127.0.0.1", 15004, 15003, "<request><id>" + i + "</id></request>");
		}
		// Ten replies may add fewer than 5 descriptors, so leaving one socket open per reply fails
		// the test.
		assertTrue(new File("/proc/self/fd").list().length - before < 5);
	}

	@Test
	public void clientTermAnswersThePeerItConnectedTo() throws Exception {
		clientPeer.setSoTimeout((int) WAIT);
		try (Socket s = clientPeer.accept()) {
			s.setSoTimeout((int) WAIT);
			s.getOutputStream().write("<request><id>9</id></request>".getBytes(StandardCharsets.UTF_8));
			assertTrue(readReply(s).endsWith("<reply><id>9</id></reply>"));
		}
	}

	@Test
	public void requestThatIsNotXmlGivesAWarningRowAndNoReply() throws Exception {
		try (Socket s = connect(15001, 0)) {
			writeFramed(s, "not xml");
			waitLog("serverA", "不正データ");
			s.setSoTimeout(1000);
			// read times out after one second because no reply was written.
			assertThrows(SocketTimeoutException.class, () -> s.getInputStream().read());
		}
	}
}
