/*
 * Keeps one process-wide PubNub client, built when the object is first used, and passes its
 * subscribe events to observers through three RxJava subjects: connection statuses, incoming
 * messages converted to InstantMessage, and presence events. One listener object feeds all three
 * subjects. Separately, it registers and unregisters a device for GCM push on per-id "networking_"
 * channels. Each push call reports its outcome only through the debug log, via small callback
 * classes.
 */
package com.melvovio.app.utils

import com.melvovio.app.TCApplication
import com.melvovio.mkusapp300000470.R
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult
import io.reactivex.subjects.PublishSubject

object PubNubManager {

    /**
     * PublishSubject has no replay, so an observer gets only the events emitted after it
     * subscribes.
     */
    val messageSubject = PublishSubject.create<InstantMessage>()!!
    val presenceSubject = PublishSubject.create<PNPresenceEventResult>()!!
    val statusSubject = PublishSubject.create<PNStatus>()!!

    /**
     * Assigned once in init and never reassigned here, so every call in this object goes through
     * the same client.
     */
    private var pubnub: PubNub

    /**
     * Observers run on whichever thread the SDK uses to deliver each callback.
     */
    private val listener = object : SubscribeCallback() {
        override fun status(pubnub: PubNub, status: PNStatus) {
            statusSubject.onNext(status)
        }

        override fun message(pubnub: PubNub, message: PNMessageResult) {
            AppConfig.DebugLog.log("pubnub channel: ${message.channel}, message: ${message.message}")
            // The raw payload goes through InstantMessage.convert before emission, so observers
            // never see the PNMessageResult itself.
            messageSubject.onNext(InstantMessage.convert(message.message))
        }

        override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {
            presenceSubject.onNext(presence)
        }

        // Signal, membership, user, space and message-action events are received but dropped.
        override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
        }

        override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {
        }

        override fun user(pubnub: PubNub, pnUserResult: PNUserResult) {
        }

        override fun space(pubnub: PubNub, pnSpaceResult: PNSpaceResult) {
        }

        override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {
        }
    }

    init {
        val pnConfiguration = PNConfiguration()
        pnConfiguration.setPublishKey("YOUR_PUBNUB_PUBLISH_KEY")
        pnConfiguration.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY")
        // The same PubNub host as TCApplication's client (pubnub_origin), when one is set
        val origin = TCApplication.getInstance().getString(R.string.pubnub_origin)
        if (origin.isNotBlank()) {
            pnConfiguration.setSecure(!origin.startsWith("http://"))
            pnConfiguration.setOrigin(origin.replaceFirst(Regex("^https?://"), ""))
        }
        pubnub = PubNub(pnConfiguration)
        pubnub.addListener(listener)
    }

    /**
     * Registers one channel for the GCM push type. The result is only logged, and nothing retries
     * a failure.
     */
    private fun addPushNotificationChannel(deviceId: String, channel: String) {
        pubnub.addPushNotificationsOnChannels()
                .channels(listOf(channel))
                .deviceId(deviceId)
                .pushType(PNPushType.GCM)
                .async(PushChannelAddCallback(deviceId, channel))
    }

    private fun removePushNotificationChannel(deviceId: String, channel: String) {
        pubnub.removePushNotificationsFromChannels()
                .channels(listOf(channel))
                .deviceId(deviceId)
                .pushType(PNPushType.GCM)
                .async(PushChannelRemoveCallback(deviceId, channel))
    }

    /**
     * If either argument is null, the call is skipped without any log entry. For id 42, the
     * channel is "networking_42".
     */
    fun addNetworkingPush(deviceId: String?, id: Long?) {
        if (deviceId != null && id != null) {
            addPushNotificationChannel(deviceId, "networking_$id")
        }
    }

    /**
     * Builds the same channel name as addNetworkingPush, so it undoes that registration for the
     * same device and id.
     */
    fun removeNetworkingPush(deviceId: String?, id: Long?) {
        if (deviceId != null && id != null) {
            removePushNotificationChannel(deviceId, "networking_$id")
        }
    }

    class PushChannelAddCallback(private val deviceId: String, private val channel: String)
        : PNCallback<PNPushAddChannelResult>() {
        /**
         * Only status.isError decides which line is logged; the result object is not read.
         */
        override fun onResponse(result: PNPushAddChannelResult?, status: PNStatus) {
            if (status.isError) {
                AppConfig.DebugLog.log("enablePushNotificationsOnChannel error: ${status.errorData}, redId: $deviceId, channel: $channel")
            } else {
                AppConfig.DebugLog.log("enablePushNotificationsOnChannel redId: $deviceId, channel: $channel")
            }
        }
    }

    class PushChannelRemoveCallback(private val deviceId: String, private val channel: String)
        : PNCallback<PNPushRemoveChannelResult>() {
        /**
         * Mirrors PushChannelAddCallback for removal: the error data is logged on failure, and the
         * device and channel are logged either way.
         */
        override fun onResponse(result: PNPushRemoveChannelResult?, status: PNStatus) {
            if (status.isError) {
                AppConfig.DebugLog.log("removePushNotificationsFromChannel error: ${status.errorData}, redId: $deviceId, channel: $channel")
            } else {
                AppConfig.DebugLog.log("removePushNotificationsFromChannel redId: $deviceId, channel: $channel")
            }
        }
    }

}
