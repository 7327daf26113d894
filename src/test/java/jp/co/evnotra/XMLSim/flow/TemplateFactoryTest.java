/*
 * Loads the shipped Config.xml and sets up one shared TemplateFactory. Templates are then rendered
 * by name with the config document bound as $config, and the test reads back the encoding
 * attribute each one emits.
 */
package jp.co.evnotra.XMLSim.flow;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import jp.co.evnotra.XMLSim.util.Config;

import org.junit.BeforeClass;
import org.junit.Test;

/** Templates as ﾌｧｲﾙ送信 and the workflows name them, with the shipped Config.xml. */
public class TemplateFactoryTest {
	static TemplateFactory factory = new TemplateFactory();

	@BeforeClass
	public static void init() throws Exception {
		Config.init("./Config.xml");
		factory.init();
	}

	private static String render(String name) throws Exception {
		HashMap map = new HashMap();
		map.put("config", Config.getDocument());
		// parser(map) evaluates the template with the map's entries, and the rendered XML is
		// queried for the enc attribute of sent.
		return factory.getTemplateX(name).parser(map).getTagAttr("sent@enc");
	}

	@Test
	public void templateByAbsolutePathAndOneRelativeToTheWorkingDirectoryBothRender() throws Exception {
		String text = "<sent enc=\"$config.getTagAttr('configulation@encoding')\"/>";
		File absolute = File.createTempFile("chosen", ".vm");
		absolute.deleteOnExit();
		Files.writeString(absolute.toPath(), text);
		// The relative path is resolved against the working directory, so target/ must already
		// exist there.
		File relative = new File("target/relative.vm");
		Files.writeString(relative.toPath(), text);
		// Both expect UTF-8 because that is the encoding attribute of configulation in the shipped
		// Config.xml.
		assertEquals("UTF-8", render(absolute.getAbsolutePath()));
		assertEquals("UTF-8", render("target/relative.vm"));
	}

	@Test
	public void loadedTemplateIsListed() throws Exception {
		// Loading a template makes it appear in getTemplateList under the same name it was asked
		// for.
		factory.getTemplateX("templates/reply.vm");
		assertTrue(Arrays.asList(factory.getTemplateList()).contains("templates/reply.vm"));
	}
}
