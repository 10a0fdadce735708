/*
 * Static helpers that write straight into public fields of an android.app.Notification, setting
 * either its audio attributes or its heads-up content view.
 */
package androidx.activity;

import android.app.Notification;
import android.media.AudioAttributes;
import android.widget.RemoteViews;

public final /* synthetic */ class ImmLeaksCleaner$$ExternalSyntheticApiModelOutline0 {
    public static void m(Notification notification, AudioAttributes audioAttributes) {
        notification.audioAttributes = audioAttributes;
    }

    /**
     * Java picks this overload over the other by the second argument's type.
     */
    public static void m(Notification notification, RemoteViews remoteViews) {
        notification.headsUpContentView = remoteViews;
    }
}
