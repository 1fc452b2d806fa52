/*
 * Asks the update server for the newest app version and turns its reply into a Version, or null.
 * checkNewestVersion builds the query from Config values and the logged-in agent, sends it with
 * CcHttpUtils.httpGet, and takes the reply's "data" member as text. That text goes to
 * parseJson(String), which parses it and hands the object to parseJson(JSONObject). A bad reply,
 * missing data or missing download URL gives null rather than an exception, so callers only need
 * to check for null.
 */
package com.jaltavel.callcenter.version;

import android.text.TextUtils;

import com.jaltavel.callcenter.Config;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.utils.CcHttpUtils;
import com.jaltavel.callcenter.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class VersionUtils {

    public static final String CHECK_NEWEST_VERSION_URL = "http://sip.example/app/getlastversion.html?token=%s&mac=%s&channel=%s&packagename=%s&versiontype=%s&versioncode=%d&agentid=%s&type=android-company";

    /**
     * Asks the server for the newest version; blocks, so it runs on a worker thread. Null when
     * the request fails or the reply holds no version.
     */
    public static Version checkNewestVersion() {
        // No agent logged in still sends a request; the agent id argument to urlEncode is then
        // null.
        Agent agent = Agent.getLoggedAgent();
        // The fixed locale keeps the %d version code in plain ASCII digits whatever the device
        // locale is. The mac value goes in as Config returns it, without urlEncode.
        String url = String.format(
                Locale.CHINA,
                CHECK_NEWEST_VERSION_URL,
                Utils.urlEncode(Config.getToken()),
                Config.getMacEncoded(),
                Utils.urlEncode(Config.getChannel()),
                Utils.urlEncode(Config.getPackagename()),
                Utils.urlEncode(Config.getVersionType()),
                Config.getVersionCode(),
                Utils.urlEncode(agent == null ? null : agent.getAgentId())
                );
        // httpGet returns null when the request fails, and so does this method.
        String reply = CcHttpUtils.httpGet(url);
        if (reply == null) {
            return null;
        }
        String data;
        try {
            // Android's optString also turns a nested "data" object into its JSON text, so an
            // object or a string holding JSON both reach parseJson. A reply that is not a JSON
            // object ends in the catch.
            data = new JSONObject(reply).optString("data", null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        if (data == null) {
            return null;
        }
        return parseJson(data);
    }

    /**
     * A parse failure leaves jsonVersion null, and the other overload maps null to null.
     */
    public static Version parseJson(String json) {
        JSONObject jsonVersion = null;
        try {
            jsonVersion = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parseJson(jsonVersion);
    }

    /**
     * A Version comes back only with a non-empty download_url. Every other field is copied only
     * when present and usable, so the Version keeps its own defaults for the rest.
     */
    public static Version parseJson(JSONObject jsonVersion) {
        Version version;
        if(jsonVersion == null) {
            version = null;
        } else {
            version = new Version();
            String downloadUrl = jsonVersion.optString("download_url");
            // optString gives "" for a missing key, so this one test covers both missing and
            // empty.
            if(TextUtils.isEmpty(downloadUrl)) {
                version = null;
            } else {
                version.setDownloadUrl(downloadUrl);
                String versionName = jsonVersion.optString(Version.ATTR_VERSION_NAME);
                if(Utils.isNotNull(versionName)) {
                    version.setVersionName(versionName);
                }
                // A missing or non-numeric code reads as 0. Zero and negative values are skipped,
                // so "-1" leaves the Version's default in place.
                int versionCode = jsonVersion.optInt(Version.ATTR_VERSION_CODE, 0);
                if(versionCode > 0) {
                    version.setVersionCode(versionCode);
                }
                String description = jsonVersion.optString(Version.ATTR_DESCRIPTION);
                if(Utils.isNotNull(description)) {
                    version.setDescription(description);
                }
                // The same rule as the version code: only a positive minimum is stored.
                int requiredMinVersionCode = jsonVersion.optInt(Version.ATTR_REQUIRED_MIN_VERSION_CODE, 0);
                if(requiredMinVersionCode > 0) {
                    version.setRequiredMinVersionCode(requiredMinVersionCode);
                }
            }
        }
        return version;
    }
}
