/*
 * Clipboard access for text and PNG images, plus a long token that changeToken returns.
 */
package com.jaldato.tsbridge;

public interface DeskClipboard {
    String readText();
    void   setText(String text);
    long   changeToken();
    byte[] readImage();
    void   setImage(byte[] pngBytes);
}
