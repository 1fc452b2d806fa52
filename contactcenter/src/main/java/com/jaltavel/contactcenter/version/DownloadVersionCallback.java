/*
 * Lets a host react when the user starts or dismisses a version update.
 */
package com.jaltavel.contactcenter.version;

public interface DownloadVersionCallback {
    void download();
    void cancel();
}
