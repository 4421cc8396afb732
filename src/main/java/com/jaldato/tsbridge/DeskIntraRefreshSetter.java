/*
 * Single-method interface that turns intra-refresh on or off with a boolean.
 */
package com.jaldato.tsbridge;

public interface DeskIntraRefreshSetter {
    void setIntraRefresh(boolean on);
}
