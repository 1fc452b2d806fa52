/*
 * Receives each raw text line that the socket client reads.
 */
package com.jaltavel.contactcenter.socket;

public interface OnReadData {

    void handle(String rawData);
}
