/*
 * Hook that takes the items as a string and returns a long; it is registered through
 * Bridge.setDeskLocalDrag.
 */
package com.jaldato.tsbridge;

public interface DeskLocalDrag { long localDragFiles(String itemsJSON); }
