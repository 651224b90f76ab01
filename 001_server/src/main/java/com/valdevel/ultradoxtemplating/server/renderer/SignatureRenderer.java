/*
 * Produces a base64 image data string and embeds a signature in the image before returning it. A
 * string value is wrapped with the prepend and append parameter values, and any other value is
 * rendered by the inherited image renderer. The base64 part after the first comma is decoded, the
 * signature bytes are written as pixels into the top row of the image, and the image is re-encoded
 * as PNG. If the data is not a readable image, a warning is logged and the unsigned string is
 * returned.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.ultradoxtemplating.server.TemplateApi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

public class SignatureRenderer extends AbstractImageRenderer {
    public static final String NAME = "signature";
    private static final Logger logger = Logger.getLogger(SignatureRenderer.class.getName());


    public SignatureRenderer(TemplateApi.RendererOutputFormat format) {
        super(format);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RenderFormatInfo getFormatInfo() {
        // No format info, as this renderer defines no pattern options.
        return null;
    }

    @Override
    public Class<?>[] getSupportedClasses() {
        return new Class[]{String.class};
    }

    @Override
    protected String renderEncodedImageUrl(Object value, String pattern, Locale locale)
    {
        String sResult = null;

        if (value instanceof String)
        {
            String url = (String) value;
            
            // Parameters are raw "name=value" strings, and when several start with "prepend" or
            // "append", the last one of each wins.
            List<String> parameters = getParameters();
            String prepend = "";
            String append = "";
            if (parameters != null)
            {
                for (String parameter : parameters)
                {
                    if (parameter.startsWith("prepend"))
                    {
                        prepend = getValue(parameter);
                    }
                    else if (parameter.startsWith("append"))
                    {
                        append = getValue(parameter);
                    }
                }
            }
            
            sResult = prepend + url + append;
        }
        else
        {
            sResult = super.renderEncodedImageUrl(value, pattern, locale);
        }
        try
        {
            // Everything up to and including the first comma is treated as a header and kept. With
            // no comma, indexOf gives -1, so the whole string is decoded.
            byte[] imagedata = DatatypeConverter.parseBase64Binary(sResult.substring(sResult.indexOf(",") + 1));
            ByteArrayInputStream inStream = new ByteArrayInputStream(imagedata);
            BufferedImage bufferedImage = ImageIO.read(inStream);
            inStream.close();
            if (bufferedImage == null)
                throw new IOException("Value is no readable image");
    
    
            // Write the signature bytes as RGB pixels into the first row of the image
            for (int i=0; i<(TemplateApi.convertHelper.SIGNATURE_BYTES.length / 3); i++)
            {
                // Each group of three bytes becomes one pixel at x=i, y=0, holding red, green and
                // blue. Bytes left over past a multiple of three are not written, so 10 bytes fill
                // 3 pixels.
                int rgb = (TemplateApi.convertHelper.SIGNATURE_BYTES[i * 3] << 16) | (TemplateApi.convertHelper.SIGNATURE_BYTES[i * 3 + 1] << 8) | TemplateApi.convertHelper.SIGNATURE_BYTES[i * 3 + 2];
                bufferedImage.setRGB(i, 0, rgb);
            }
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "PNG", outStream);
            // The result keeps the original header and replaces only the payload with the new PNG
            // bytes.
            sResult = sResult.substring(0, sResult.indexOf(",") + 1) + DatatypeConverter.printBase64Binary(outStream.toByteArray());
            outStream.close();
        }
        catch (IOException e) {
            logger.log(TemplateApi.convertHelper.getLogLevel(Level.WARNING), TemplateApi.convertHelper.enrichMessage("Failed to sign image, rendering it unsigned"), e);
        }
        return sResult;
    }

    
    /**
     * Returns the text after '=' only when the split yields exactly two parts. "append=x" gives
     * "x", while "append=a=b" gives "", and so does "append=", because split drops the trailing
     * empty string.
     */
    private String getValue(String parameter)
    {
        String[] tokens = parameter.split("=");
        if (tokens.length == 2)
        {
            return tokens[1];
        }
        return "";
    }


}
