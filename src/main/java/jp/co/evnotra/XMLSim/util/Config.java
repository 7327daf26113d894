/*
 * Loads the simulator configuration from an XML file into static state: the encoding attribute of
 * the first configulation element, and one TermInfo for each element inside its server, client and
 * udp sections. init parses the file into thisDoc, walks each section and passes every element to
 * loadInfo, which reads the address attributes and instantiates the filter and sender classes
 * named there. Each entry goes into termList at the index given by the TermInfo type constants.
 * getEncoding and getDocument return null until init has run, and XMLDocument reads the encoding
 * when it serializes.
 */
package jp.co.evnotra.XMLSim.util;

import java.io.File;
import java.util.ArrayList;

import jp.co.evnotra.XMLSim.filter.BodyFilter;
import jp.co.evnotra.XMLSim.filter.FooterFilter;
import jp.co.evnotra.XMLSim.filter.HeaderFilter;
import jp.co.evnotra.XMLSim.filter.Sender;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Config {
	private static String encoding = null;
	public static XMLDocument thisDoc = null;
	/**
	 * Indexed by TermInfo.TermServer, TermClient and TermUdp; each list holds TermInfo entries in
	 * document order.
	 */
	public static ArrayList[] termList = {new ArrayList(0), new ArrayList(0), new ArrayList(0)}; //0:server,1:client,2:udp


	public static void init (String configXml)  throws ConfigException	{
		File fileXML = new File(configXml);
		Node nd = null;
		
		// Any failure in here is wrapped in one ConfigException: a missing configulation, server,
		// client or udp element or a missing attribute (which shows up as a null dereference), or
		// a port that is not an integer.
		try {
			TermInfo		info = null;
			Element			nl = null;
			thisDoc = new XMLDocument(fileXML);
			Document		doc = thisDoc.getDocument();
			NodeList		nodeList = null;
			
			nd = doc.getElementsByTagName("configulation").item(0);
			encoding = nd.getAttributes().getNamedItem("encoding").getNodeValue();

			nl =(Element)((Element)nd).getElementsByTagName("server").item(0);
			// "*" matches every descendant element, not only direct children, so a nested element
			// also becomes an entry; uid is its position in this list, so the second element under
			// server gets uid 1.
			nodeList = nl.getElementsByTagName("*");
			Node    np = null;
			
			for(int i = 0; i<nodeList.getLength();i++){
				info = new TermInfo();
				info.type = TermInfo.TermServer;
				info.uid = i;
				np = nodeList.item(i);
				info.strName = np.getNodeName();
				loadInfo(np,info);
				termList[TermInfo.TermServer].add(info);
			}

			nl = (Element)((Element)nd).getElementsByTagName("client").item(0);
			nodeList = nl.getElementsByTagName("*");
			for(int i = 0; i<nodeList.getLength();i++){
				info = new TermInfo();
				info.type = TermInfo.TermClient;
				info.uid = i;
				np = nodeList.item(i);
				info.strName = np.getNodeName();
				loadInfo(np,info);
				termList[TermInfo.TermClient].add(info);
			}

			nl = (Element)((Element)nd).getElementsByTagName("udp").item(0);
			nodeList = nl.getElementsByTagName("*");
			for(int i = 0; i<nodeList.getLength();i++){
				info = new TermInfo();
				info.type = TermInfo.TermUdp;
				info.uid = i;
				np = nodeList.item(i);
				info.strName = np.getNodeName();
				// Only udp entries read sendport, and it must parse as an integer or the whole
				// init fails.
				info.sendport = new Integer(np.getAttributes().getNamedItem("sendport").getNodeValue());
				loadInfo(np,info);
				termList[TermInfo.TermUdp].add(info);
			}

		} catch (Exception ex){
			ex.printStackTrace();
			throw new ConfigException("設定ﾌｧｲﾙ異常", ex);
		}

	}

	/**
	 * port and ip are required; workflow, header, body, footer and sender are optional and keep
	 * the TermInfo defaults when absent. The four classes are then loaded by name in that order
	 * and created through their no-argument constructor; the first one that is missing, cannot be
	 * instantiated or is not of the expected type stops loading with a ConfigException, leaving
	 * the instances created before it set on info.
	 */
	private static void loadInfo(Node np,TermInfo    info)throws ConfigException{
		Class loadClass = null;
		info.port = new Integer(np.getAttributes().getNamedItem("port").getNodeValue());
		info.strIp = np.getAttributes().getNamedItem("ip").getNodeValue();

		Node n = null;
		n = np.getAttributes().getNamedItem("workflow");
		if (n!=null) info.strWorkFlow = n.getNodeValue();
		n = np.getAttributes().getNamedItem("header");
		if (n!=null) info.strHeaderFilterClass = n.getNodeValue();
		n = np.getAttributes().getNamedItem("body");
		if (n!=null) info.strBodyFilterClass = n.getNodeValue();
		n = np.getAttributes().getNamedItem("footer");
		if (n!=null) info.strFooterFilterClass = n.getNodeValue();
		n = np.getAttributes().getNamedItem("sender");
		if (n!=null) info.strSenderClass = n.getNodeValue();

		try {
			loadClass = Class.forName(info.strHeaderFilterClass);
			info.clsHeaderFilter = (HeaderFilter)loadClass.newInstance();
		} catch(Exception ex){
			ex.printStackTrace();
			throw new ConfigException("Header checker error!", ex);
		}

		try {
			loadClass = Class.forName(info.strBodyFilterClass);
			info.clsBodyFilter = (BodyFilter)loadClass.newInstance();
		} catch(Exception ex){
			throw new ConfigException("Header checker error!", ex);
		}

		try {
			loadClass = Class.forName(info.strFooterFilterClass);
			info.clsFooterFilter = (FooterFilter)loadClass.newInstance();
		} catch(Exception ex){
			throw new ConfigException("Header checker error!", ex);
		}

		try {
			loadClass = Class.forName(info.strSenderClass);
			info.clsSender = (Sender)loadClass.newInstance();
		} catch(Exception ex){
			throw new ConfigException("Header checker error!", ex);
		}
	}
	
	public static String getEncoding(){
		return encoding;
	}
	
	public static XMLDocument getDocument(){
		return thisDoc;
	}
	
}
