/*
 * Single void method that receives an int file descriptor to protect.
 */
package com.jaldato.tsbridge;

public interface SocketProtector {
    void protect(int fd);
}
