/*
 * Single no-argument method that returns the list of interfaces as one string.
 */
package com.jaldato.tsbridge;

public interface InterfaceLister {
    String listInterfaces();
}
