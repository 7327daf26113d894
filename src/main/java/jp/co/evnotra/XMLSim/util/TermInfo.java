/*
 * Plain data holder for one configured terminal, filled in by Config.loadInfo. The first three
 * type constants index Config.termList. The filter and sender name fields start as unqualified
 * class names, which Config passes to Class.forName when the XML omits the matching attribute. The
 * cls fields stay null until that loading succeeds.
 */
package jp.co.evnotra.XMLSim.util;

import jp.co.evnotra.XMLSim.filter.BodyFilter;
import jp.co.evnotra.XMLSim.filter.FooterFilter;
import jp.co.evnotra.XMLSim.filter.HeaderFilter;
import jp.co.evnotra.XMLSim.filter.Sender;

public class TermInfo {
	public static final int TermServer = 0;
	public static final int TermClient = 1;
	public static final int TermUdp = 2;
	public static final int TermListener = 3;
	public static final int TermUdpReceiver = 4;

	
	public int     type = 0;
	public int     uid = 0;
	public String strIp = "";
	public int port = 0;
	public int sendport = 0;
	public String strName = "";
	public String   strHeaderFilterClass = "HeaderFilterNone";
	public String   strBodyFilterClass = "BodyFilterNormal";
	public String   strFooterFilterClass = "FooterFilterNone";
	public String   strSenderClass = "SenderNone";
	public String   strWorkFlow = "";
	public HeaderFilter clsHeaderFilter = null;
	public BodyFilter   clsBodyFilter = null;
	public FooterFilter clsFooterFilter = null;
	public Sender      clsSender = null;
}
