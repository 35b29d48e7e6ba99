/*
 * Lists the six document formats a chat document can have.
 */
package in.mpower.getactive.mapp.android.chat.newChat.enums;

public enum ChatDocType {
    PDF,
    DOC,
    DOCX,
    TXT,
    XLS,
    XLSX
}
