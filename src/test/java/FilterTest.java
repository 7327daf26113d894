/*
 * Checks that the header filter and the body filter each throw SocketException when the input
 * stream ends before they have all the bytes they need.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import jp.co.evnotra.XMLSim.socket.SocketException;

import org.junit.Test;

/** The framing filters on a stream that ends too early. */
public class FilterTest {

	@Test
	public void streamEndingInsideTheFourByteHeaderThrows() {
		HeaderFilterInt header = new HeaderFilterInt();
		assertThrows(SocketException.class,
				() -> header.readHeader(new ByteArrayInputStream(new byte[] {0, 0})));
	}

	@Test
	public void streamEndingInsideTheBodyThrows() throws Exception {
		// The first four bytes are the header (0,0,0,10, a body size of 10 when read big-endian),
		// but only three body bytes follow, so readBody runs out of input.
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {0, 0, 0, 10, 'a', 'b', 'c'});
		HeaderFilterInt header = new HeaderFilterInt();
		header.readHeader(in);
		assertThrows(SocketException.class,
				() -> new BodyFilterNormal().readBody(in, header.getBodySize()));
	}
}
