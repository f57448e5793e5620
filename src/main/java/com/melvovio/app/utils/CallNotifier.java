/*
 * Turns text messages from a video-call page into app actions: ringing, joining, cancelling,
 * meeting status reports and call end. Each message is matched by substring against the event
 * names in a fixed order, and only the first match acts. A ringtone started on CALLRECEIVED is
 * kept in a field so that later events can stop it. The meeting tag and the unavailable-on-cancel
 * flag are set from outside before a call, and UNAVAILABLE and CALLENDED both clear them.
 */
package com.melvovio.app.utils;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.chat.ChatManager;

public class CallNotifier {
    /**
     * Set on each CALLRECEIVED and stopped by the joining, cancelled and ended branches; it stays
     * null until a call first rings.
     */
    private Ringtone ringtone;
    /**
     * When null, MEETINGJOINED and UNAVAILABLE send no status.
     */
    private String meetingTag = null;
    private boolean unavailableOnCancel = false;

    public void setMeetingTag(String tag) {
        meetingTag = tag;
    }

    /**
     * The JavascriptInterface annotation lets page script call this method once the object is
     * added to a WebView, so it runs on a thread other than the main one.
     */
    @JavascriptInterface
    public void generalCallBack(String message) {
        Log.v("FRD_VIDEO", message);
        // When flagged, a cancelled call is reported as unavailable
        if (unavailableOnCancel && message.contains("CALLCANCELLED")) {
            // After this rewrite the CALLCANCELLED branch no longer matches, so the UNAVAILABLE
            // branch runs. It reports the status and clears the tag and the flag.
            message = "UNAVAILABLE";
        }
        // Uses contains, not equality, and tests in this order, so a message holding several event
        // names is handled by the first one listed.
        if (message.contains("CALLRECEIVED")) {
            TCActivity activity = TCApplication.getInstance().getCurrentActivity();
            if(activity == null) {
                return;
            }

            try {
                // Any exception here, including a null ringtone, is only printed, and
                // onCallReceived still runs below.
                ringtone = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                // setLooping exists only from API 28 (P); on older versions the ringtone plays
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    ringtone.setLooping(true);
                ringtone.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.onCallReceived();
        } else if (message.contains("CALLJOINING")) {
            TCActivity activity = TCApplication.getInstance().getCurrentActivity();
            if(activity == null) {
                return;
            }
            activity.onCallJoining();

            if (this.ringtone != null) {
                this.ringtone.stop();
            }
        } else if (message.contains("CALLCANCELLED")) {
            if (this.ringtone != null) {
                ringtone.stop();
            }

        } else if (message.contains("MEETINGJOINED")) {
            if (this.meetingTag != null) {
                ChatManager.sendVideoCallStatus(TCApplication.getInstance().getCurrentActivity(), "MEETINGJOINED", meetingTag);
            }
        }  else if (message.contains("UNAVAILABLE")) {
            if(this.meetingTag != null) {
                ChatManager.sendVideoCallStatus(TCApplication.getInstance().getCurrentActivity(), "UNAVAILABLE", meetingTag);
            }
            // Both fields are reset, so the next call starts unflagged and without a tag unless
            // the setters run again.
            unavailableOnCancel = false;
            this.meetingTag = null;
        } else if (message.contains("CALLENDED")) {
            unavailableOnCancel = false;
            this.meetingTag = null;
            if (this.ringtone != null) {
                ringtone.stop();
            }
            TCActivity activity = TCApplication.getInstance().getCurrentActivity();
            if (activity != null) {
                activity.onCallEnded();
            }
        }
    }

    public void setUnavailableOnCancel(boolean val) {
        unavailableOnCancel = val;
    }

}
