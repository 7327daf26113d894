/*
 * Starts the Velocity engine and keeps parsed templates by name. init must run first, because it
 * creates the cache and configures and starts Velocity. getTemplateX parses a template in the
 * configured encoding and stores it. getTemplate and getTemplateList only see templates already
 * stored by getTemplateX.
 */
package jp.co.evnotra.XMLSim.flow;

import java.util.HashMap;

import jp.co.evnotra.XMLSim.util.Config;
import jp.co.evnotra.XMLSim.util.VelocityLog;

import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.log.LogSystem;

public class TemplateFactory
{
	HashMap map = null;
	
	private LogSystem velocityLog = null;
	
	public TemplateFactory()
	{
		velocityLog = new VelocityLog();
	}

	public void init() throws ResponseCreateException
	{
		map = new HashMap();

		// Properties must be set before Velocity.init reads them, and the static Velocity engine
		// is shared across the JVM.
		Velocity.setProperty("runtime.log.logsystem", velocityLog);
		// "." loads names relative to the working directory, "/" the absolute paths of ﾌｧｲﾙ送信.
		Velocity.setProperty("file.resource.loader.path", ".,/");

		try
		{
			Velocity.init();
		}
		catch (Exception e)
		{
			throw new ResponseCreateException("Velocity初期化エラー", e);
		}
	}

	public WorkTemplate getTemplate(String name)
	{
		// Returns null for a name that has not been loaded through getTemplateX.
		return (WorkTemplate) map.get(name);
	}

	public WorkTemplate getTemplateX(String name) throws ResponseCreateException

	{
		Template template = null;
		WorkTemplate workTemplate = null;

		try
		{
			template = Velocity.getTemplate(name, Config.getEncoding());
		}
		catch (ResourceNotFoundException e)
		{
			throw new ResponseCreateException(e);
		}
		catch (ParseErrorException e)
		{
			throw new ResponseCreateException(e);
		}
		catch (Exception e)
		{
			throw new ResponseCreateException(e);
		}

		workTemplate = new WorkTemplate(template, name);
		// Loading the same name again replaces the cached entry.
		map.put(name, workTemplate);

		return workTemplate;
	}

	public String[] getTemplateList()
	{
		return (String[]) map.keySet().toArray(new String[] {});
	}
}
