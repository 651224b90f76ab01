/*
 * Base class for named template renderers that turn a raw model value into a typed value and then
 * into text, under options written in the renderer pattern. render first splits the pattern into a
 * parameter map. It then calls the subclass's parse and, when that yields a non-null value, its
 * format. A RenderException thrown by either step becomes an inline error marker in test mode and
 * null otherwise. Subclasses therefore signal bad input by throwing rather than by returning error
 * text themselves.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.jmte.DefaultModelAdaptor;
import com.valdevel.jmte.NamedRenderer;
import com.valdevel.ultradoxtemplating.server.TemplateApi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.i18n.MessageManager;

public abstract class AbstractParameterRenderer<T> implements NamedRenderer
{
    private static final Logger logger = Logger.getLogger(AbstractParameterRenderer.class.getName());

    @Override
    public String render(Object o, String pattern, Locale locale, Map<String, Object> model) {
        // Test mode is read from the model up front because it decides what a failure returns.
        boolean testMode = TemplateApi.convertHelper.isTestMode(model);
        // Built outside the try, so the parameter map exists even when parse later throws.
        Map<String, Object> parameters = parsePattern(pattern, model);
        try {
            T value = parse(o);
            String formattedValue = null;
            // A null parse result skips format entirely, and render returns null.
            if (value != null) {
                formattedValue = format(value, locale, parameters, model);
            }
            return formattedValue;
        } catch(RenderException e) {

            if (testMode) {
                // The marker has the form [!!key|description|context!!]. The description is looked
                // up under "description" in the "errors" messages for the render locale, with the
                // exception's arguments.
                return "[!!" + e.getMessageKey() + "|"
                        + MessageManager.getText("errors", e.getMessageKey(), "description", e.getArguments(), locale) + "|"
                                + e.getContext() + "!!]";
            } else {
                return null;
            }
        }
    }

    protected abstract T parse(Object o) throws RenderException;
    
    protected abstract String format(T value, Locale locale, Map<String, Object> parameters, Map<String, Object> model) throws RenderException;
    
    protected Map<String, Object> parsePattern(String pattern, Map<String, Object> model) {
        logger.log(Level.INFO, "Extracting parameters from pattern=" + pattern);

        Map<String, Object> parameters = new HashMap<String, Object>();
        if (pattern != null) {
            // Splits only on semicolons not preceded by a backslash. For example,
            // text=a\;b;target=_blank gives the tokens text=a\;b and target=_blank, and after
            // unescaping text maps to a;b. An empty pattern gives one empty token, so key "" is
            // stored with a null value.
            String[] parameterTokens = pattern.split("(?<!\\\\)" + Pattern.quote(";"));
            for (String parameterToken : parameterTokens) {
                String[] argumentTokens = parameterToken.split("(?<!\\\\)" + Pattern.quote("="));
                String key = null;
                Object value = null;
                
                // A token without an equals sign keeps a null value, but its key is still put, so
                // containsKey reports it as present. With a second unescaped equals sign, only the
                // part between the first and second one is kept.
                if (argumentTokens.length > 0) {
                    key = argumentTokens[0];
                }
                if (argumentTokens.length > 1) {
                    value = argumentTokens[1];
                }
                // A value starting with $ names a path that is resolved against the model, and the
                // result may be of any type.
                if (value != null && String.valueOf(value).startsWith("$")) {
                    String expression = String.valueOf(value).substring(1);
                    logger.log(Level.FINE, "Resolving pattern value with path=" + expression); 
                    DefaultModelAdaptor modelAdaptor = new DefaultModelAdaptor();
                    value = modelAdaptor.getValue(model, expression);
                }
                // Unescaping applies only to string values, so resolved non-string values pass
                // through unchanged. Keys are never unescaped.
                if (value instanceof String) {
                    value = ((String)value).replace("\\;", ";");
                    value = ((String)value).replace("\\=", "=");
                }
                
                parameters.put(key, value);
                logger.log(Level.FINE, "Extracted parameter with key=" + key + ", value=" + value);
            }
        }
        
        return parameters;
    }
}
