/*
 * Velocity log sink: setup does nothing, and each message goes to standard output prefixed with
 * its numeric level.
 */
package jp.co.evnotra.XMLSim.util;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

/**
 * Velocityのログをコンソールへ出力する。
 */
public class VelocityLog implements LogSystem {

	public void init(RuntimeServices rs) throws Exception {
	}

	public void logVelocityMessage(int level, String message) {
		System.out.println("Velocity(" + level + "): " + message);
	}
}
