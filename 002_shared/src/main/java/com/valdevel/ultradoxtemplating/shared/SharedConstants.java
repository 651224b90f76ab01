/*
 * Maps MIME type strings, mostly Google Drive types, to named constants, with UNKNOWN as the
 * fallback.
 */
package com.valdevel.ultradoxtemplating.shared;

public interface SharedConstants {
    public enum MimeType {
        ULTRADOX("application/ultradox"),
        GOOGLE_SHEET("application/vnd.google-apps.spreadsheet"),
        GOOGLE_FORM("application/vnd.google-apps.form"),
        GOOGLE_DOC("application/vnd.google-apps.document"),
        GOOGLE_APPS_SCRIPT("application/vnd.google-apps.script"),
        FOLDER("application/vnd.google-apps.folder"),
        UNKNOWN("*/*");
        private String mimeType;

        MimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }

        /**
         * Matches by prefix in declaration order, so "application/ultradox;x=1" gives ULTRADOX,
         * and anything else unmatched gives UNKNOWN. A null argument throws NullPointerException.
         */
        public static MimeType find(String mimeType) {
            for (MimeType value : values()) {
                if (mimeType.startsWith(value.getMimeType())) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }

}
