/*
 * The two choices offered by the new-version prompt: update or dismiss.
 */
package com.jaltavel.callcenter.version;

public interface DownloadVersionCallback {
    void download();
    void cancel();
}
