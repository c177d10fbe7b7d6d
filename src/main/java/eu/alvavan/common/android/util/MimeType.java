/*
 * Maps each constant to a MIME type string that is set as an intent type; SupportMail uses
 * TEXT_PLAIN for log reports and BIN for databases.
 */
package eu.alvavan.common.android.util;

public enum MimeType {
    TEXT_HTML("text/html"),
    TEXT_PLAIN("text/plain"),
    IMG_JPG("image/jpeg"),
    IMG_PNG("image/png"),
    MULTIPART_FORM_DATA("multipart/form-data"),
    BIN("application/octet-stream"),
    ZIP("application/zip"),
    JSON("application/json"),
    ;

    private String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
