/*
 * Builds mailto links on top of the hyperlink renderer, adding optional subject and body options
 * as a URL query. format appends that query to the address and hands the result to
 * HyperlinkRenderer.format. The encodeTarget calls made there reach the mailto override here.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.ultradoxtemplating.server.TemplateApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class EmailRenderer extends HyperlinkRenderer
{
    public static final String NAME = "email";
    private static final String SUBJECT = "subject";
    private static final String BODY = "body";

	public EmailRenderer(TemplateApi.RendererOutputFormat format) {
        super(format);
	}

    @Override
    public String getName()
    {
        return NAME;
    }
    
    @Override
    protected String format(String value, Locale locale, Map<String, Object> parameters, Map<String, Object> model)
    {
        String email = value;
        String text = email;
        if (parameters.containsKey(TEXT))
            text = (String) parameters.get(TEXT);

        // The link text is stored before the query is appended, so by default it shows the bare
        // address rather than the address plus query.
        parameters.put(TEXT, text);
        String params = "";
        params = append(params, parameters, SUBJECT, SUBJECT);
        params = append(params, parameters, BODY, BODY);
        return super.format(email + params, locale, parameters, model);
    }
    
    @Override
    protected String encodeTarget(String target) {
    	return "mailto:" + target;
    }

    private String append(String params, Map<String, Object> parameters, String name, String key) {
        if (parameters.containsKey(key)) {
            if (params.isEmpty())
                params += "?";
            else {
            	// Only HTML gets a bare &. Other formats get &amp; because the encodeTarget
            	// override here does no XML escaping of its own.
            	if (format == TemplateApi.RendererOutputFormat.HTML) {
            		params += "&";
            	} else {
            		params += "&amp;";
            	}
            }
            // URLEncoder turns spaces into +, so they are rewritten as %20. For example, subject
            // Hi there becomes ?subject=Hi%20there.
            params += name + "=" + encodeParameter((String) parameters.get(key)).replace("+", "%20");
        }
        return params;
    }
    
    private String encodeParameter(String parameter) {
        try
        {
            return URLEncoder.encode(parameter, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return parameter;
        }
    }
}
