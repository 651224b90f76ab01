/*
 * Renders a share button for a social platform as an HTML link, or as a bracketed marker string
 * when it cannot. The value is the page to share, and parse replaces a null or empty one with a
 * fixed default link. format looks up the platform parameter in a static table of Platform
 * entries. For HTML output it joins the entry's share URL with the escaped target, title and
 * hashtags, and wraps the result in an anchor around the platform's icon. The output format is
 * fixed per instance at construction and chooses between that link and the markers used for other
 * formats.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.renderer.NullRenderer;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;
import com.valdevel.jmte.renderer.RawRenderer;
import com.valdevel.ultradoxtemplating.server.TemplateApi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;

public class SocialRenderer extends AbstractParameterRenderer<String>  implements NullRenderer, RawRenderer {

    public static final String NAME = "social";
    private static final Logger logger = Logger.getLogger(SocialRenderer.class.getName());
    /**
     * Set once in the constructor; format compares it by identity against each enum constant.
     */
    protected final TemplateApi.RendererOutputFormat format;
    private static final String TARGET = "target";
    private static final String TARGET_URL = "url";
    private static final String PLATFORM = "platform";
    private static final String TITLE = "title";
    private static final String HASHTAG = "hashtag";
    private static final String WIDTH = "width";
    private static final String PADDING = "padding";
    
    
    
    /**
     * Settings for one platform: the share endpoint prefix, a target URL, the icon image URL, the
     * alt text, and the query fragments that introduce a title and hashtags. A null fragment means
     * the platform gets no title or hashtags.
     */
    static class Platform
    {
        private String url;
        private String targetUrl;
        private String imageUrl;
        private String alt;
        private String titleIdentifier;
        private String hashtagIdentifier;
        
        public Platform(String url, String targetUrl, String imageUrl, String alt, String titleIdentifier, String hashtagIdentifier)
        {
            this.url = url;
            this.targetUrl = targetUrl;
            this.imageUrl = imageUrl;
            this.alt = alt;
            this.titleIdentifier = titleIdentifier;
            this.hashtagIdentifier = hashtagIdentifier;
        }

        public String getUrl()
        {
            return url;
        }

        public String getImageUrl()
        {
            return imageUrl;
        }

        public String getAlt()
        {
            return alt;
        }

        public String getTitleIdentifier()
        {
            return titleIdentifier;
        }

        public String getHashtagIdentifier()
        {
            return hashtagIdentifier;
        }

        public String getTargetUrl()
        {
            return targetUrl;
        }
    }
    
    /**
     * Keys are lowercase to match the lowercased platform parameter in format, and only one entry
     * defines title and hashtag fragments. The share prefixes already write their query separators
     * as &amp;, because the built URL goes into the href with no further escaping.
     */
    private static Map<String, Platform> supportedPlatforms;
    static
    {
        supportedPlatforms = new HashMap<String, Platform>();
        supportedPlatforms.put("facebook", new Platform("http://www.facebook.com/sharer.php?u=", "http://social.example", "https://static.example/ed/facebook.png", "Share on Facebook", null, null));
        supportedPlatforms.put("google+", new Platform("https://plus.google.com/share?url=", "http://social.example", "https://static.example/ed/google.png", "Share on Google+", null, null));
        supportedPlatforms.put("linkedin", new Platform("http://www.linkedin.com/shareArticle?mini=true&amp;url=", "http://social.example", "https://static.example/ed/linkedin.png", "Share on LinkedIn", null, null));
        supportedPlatforms.put("twitter", new Platform("https://twitter.com/share?url=", "http://shorten.example", "https://static.example/ed/twitter.png", "Share on Twitter", "&amp;text=", "&amp;hashtags="));
        
    }
 
    public SocialRenderer(TemplateApi.RendererOutputFormat format) {
        this.format = format;
        logger.log(Level.FINE, "Constructing social renderer with output format=" + format);
    }

    @Override
    public RenderFormatInfo getFormatInfo() {
        return new OptionRenderFormatInfo(new String[0]);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Class[] getSupportedClasses() {
        return new Class[] { String.class };
    }

     @Override
    protected String parse(Object o) {
        // When the value is null or its text is empty, a fixed default link is returned instead,
        // so format receives a non-empty string.
        if (o != null && !String.valueOf(o).isEmpty())
        {
            return String.valueOf(o);
        }
        else 
            return "http://social.example";
    }

    @Override
    protected String format(String value, Locale locale, Map<String, Object> parameters, Map<String, Object> model) {
        
        // text is the same as href, so when no title parameter is given the title is the shared
        // page itself.
        String href = value;
        String text = href;
        

        String platformParameter = (String)parameters.get(PLATFORM);
        if (platformParameter != null)
        {
            // The lookup lowercases the parameter, so a mixed-case name still finds its lowercase
            // key, and an unknown name produces the not-supported marker.
            Platform platform = supportedPlatforms.get(platformParameter.toLowerCase());
            
            if (platform != null)
            {
                
                // Defaults to _self unless a target parameter is given; the value is XML-escaped
                // when it is written.
                String target = "_self";
                if (parameters.containsKey(TARGET))
                    target = (String) parameters.get(TARGET);
                

                // Markers use the [!!key|message|context!!] form, while the plain-text marker
                // further down carries only the message.
                if (format == TemplateApi.RendererOutputFormat.ODT) {
                    logger.log(Level.WARNING, "Rendering social buttons in ODF not supported");
                    return "[!!social-html-email-only|Social buttons only supported in HTML emails|social!!]";
                } else if (format == TemplateApi.RendererOutputFormat.WORD) {
                    logger.log(Level.WARNING, "Rendering social buttons in Word not supported");
                    return "[!!social-html-email-only|Social buttons only supported in HTML emails|social!!]";
                } else if (format == TemplateApi.RendererOutputFormat.HTML) {
                    logger.log(Level.INFO, "Rendering HTML link with href=" + href + " and text=" + text);
                    
                    // The URL is built in this order: share prefix plus escaped target URL, then
                    // title fragment plus escaped title, then hashtag fragment plus escaped
                    // hashtags. The target URL is the url parameter, or the value when that is
                    // absent. The escaping is XML escaping, not URL encoding, so a target of a&b
                    // becomes a&amp;b, which reads back as a&b from the attribute.
                    String url = platform.getUrl();
                    String targetUrl = (String)parameters.get(TARGET_URL);
                    if (targetUrl == null)
                        targetUrl = href;
                    
                    url = url + encode(targetUrl); 
                    String title = (String)parameters.get(TITLE);
                    if (title == null)
                        title = text;
                    
                    String titleIdentifier = platform.getTitleIdentifier();
                    // Platforms without a title fragment get no title in the link.
                    if (titleIdentifier != null && title != null)
                    {
                        url = url + titleIdentifier + encode(title);
                    }
                    
                    String hashtags = (String)parameters.get(HASHTAG);
                    String hashtagsIdentifier = platform.getHashtagIdentifier();
                    if (hashtags != null && hashtagsIdentifier != null)
                    {
                        url = url + hashtagsIdentifier + encode(hashtags);
                    }
                    
                    // Width and padding default to 35px and 5px and are escaped the same way,
                    // while the icon URL and alt text come from the table unescaped.
                    String width = (String)parameters.get(WIDTH);
                    if (width == null)
                        width = "35px";
                    
                    String padding = (String)parameters.get(PADDING);
                    if (padding == null)
                        padding = "5px";
                    
                    return "<a href=\"" + url + "\" target=\"" + encode(target) + "\"><img style=\"width: " + encode(width) + ";padding: " + encode(padding) + ";border: 0;box-shadow: 0;display: inline;\" src=\"" + platform.getImageUrl() + "\" alt=\"" + platform.getAlt() + "\" /></a>";
                } else if (format == TemplateApi.RendererOutputFormat.PLAIN) {
                    logger.log(Level.WARNING, "Rendering social buttons not supported in plain text");
                    return "[!!Social buttons only supported in HTML emails!!]";
                }
                // Any output format other than the four handled above gets null.
                return null;
            }
            else
            {
                // The unknown name is echoed inside the marker exactly as given.
                return "[!!social-platform-not-supported|Social platform " + platformParameter + " not supported|social!!]";
            }
        }
        else
        {
            return "[!!social-platform-not-specified|Social platform not specified|social!!]";
        }

    }
    
    /**
     * XML 1.0 escaping of &, <, >, double quotes and apostrophes, so the values can sit inside the
     * double-quoted attributes built above.
     */
    protected String encode(String text)
    {
        return StringEscapeUtils.escapeXml10(text);
    }

}
