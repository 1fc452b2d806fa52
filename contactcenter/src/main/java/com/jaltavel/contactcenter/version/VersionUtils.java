/*
 * Converts the version-check reply into a Version, or null when the reply is unusable. The String
 * overload parses the text and hands the result to the JSONObject overload. A download_url is the
 * only required field; the other fields keep their defaults unless the reply supplies usable
 * values.
 */
package com.jaltavel.contactcenter.version;

import android.text.TextUtils;

import com.jaltavel.contactcenter.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUtils {

    public static Version parseJson(String json) {
        JSONObject jsonVersion = null;
        try {
            // Malformed text is logged and leaves jsonVersion null, so the caller gets null
            // instead of an exception.
            jsonVersion = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parseJson(jsonVersion);
    }

    public static Version parseJson(JSONObject jsonVersion) {
        Version version;
        if(jsonVersion == null) {
            version = null;
        } else {
            version = new Version();
            String downloadUrl = jsonVersion.optString("download_url");
            // optString returns an empty string for a missing key, so a reply without download_url
            // yields null.
            if(TextUtils.isEmpty(downloadUrl)) {
                version = null;
            } else {
                // Setting the URL also derives the storage path, so the Version can be downloaded
                // even when every other field is absent.
                version.setDownloadUrl(downloadUrl);
                String versionName = jsonVersion.optString(Version.ATTR_VERSION_NAME);
                if(Utils.isNotNull(versionName)) {
                    version.setVersionName(versionName);
                }
                int versionCode = jsonVersion.optInt(Version.ATTR_VERSION_CODE, 0);
                // Zero or negative codes are ignored. Example: "version_code": 0 leaves
                // mVersionCode at its default of 0.
                if(versionCode > 0) {
                    version.setVersionCode(versionCode);
                }
                String description = jsonVersion.optString(Version.ATTR_DESCRIPTION);
                if(Utils.isNotNull(description)) {
                    version.setDescription(description);
                }
                int requiredMinVersionCode = jsonVersion.optInt(Version.ATTR_REQUIRED_MIN_VERSION_CODE, 0);
                // A non-positive minimum leaves the field at 0, which keeps cancel available in
                // NewVersionPrompt.
                if(requiredMinVersionCode > 0) {
                    version.setRequiredMinVersionCode(requiredMinVersionCode);
                }
            }
        }
        return version;
    }
}
