/*
 * Wraps one DOM Document, either empty or parsed from bytes, a stream or a file, and answers path
 * queries against it. Each parsing constructor gets its factory from newParserFactory, which turns
 * off external entities and external DTD loading where the parser supports it. getTagText,
 * getFullElement and getTagAttr resolve a slash-separated path through getElementNode and return
 * "" when nothing matches. Serialization goes through the private transform(Node), whose output
 * encoding comes from Config.getEncoding, a value that stays null until Config.init has read it.
 */
package jp.co.evnotra.XMLSim.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * DOM/SAX(External)を用いたXML文字列処理の実装。
 *
 */
public class XMLDocument {


    private Document thisDocument;

    /**
     *
     * Document オブジェクト作成。
     *
     * この時点では生成したDocumentオブジェクトはルートノードを含まない。
     *
     * @throws XMLDocumentException  Document オブジェクトの生成に失敗した場合にスローされる。
     */
    public XMLDocument() throws XMLDocumentException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	this.thisDocument = builder.newDocument();
        } catch (ParserConfigurationException e) {
        	throw new XMLDocumentException("DOMパーサーファクトリーの構成エラー", e);
        }
    }

    /**
     *
     * バイト配列で与えられるXML文字列からDocumentオブジェクトを作成する。
     *
     * @param byteXML XML文字列を表すバイト配列。
     * @throws XMLDocumentException XMLパース処理に失敗した場合にスローされる。
     */
    public XMLDocument(byte[] byteXML) throws XMLDocumentException {

        DocumentBuilderFactory factory = newParserFactory();

        try {
        	// Giving the parser raw bytes rather than characters lets it take the encoding from
        	// the XML declaration or byte order mark.
        	InputSource source = new InputSource(new ByteArrayInputStream(byteXML));
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	this.thisDocument = builder.parse(source);

        } catch (SAXException e) {
                throw new XMLDocumentException("SAXパーサーファクトリーの構成エラー", e);
        } catch (ParserConfigurationException e) {
        	throw new XMLDocumentException("DOMパーサーファクトリーの構成エラー", e);
        } catch (IOException e) {
        	throw new XMLDocumentException("IOエラー", e);
        }

    }

    /**
     * InputStream で与えられるXML文字列からDocumentオブジェクトを作成する。
     *
     * @param streamXML XML文字列を表すインプットストリーム
     * @throws XMLDocumentException XMLパース処理に失敗した場合にスローされる。
     */
    public XMLDocument(InputStream streamXML) throws XMLDocumentException {

        DocumentBuilderFactory factory = newParserFactory();

        try {

        	DocumentBuilder builder = factory.newDocumentBuilder();
        	this.thisDocument = builder.parse(streamXML);

        } catch (SAXException e) {
        	throw new XMLDocumentException("SAXパーサーファクトリーの構成エラー", e);
        } catch (ParserConfigurationException e) {
        	throw new XMLDocumentException("DOMパーサーファクトリーの構成エラー", e);
        } catch (IOException e) {
        	throw new XMLDocumentException("IOエラー", e);
        }
    }

    /**
     * コンストラクタ
     *
     * File で与えられるXMLファイルからDocumentオブジェクトを作成する。
     *
     * @param fileXML XMLファイル
     * @throws XMLDocumentException XMLパース処理に失敗した場合にスローされる。
     */
    public XMLDocument(File fileXML) throws XMLDocumentException {

        DocumentBuilderFactory factory = newParserFactory();

        try {
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	this.thisDocument = builder.parse(fileXML);
        } catch (SAXException e) {
        	throw new XMLDocumentException("SAXパーサーファクトリーの構成エラー", e);
        } catch (ParserConfigurationException e) {
        	throw new XMLDocumentException("DOMパーサーファクトリーの構成エラー", e);
        } catch (IOException e) {
        	throw new XMLDocumentException("IOエラー", e);
        }
    }

    /**
     * 外部エンティティ・外部DTDを読み込まないパーサーファクトリーを作成する。
     *
     * @return パーサーファクトリー
     */
    private static DocumentBuilderFactory newParserFactory() {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // setFeature throws on the first unsupported feature, so the features after it in this
        // block are then not attempted and keep the factory defaults.
        try {
        	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
        	// 未対応のパーサーでは既定の設定のまま使用する
        }
        return factory;
    }

    /**
     *
     * Document オブジェクトを取得する。
     *
     * @return このクラスがラップしているDocumentのインスタンス
     */
    public Document getDocument() {

        return this.thisDocument;
    }

    /**
     *
     * 指定のタグデータを取得する。"/"指定でルートタグを取得する。
     *
     * @param strTagList スラッシュで連結したタグの絶対パスの文字列
     * @return 指定したタグパスのタグデータ
     */
    public String getTagText(String strTagList) {

        String rtText = "";

        Node nd = this.getElementNode(strTagList);
        if (nd == null) {
        	return rtText;
        }

        // Only direct text children are joined; text inside child elements and CDATA sections is
        // left out. For <a> x <b>y</b> z</a> the pieces " x " and " z " give "x  z" after
        // trimming.
        NodeList nl = nd.getChildNodes();
        for (int i = 0;i < nl.getLength();i++){
        	if (nl.item(i).getNodeType()==Node.TEXT_NODE){
                rtText += nl.item(i).getNodeValue();
        	}
        }
        rtText = rtText.trim();
        return rtText;
    }

    /**
     * 指定のタグデータを文字列で取得する。"/"指定でルートタグを取得する。(XML全体)
     * @return 指定したタグパスのタグデータ
     */
    public String getFullElement(String strTagList) {

        String rtText = "";

        Node nd = this.getElementNode(strTagList);
        if (nd == null) {
        	return rtText;
        }
	    // On a serialization failure the trace is printed and rtText stays "", so the caller gets
	    // an empty string rather than an exception.
	    try {
			rtText = this.transform(nd);
		} catch (XMLDocumentException e) {
			e.printStackTrace();
		}

        rtText = rtText.trim();

        // The serializer starts its output with an XML declaration; cutting at the first "?>"
        // removes it and leaves only the element markup.
        int l = rtText.indexOf("?>");
        if (l>=0){
        	rtText = rtText.substring(l+2);
        }

        return rtText;
    }


    /**
     * 指定ノードを取得
     * @return 指定ノード
     */
    private Element getElementNode(String strTagList) {

    	// Each token is looked up among the descendants of the element found for the token
    	// before it, starting at the root element. A first token with no match may name the root
    	// element itself; any other token with no match gives null. For "root/NODE1/NODE2" the
    	// result is the first NODE2 under the first NODE1. A path with no tokens, such as "",
    	// returns null.
    	Element ns = this.thisDocument.getDocumentElement();

    	Element nd = null;
        // Only the exact string "/" means the root. A leading slash anywhere else is dropped by
        // the tokenizer, so "/root/a" resolves the same as "root/a".
        if (strTagList.equals("/")) {
            return ns;
        }

        StringTokenizer st = new StringTokenizer(strTagList, "/");
        while (st.hasMoreTokens()) {
            String thisToken = st.nextToken();
            NodeList nl = ns.getElementsByTagName(thisToken);

            if (nl == null) {
            	nd = null;
                break;
            }

            int l = nl.getLength();
            if (l > 0) {
                // getElementsByTagName searches the whole subtree in document order. As a result,
                // a first token equal to the root's own name picks a nested element of that name
                // over the root whenever one exists.
                nd = (Element)nl.item(0);
            } else if (nd == null && thisToken.equals(ns.getTagName())) {

                nd = ns;
            } else {
                nd = null;
                break;
            }
            ns = nd;

        }

        return nd;
    }

    /**
     * 指定タグの属性データを取得する。
     *
     * @param strTagAttr スラッシュで連結したタグの絶対パスと、その属性の文字列。
     * タグと属性の区切りには@を用いる。
     *
     * 例: "root/NODE1/NODE2@num"
     *
     * @return 指定したタグ、属性のデータ
     */
    public String getTagAttr(String strTagAttr) {

        String rtText = "";
        // Returns "" when '@' is missing or comes first. For "root/NODE1/NODE2@num", the path is
        // "root/NODE1/NODE2" and the attribute is "num". A missing attribute gives "".
        int l = strTagAttr.indexOf('@');
        if (l <= 0) {
            return rtText;

        }
        String strTagList = strTagAttr.substring(0, l);
        // Everything after the first '@' is the attribute name, so "a@b@c" asks element a for the
        // attribute "b@c".
        String strAttr = strTagAttr.substring(l + 1);
        Node nd = this.getElementNode(strTagList);

        if (nd == null) {
	        return rtText;
        }
        rtText = ((Element)nd).getAttribute(strAttr);
        rtText = rtText.trim();
        return rtText;
    }

    /**
     * Documentをシリアライズした文字列として取得する。
     *
     * @return シリアライズ後の文字列
     * @throws XMLDocumentException シリアライズ処理に失敗した場合にスローされる。
     */
    public String transform() throws XMLDocumentException {
        // normalize merges adjacent text nodes and removes empty ones in the wrapped document
        // itself, so later queries see the changed DOM.
        this.thisDocument.normalize();
        return this.transform(this.thisDocument);
    }

    /**
     * A new Transformer is created on each call; with no stylesheet it copies the node unchanged,
     * and the result is trimmed. Only a configuration error prints a stack trace before being
     * wrapped.
     */
    private String transform(Node nd) throws XMLDocumentException {

        StringWriter writer = new StringWriter();
        StreamResult stream = new StreamResult(writer);

        try {
        	TransformerFactory tFactory =
        			TransformerFactory.newInstance();

        	Transformer transformer =
        			tFactory.newTransformer();

        	DOMSource source = new DOMSource(nd);

            transformer.setOutputProperty(OutputKeys.ENCODING, Config.getEncoding());
            transformer.transform(source, stream);
        	StringBuffer sb = writer.getBuffer();
        	return sb.toString().trim();

        } catch (TransformerConfigurationException e) {
        	e.printStackTrace();
        	throw new XMLDocumentException("Transformerの構成エラー", e);
        } catch (TransformerException e) {
        	throw new XMLDocumentException("Transformerの転送エラー", e);
        }
    }
}
