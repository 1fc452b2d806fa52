/*
 * Shows the app version, starts a check for a newer release, starts the logout dialog, and offers
 * two sliders for speaker and microphone gain. Each gain is stored in the SIP preferences as a
 * linear factor under snd_speaker_level or snd_mic_level. The sliders work in fifth-of-a-decibel
 * steps, and the helper methods convert between the two. Gains are read once in onCreateView and
 * written back only when the user drags a slider.
 */
package com.jaltavel.contactcenter.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normetix.utils.PreferencesProviderWrapper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.ui.activity.dialog.LogoutDialog;
import com.jaltavel.contactcenter.ui.fragment.base.AbsFragment;
import com.jaltavel.contactcenter.utils.Utils;
import com.jaltavel.contactcenter.version.UpdateManager;

public class SettingFragment extends AbsFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    @ViewInject(R.id.tvSpeakerLevel)
    private TextView tvSpeakerLevel;

    @ViewInject(R.id.sbSpeakerLevel)
    private SeekBar sbSpeakerLevel;

    @ViewInject(R.id.tvMicLevel)
    private TextView tvMicLevel;

    @ViewInject(R.id.sbMicLevel)
    private SeekBar sbMicLevel;

    /**
     * Label prefix plus the gain in dB with one decimal, for example -3.2 becomes "(-3.2dB)". The
     * text is built once when the class loads.
     */
    public static String SPEAKER_LEVEL_TEXT = Utils.getString(R.string.speaker_level_setting) + "(%1$,.1fdB)";
    public static String MIC_LEVEL_TEXT = Utils.getString(R.string.mic_level_setting) + "(%1$,.1fdB)";

    @ViewInject(R.id.tvCurrentVersion)
    private TextView tvCurrentVersion;

    @ViewInject(R.id.btnCheckNewVersion)
    private Button btnCheckNewVersion;

    @ViewInject(R.id.btnLogout)
    private Button btnLogout;

    private Agent mAgent;

    private PreferencesProviderWrapper mSipPrefs;

    private float mSpeakerLevel;
    private float mMicLevel;

    /**
     * Progress 0 to 150 at 5 steps per dB covers -15 dB to +15 dB, since 150 / 5 - 15 = 15.
     */
    private static final int MAX_PROGRESS = 150;
    private static final int MAX_LEVEL = 15;
    private static final int SUBDIVISION = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, null);

        ViewUtils.inject(this, view);

        tvCurrentVersion.setText(String.format(getString(R.string.current_version), Config.getVersionName()));

        mAgent = Agent.getLoggedAgent();

        btnCheckNewVersion.setOnClickListener(this);
        btnLogout.setOnClickListener(this);

        mSipPrefs = new PreferencesProviderWrapper(getActivity());

        // Both default to 1.0, which is 0 dB and progress 75.
        mSpeakerLevel = mSipPrefs.getPreferenceFloatValue("snd_speaker_level", 1.0f);
        mMicLevel = mSipPrefs.getPreferenceFloatValue("snd_mic_level", 1.0f);

        // The maximum is set before show() because SeekBar clamps progress to its default maximum
        // of 100. Without this, a gain above +5 dB could not be shown.
        sbMicLevel.setMax(MAX_PROGRESS);
        sbSpeakerLevel.setMax(MAX_PROGRESS);

        // Listeners are attached before show(), so its progress changes fill in the dB labels.
        // Those calls pass fromUser as false, so nothing is written back.
        sbMicLevel.setOnSeekBarChangeListener(this);
        sbSpeakerLevel.setOnSeekBarChangeListener(this);

        show();

        return view;
    }

    private void show() {
        sbMicLevel.setProgress(valueToProgressUnit(mMicLevel));
        sbSpeakerLevel.setProgress(valueToProgressUnit(mSpeakerLevel));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCheckNewVersion:
                // The button text doubles as a busy flag: a check starts only while it shows the
                // idle label, and onPostExecute puts that label back.
                if (btnCheckNewVersion.getText().equals(getString(R.string.check_new_version))) {
                    btnCheckNewVersion.setText(R.string.checking_newest_version);
                    final CheckNewestVersionTask task = new CheckNewestVersionTask();
                    task.execute();
                }
                break;
            case R.id.btnLogout:
                logout();
                break;

            default:
                break;
        }
    }

    private void logout() {
        Intent intent = new Intent(getActivity(), LogoutDialog.class);
        // The activity, not this fragment, receives the result of the logout dialog.
        getActivity().startActivityForResult(intent, 769);
    }

    // Linear gain to dB, shifted so that -MAX_LEVEL dB maps to progress 0
    private int valueToProgressUnit(float val) {
        // Example: 1.0 gives 0 dB and (0 + 15) * 5 = 75; 2.0 gives about 3.01 dB and rounds to
        // progress 90.
        double dB = 10 * Math.log10(val);
        return (int) Math.round((dB + MAX_LEVEL) * SUBDIVISION);
    }

    private float progressUnitToValue(int pVal) {
        // The inverse of valueToProgressUnit. Progress 90 gives 90 / 5 - 15 = 3 dB and a factor of
        // 10^0.3, about 1.995.
        double dB = (pVal / (double) SUBDIVISION - MAX_LEVEL);

        return (float) Math.pow(10, dB / 10);
    }

    private float progressUnitToDisplay(int pVal) {
        // The same dB value without converting back to linear; progress 0 shows -15.0.
        double dB = (pVal / (double) SUBDIVISION - MAX_LEVEL);

        return (float) (dB);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Shared by both sliders. The label always follows the slider, but the preference is saved
        // only for user drags.
        float db = progressUnitToDisplay(progress);
        float level = progressUnitToValue(progress);

        switch (seekBar.getId()) {
            case R.id.sbSpeakerLevel:
                tvSpeakerLevel.setText(String.format(SPEAKER_LEVEL_TEXT, db));
                if (fromUser) {
                    mSipPrefs.setPreferenceFloatValue("snd_speaker_level", level);
                }
                break;

            case R.id.sbMicLevel:
                tvMicLevel.setText(String.format(MIC_LEVEL_TEXT, db));
                if (fromUser) {
                    mSipPrefs.setPreferenceFloatValue("snd_mic_level", level);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private class CheckNewestVersionTask extends com.jaltavel.contactcenter.version.CheckNewestVersionTask {

        @Override
        public void onPostExecute() {
            super.onPostExecute();
            // The task can finish after the fragment has been detached, when getActivity would be
            // null.
            if (!isAdded()) {
                return;
            }
            btnCheckNewVersion.setText(getString(R.string.check_new_version));
            // An update is offered only for a strictly higher version code. A missing version
            // result falls through to the "already newest" dialog.
            if (mVersion != null && mVersion.getVersionCode() > Config.getVersionCode()) {
                UpdateManager updateManager = new UpdateManager(getActivity());
                updateManager.checkUpdateInfo(mVersion);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.version_update);
                builder.setMessage(R.string.current_version_is_newest);

                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog noticeDialog = builder.create();
                // Not cancelable, so only the confirm button closes the dialog.
                noticeDialog.setCancelable(false);
                noticeDialog.show();
            }
        }
    }
}
