/*
 * Runs XSLT stylesheets that turn a request XML document into the next document of a work flow.
 * init compiles each file in the flow directory whose name contains .xsl into a static map keyed
 * by file name. getNextWork applies the stylesheet named by flowName, passing the caller's map as
 * stylesheet parameters. getNextWorkX does the same but compiles the stylesheet from the given
 * path on every call, without the map. In both methods the result text is encoded as Shift_JIS
 * bytes to build the returned document.
 */
package jp.co.evnotra.XMLSim.flow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import jp.co.evnotra.XMLSim.util.XMLDocument;
import jp.co.evnotra.XMLSim.util.XMLDocumentException;

import org.apache.xalan.processor.TransformerFactoryImpl;

public class WorkFlowFactory
{

	/**
	 * Shared by all instances; it is null until init runs and is replaced as a whole on each init.
	 */
	static HashMap map = null;

	static TransformerFactory factory = new TransformerFactoryImpl();

	public void init() throws WorkflowException
	{
		File dir = new File("flow");
		File[] files = dir.listFiles();
		// listFiles returns null when the directory is missing or cannot be read, so that case is
		// reported instead of looping.
		if (files == null)
		{
			throw new WorkflowException("フォルダが見つからない: " + dir.getName(), null);
		}

		map = new HashMap();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isFile())
			{
				// Matches .xsl anywhere in the name, so names such as a.xslt or a.xsl.bak are
				// compiled as well.
				if (files[i].getName().indexOf(".xsl") != -1)
				{
					Transformer transformer = null;
					try
					{
						transformer =
							factory.newTransformer(
								new StreamSource(
									new FileInputStream(
										dir + "/" + files[i].getName())));
						// getNextWork later reads this encoding back to turn the result text into
						// bytes.
						transformer.setOutputProperty("encoding", "Shift_JIS"); //$NON-NLS-1$
					}
					catch (TransformerConfigurationException e)
					{
						throw new WorkflowException(
							"XSLファイルの設定エラー: " + dir.getName() + "/" + files[i].getName(),
							e);
					}
					catch (FileNotFoundException e)
					{
						throw new WorkflowException(
							"XSLファイルが見つからない: " + dir.getName() + "/" + files[i].getName(),
							e);
					}
					map.put(files[i].getName(), transformer);
				}
			}
		}
	}

	public static XMLDocument getNextWork(
		String flowName,
		XMLDocument request,
		HashMap parameters)
		throws WorkflowException
	{

		Transformer transformer = (Transformer) map.get(flowName);

		// An unknown flow name is not an error, and the caller receives null.
		if (transformer == null)
		{
			return null;
		}

		StringWriter writer = new StringWriter();

		// The compiled transformer is reused across calls, so without clearing, parameters from an
		// earlier request would carry over.
		transformer.clearParameters();
		if (parameters != null)
		{
			Iterator paramKeys = parameters.keySet().iterator();
			while (paramKeys.hasNext())
			{
				String key = (String) paramKeys.next();
				transformer.setParameter(key, parameters.get(key));
			}
		}
		XMLDocument resultXML = null;

		try
		{
			// The request is turned back into text by its own transform method and then fed in as
			// the XSLT source.
			transformer.transform(
				new StreamSource(new StringReader(request.transform())),
				new StreamResult(writer));

		}
		catch (TransformerException e)
		{
			throw new WorkflowException("ワークフローの検索時に例外が発生", e);
		}
		catch (XMLDocumentException e)
		{
			throw new WorkflowException("ワークフローの検索時に例外が発生", e);
		}

		try
		{
			// The text is encoded with the transformer's output encoding, which is Shift_JIS as
			// set in init.
			resultXML = new XMLDocument(writer.getBuffer().toString().getBytes(
					Charset.forName(transformer.getOutputProperty("encoding"))));
		}
		catch (XMLDocumentException e)
		{
			throw new WorkflowException("ワークフローの作成時に例外が発生", e);
		}

		return resultXML;
	}

	public static XMLDocument getNextWorkX(
			String flowName,
			XMLDocument request,
			HashMap parameters)
			throws WorkflowException
		{

			Transformer transformer = null;
			try
			{
				// Compiled fresh on every call from flowName as a file path, so changes to that
				// file take effect without running init.
				transformer =
					factory.newTransformer(
						new StreamSource(
							new FileInputStream(
								flowName)));
				transformer.setOutputProperty("encoding", "Shift_JIS"); //$NON-NLS-1$
			}
			catch (TransformerConfigurationException e)
			{
				throw new WorkflowException(
					"XSLファイルの設定エラー: " + flowName,
					e);
			}
			catch (FileNotFoundException e)
			{
				throw new WorkflowException(
					"XSLファイルが見つからない: " + flowName,
					e);
			}
			


			StringWriter writer = new StringWriter();

			transformer.clearParameters();
			if (parameters != null)
			{
				Iterator paramKeys = parameters.keySet().iterator();
				while (paramKeys.hasNext())
				{
					String key = (String) paramKeys.next();
					transformer.setParameter(key, parameters.get(key));
				}
			}
			XMLDocument resultXML = null;

			try
			{
				transformer.transform(
					new StreamSource(new StringReader(request.transform())),
					new StreamResult(writer));

			}
			catch (TransformerException e)
			{
				throw new WorkflowException("ワークフローの検索時に例外が発生", e);
			}
			catch (XMLDocumentException e)
			{
				throw new WorkflowException("ワークフローの検索時に例外が発生", e);
			}

			try
			{
				resultXML = new XMLDocument(writer.getBuffer().toString().getBytes(
						Charset.forName(transformer.getOutputProperty("encoding"))));
			}
			catch (XMLDocumentException e)
			{
				throw new WorkflowException("ワークフローの作成時に例外が発生", e);
			}

			return resultXML;
		}
	
}
