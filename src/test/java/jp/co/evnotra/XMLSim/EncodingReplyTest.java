/*
 * Writes two chained stylesheets and a Shift_JIS template into the working directory. It then
 * starts the program on a Shift_JIS config with one UDP term and checks the reply bytes and the
 * term's log rows.
 */
package jp.co.evnotra.XMLSim;

import static jp.co.evnotra.XMLSim.SimTestSupport.*;
import static org.junit.Assert.*;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Shift_JIS Config.xml whose workflow chains through nextFile to Japanese names and a Shift_JIS
 * template.
 */
public class EncodingReplyTest {
	static final Charset SJIS = Charset.forName("Shift_JIS");

	private static void xsl(String name, String properties) throws Exception {
		Files.createDirectories(Paths.get("flow"));
		Files.writeString(Paths.get("flow", name), "<xsl:stylesheet version=\"1.0\" "
				+ "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\">"
				+ "<properties>" + properties + "</properties></xsl:template></xsl:stylesheet>");
	}

	@BeforeClass
	public static void startProgram() throws Exception {
		// first.xsl only names second.xsl as nextFile, so the reply exists only if the workflow
		// follows that link.
		xsl("first.xsl", "<nextFile>flow/second.xsl</nextFile>");
		xsl("second.xsl", "<receiveName>注文受付</receiveName>"
				+ "<nextTemplate>templates/sjis.vm</nextTemplate><sendName>応答</sendName>");
		Files.createDirectories(Paths.get("templates"));
		// The template bytes are encoded as Shift_JIS to match its XML declaration, since
		// Files.writeString would write UTF-8.
		Files.write(Paths.get("templates", "sjis.vm"), ("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>"
				+ "<応答><id>$request.getTagText(\"id\")</id></応答>").getBytes(SJIS));
		startWith("<configulation encoding=\"Shift_JIS\"><server/><client/><udp>"
				+ "<udpJ ip=\"127.0.0.1\" port=\"16103\" sendport=\"16104\" workflow=\"flow/first.xsl\"/>"
				+ "</udp></configulation>");
	}

	@Test
	public void replyFollowsTheConfiguredEncodingAndTheJapaneseNamesStayIntact() throws Exception {
		// The test socket binds the term's sendport 16104 and sends to its port 16103, so the
		// term's reply comes back to this socket; the bytes are decoded as Shift_JIS.
		String text = new String(askUdp("127.0.0.1", 16104, 16103, "<request><id>5</id></request>"), SJIS);
		assertTrue(text, text.endsWith("<応答><id>5</id></応答>"));
		// The receiveName and sendName values from second.xsl must each show up in the 概要 column
		// of the term's log rows.
		waitLog("udpJ", "注文受付");
		waitLog("udpJ", "応答");
	}
}
