package com.valdevel.ultradoxtemplating.shared;

/**
 * An input variable of a template.
 */
public class Variable {

    /**
     * The format of a variable: one per renderer of the server, named as the renderer.
     */
    public enum Format {
        STRING, DATE, TIME, DATETIME, NUMBER, CURRENCY, BOOLEAN, LINK, EMAIL, HTML, QRCODE, SIGNATURE, BINARY, OBJECT, SOCIAL, FIELD
    }

    private String name;
    private Format format;
    private boolean optional;
    private String defaultValue;
    private String[] style;

    public Variable(String name, Format format, boolean optional, String defaultValue, String[] style) {
        this.name = name;
        this.format = format;
        this.optional = optional;
        this.defaultValue = defaultValue;
        this.style = style;
    }

    public String getName() {
        return name;
    }

    public Format getFormat() {
        return format;
    }
}
