/*
 * Checks that Config.init throws ConfigException for a config whose server term has an ip but no
 * port.
 */
package jp.co.evnotra.XMLSim.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void termWithoutItsPortMakesInitThrow() throws Exception {
		File f = File.createTempFile("Config", ".xml");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "<configulation encoding=\"UTF-8\"><server>"
				+ "<s1 ip=\"127.0.0.1\"/></server><client/><udp/></configulation>");
		assertThrows(ConfigException.class, () -> Config.init(f.getPath()));
	}
}
