/*
 * Chooses a sequence file name for a request. init compiles flow/sequence.xsl into a static
 * transformer. getSequenceFile passes the request through that transformer and reads the text at
 * sequence/file from the resulting XML. init must have compiled the file before getSequenceFile is
 * called.
 */
package jp.co.evnotra.XMLSim.flow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import jp.co.evnotra.XMLSim.util.XMLDocument;
import jp.co.evnotra.XMLSim.util.XMLDocumentException;

import org.apache.xalan.processor.TransformerFactoryImpl;

/**
 * flow/sequence.xslで要求XMLを変換し、シーケンスファイル名を取得する。
 */
public class WorkSequence
{
	/**
	 * Static, so one init serves every instance, and init leaves it as it was when
	 * flow/sequence.xsl is not a regular file.
	 */
	static Transformer transformer = null;

	static TransformerFactory factory = new TransformerFactoryImpl();

	public void init() throws WorkflowException
	{
		File file = new File("flow/sequence.xsl");

			// A missing file is not reported, and init simply returns.
			if (file.isFile())
			{
				try
				{
					transformer =
						factory.newTransformer(
							new StreamSource(
								new FileInputStream(
									file)));
					transformer.setOutputProperty("encoding", "Shift_JIS"); //$NON-NLS-1$
				}
				catch (TransformerConfigurationException e)
				{
					throw new WorkflowException(
							"XSLファイルの設定エラー: " + file.getName(),
						e);
				}
				catch (FileNotFoundException e)
				{
					throw new WorkflowException(
							"XSLファイルが見つからない: " + file.getName(),
						e);
				}
			}
	}

	public String getSequenceFile(XMLDocument xml)
		throws WorkflowException
	{

		StringWriter writer = new StringWriter();
		String fileName = "";
		
		try
		{
			String strXml = xml.transform();
			transformer.transform(
				new StreamSource(new StringReader(strXml)),
				new StreamResult(writer));

		}
		catch (TransformerException e)
		{
			throw new WorkflowException("ワークフローの検索時に例外が発生", e);
		}
		catch (XMLDocumentException e)
		{
			throw new WorkflowException("シーケンス解析の時に例外が発生", e);
		}

		String strSeq = writer.getBuffer().toString();
		XMLDocument resultXML = null;
		try
		{
			// Encodes the result text with the transformer's output encoding, which is Shift_JIS
			// as set in init, before parsing it.
			resultXML = new XMLDocument(strSeq.getBytes(Charset.forName(transformer.getOutputProperty("encoding"))));
			// The returned name is what getTagText yields for the path sequence/file.
			fileName = resultXML.getTagText("sequence/file");
		}
		catch (XMLDocumentException e)
		{
			throw new WorkflowException("シーケンス解析の時に例外が発生", e);
		}
		
		return fileName;
	}

}
