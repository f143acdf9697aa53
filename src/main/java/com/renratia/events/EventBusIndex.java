/*
 * Maps each subscriber class to a prebuilt list of its handler method names and event types, so
 * the greenrobot EventBus library can look subscribers up in this table instead of scanning their
 * methods by reflection. The static block fills one shared HashMap once, at class load, through
 * putIndex, and getSubscriberInfo afterwards only reads it. Five classes are listed, each passing
 * true as the shouldCheckSuperclass flag, and each method entry pairs a method name with the event
 * class that method receives.
 */
package com.renratia.events;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class EventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by subscriber Class; written only during class initialization below, read-only after
     * that.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        putIndex(new SimpleSubscriberInfo(com.renratia.view.TocaWebView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.renratia.activity.RenraTiaGameActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("pauseUnity", Events.PauseUnityEvent.class),
            new SubscriberMethodInfo("resumeUnity", Events.ResumeUnityEvent.class),
            new SubscriberMethodInfo("onCrossPromoEvent", Events.CrossPromoEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.renratia.NativeBridge.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.renratia.video.VideoPlayer.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onConfigurationChanged", Events.OnConfigurationChangedEvent.class),
            new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.renratia.activity.tasks.PermissionsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onActivityResult", Events.OnActivityResultEvent.class),
            new SubscriberMethodInfo("onRequestPermissionsResult", Events.OnRequestPermissionsResultEvent.class),
        }));

    }

    /**
     * Keys on getSubscriberClass(), so a second entry for the same class would replace the first
     * rather than merge with it.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A class not listed yields null; both branches below return exactly what the map gave.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
