/*
 * Builds the request address for the newest-version check when the task is created, and turns the
 * downloaded reply into a Version in the background step. The caller reads mVersion after the task
 * finishes; it stays null when the reply has no usable download address.
 */
package com.jaltavel.contactcenter.version;

import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.task.AbsAsyncTask;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.Locale;

public class CheckNewestVersionTask extends AbsAsyncTask {

    public static final String CHECK_NEWEST_VERSION_URL = "https://sip.example/app/getlastversion.html?token=%s&mac=%s&channel=%s&packagename=%s&versiontype=%s&versioncode=%d&agentid=%s&type=android-company";

    /**
     * Result of the check, set in doInBackground; null when the reply is not a JSON object or
     * lacks a download_url.
     */
    public Version mVersion;

    public CheckNewestVersionTask() {
        // Seven arguments fill the seven placeholders in order. The agent id is read from
        // Agent.getLoggedAgent(), so the task expects a logged-in agent when it is constructed.
        mUrl = String.format(
                Locale.CHINA,
                CHECK_NEWEST_VERSION_URL,
                Utils.urlEncode(Config.getToken()),
                Config.getMacEncoded(),
                Utils.urlEncode(Config.getChannel()),
                Utils.urlEncode(Config.getPackagename()),
                Utils.urlEncode(Config.getVersionType()),
                Config.getVersionCode(),
                Utils.urlEncode(Agent.getLoggedAgent().getAgentId())
                );
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        // Parsing must follow the superclass step, because mData is read only after that call
        // returns.
        mVersion = VersionUtils.parseJson(mData);
    }
}
