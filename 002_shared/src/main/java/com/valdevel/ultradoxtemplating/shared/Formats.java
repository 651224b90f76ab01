/*
 * Two enums describe the document formats the program reads and writes, each tied to a display
 * name and a MIME content type. Output formats also carry a file suffix and attachable and
 * printable flags. Because toString returns the display name, a format shown in a list reads as
 * its label rather than its constant name. findByContentType turns a content type string back into
 * an output format.
 */
package com.valdevel.ultradoxtemplating.shared;

public class Formats {

    public enum InputFormat {
        GOOGLE_DOCS("Google Docs", "application/vnd.google-apps.document"),
        LIBRE_OFFICE("LibreOffice", "application/vnd.oasis.opendocument.text"),
        HTML("HTML", "text/html"),
        PLAIN_TEXT("Text", "text/plain"),
        WORD("Word", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        ULTRADOX("Ultradox", "application/ultradox");

        private String displayName;
        private String contentType;

        InputFormat(String displayName, String contentType) {
            this.displayName = displayName;
            this.contentType = contentType;
        }

        public String getContentType() {
            return contentType;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    public enum OutputFormat {
        PDF("PDF", "pdf", true, true, "application/pdf"),
        GOOGLE_DOCS("Google Docs", "gdoc", false, false, "application/vnd.google-apps.document"),
        HTML("HTML", "html", false, false, "text/html"),
        /**
         * Differs from HTML only in display name, with the same suffix, flags and content type.
         */
        HTML_EMAIL("HTML Email", "html", false, false, "text/html"),
        PLAIN_TEXT("Plain Text", "txt", false, false, "text/plain"),
        WORD("Word", "docx", true, true, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        ODT("OpenDocument", "odt", true, true, "application/vnd.oasis.opendocument.text");

        private String displayName;
        private String suffix;
        private String contentType;
        private boolean attachable;
        private boolean printable;

        OutputFormat(String displayName, String suffix, boolean attachable, boolean printable, String contentType) {
            this.displayName = displayName;
            this.suffix = suffix;
            this.attachable = attachable;
            this.printable = printable;
            this.contentType = contentType;
        }

        @Override
        public String toString() {
            return displayName;
        }

        public boolean isAttachable() {
            return attachable;
        }

        public boolean isPrintable() {
            return printable;
        }

        public String getSuffix() {
            return suffix;
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * Compares exactly and case-sensitively in declaration order and returns the first match,
         * so "text/html" always yields HTML and never HTML_EMAIL. A type with no match returns
         * null, and a null argument throws NullPointerException from contentEquals.
         */
        public static OutputFormat findByContentType(String contentType) {
            for (OutputFormat format : values()) {
                if (format.getContentType().contentEquals(contentType)) {
                    return format;
                }
            }
            return null;
        }

    }
}
