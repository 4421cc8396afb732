/*
 * Single-method hook that returns the dragged files as a string; it is registered through
 * Bridge.setDeskDragExtractor.
 */
package com.jaldato.tsbridge;

public interface DeskDragExtractor { String extractDragFiles(); }
