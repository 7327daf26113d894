/*
 * Checks XMLDocument path lookups and XmlFileReader on small inline inputs.
 */
package jp.co.evnotra.XMLSim.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class XmlHelpersTest {

	@Test
	public void tagPathLooksEachNameUpUnderTheElementBeforeIt() throws Exception {
		XMLDocument doc = new XMLDocument(("<order><customer><id>C1</id></customer>"
				+ "<shipTo code=\"T\"><id>S9</id></shipTo></order>").getBytes(StandardCharsets.UTF_8));
		// The result is S9, not the customer's C1, because each name is looked up under the
		// element matched before it.
		assertEquals("S9", doc.getTagText("order/shipTo/id"));
		// A missing element in the path gives an empty string, and so does a missing attribute or
		// a missing element before the @.
		assertEquals("", doc.getTagText("order/billTo/id"));
		assertEquals("", doc.getTagAttr("order/shipTo/name@code"));
		assertEquals("", doc.getTagAttr("order/shipTo@name"));
	}

	@Test
	public void readTextFileKeepsTheLineBreaks() throws Exception {
		// The newlines sit both inside a tag and in text content, and both must survive reading.
		String text = "<a\nb=\"1\">x\ny</a>";
		File f = File.createTempFile("text", ".xml");
		f.deleteOnExit();
		Files.writeString(f.toPath(), text);
		assertEquals(text, new XmlFileReader().readTextFile(f.getPath()));
	}
}
