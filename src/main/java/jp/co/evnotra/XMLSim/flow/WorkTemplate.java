/*
 * Renders a Velocity template against a map of named values and parses the merged text as an
 * XMLDocument. The map entries become context variables, the output is buffered in memory, and the
 * text is encoded with the configured encoding before parsing. Any failure during the merge or the
 * parse is rethrown as ResponseCreateException, with the template name in the message.
 */
package jp.co.evnotra.XMLSim.flow;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jp.co.evnotra.XMLSim.util.Config;
import jp.co.evnotra.XMLSim.util.XMLDocument;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class WorkTemplate {
    Template	template				= null;
    String		templateName			= "";

	public WorkTemplate(Template template, String templateName) {
		super();
		this.template = template;
		this.templateName = templateName;
	}

	/**
	 * Each key is cast to String in a loop that runs outside the try, so a non-String key throws
	 * ClassCastException unwrapped. An empty map merges the template with no variables set.
	 */
	public XMLDocument parser(HashMap objMap) throws ResponseCreateException {
		VelocityContext ctx = new VelocityContext();
		XMLDocument response = null;
		
        Set key=objMap.keySet();
        
        Iterator iter = key.iterator();
        while(iter.hasNext()){
        	String element = (String)iter.next();
        	ctx.put(element, objMap.get(element));
        }

		StringWriter out = new StringWriter();
        BufferedWriter writer = new BufferedWriter(out);
	    
		try{
		    template.merge(ctx, writer);  //Mergeの実行
		    // Without this flush, text still held in the BufferedWriter would be missing from
		    // out.toString().
		    writer.flush();				  //書き出し
		    
		    String strXml = out.toString();
		    // An unknown encoding name makes getBytes throw UnsupportedEncodingException, which is
		    // an IOException and is reported by that branch.
		    response = new XMLDocument(strXml.getBytes(Config.getEncoding()));
		    out.close();
		}catch(ResourceNotFoundException e){
			throw new ResponseCreateException("電文テンプレートが見つからない: テンプレート名=" + templateName, e);
		}catch(ParseErrorException e){
			throw new ResponseCreateException("応答電文のパースエラー: テンプレート名=" + templateName, e);			
		}catch(MethodInvocationException e){
			throw new ResponseCreateException("応答電文へのパラメータ埋込エラー: テンプレート名= " + templateName, e);						
		}catch(IOException e){
			throw new ResponseCreateException("応答電文の書き出しエラー: テンプレート名= " + templateName, e);								
		}catch(Exception e){
			throw new ResponseCreateException("応答電文の作成エラー: テンプレート名= " + templateName, e);								
		}finally{
			// Closing a StringWriter has no effect, so repeating the close done in the try does no
			// harm.
			try{
		        out.close();
			}catch(IOException e){
				throw new ResponseCreateException("応答電文の書き出しエラー: テンプレート名= " + templateName, e);								
			}
		}

		// Reached only on success, so response is never null here.
		return response;
	}
}
