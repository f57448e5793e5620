/*
 * Reads an event id and a forwarded intent from the fragment arguments. If the user is logged into
 * that event, it makes that event current and opens the event target activity with both values,
 * then closes itself. A blank id closes the fragment at once. A user who is not logged in gets
 * only a debug log, and the fragment stays open.
 */
package com.melvovio.app.utils.notification;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;

public class EventNotificationFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before creation, because a missing bundle makes the next line
        // throw.
        Bundle arg = getArguments();
        Intent forwardIntent = arg.getParcelable("forwardIntent");
        String newEventId = arg.getString("eventid");

        if (StringUtil.isNullOrBlank(newEventId)) {
            AppConfig.DebugLog.log("NotificationFragment", "Event Id is empty");
            Navigator.closeFragment(this);
            return;
        }
        if (SessionStore.isLoggedInToEvent(getContext(), newEventId)) {
            EventManager.getInstance().setEventId(getContext(),newEventId);
            Intent intent = new Intent();
            intent.putExtra("eventid",newEventId);
            intent.putExtra("forwardIntent",forwardIntent);
            String className = Navigator.eventTargetClassName;
            Navigator.openActivity(getActivity(),intent, className,"");
            Navigator.closeFragment(this);
        }else{
            AppConfig.DebugLog.log("NotificationFragment", "User is not login to event : "+newEventId);
        }


    }
}
