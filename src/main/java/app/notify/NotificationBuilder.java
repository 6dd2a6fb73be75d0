/*
 * Callers set the public fields directly and use setStyle and setFlag, then call build(), which
 * copies the title, text, tap intent and style into a platform Notification.Builder for channelId.
 * limitLength is a static helper that build() does not call itself.
 */
package app.notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Collects a notification's parts and builds it for a channel. The icon and flags go on
 * {@link #notification} and are carried into the built one.
 */
public final class NotificationBuilder {
    public static final int MAX_CHARSEQUENCE_LENGTH = 5120;
    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public ExpandedTextStyle style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Cuts overlong text to the length a notification keeps. */
    public static CharSequence limitLength(CharSequence text) {
        // A 6000-character text comes back as its first 5120 characters; null, or text of 5120 or
        // fewer, is returned as the same object.
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    public void setStyle(ExpandedTextStyle style) {
        this.style = style;
    }

    public void setFlag(int flag, boolean on) {
        if (on) {
            notification.flags |= flag;
        } else {
            // Only the bits in flag are cleared and the rest are kept: flags 0x3 with flag 0x1
            // leaves 0x2.
            notification.flags &= ~flag;
        }
    }

    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setSmallIcon(notification.icon);
        if (style != null) {
            // The style's kind is not read: any non-null style becomes big text, with bigText
            // taken as it stands when build() runs.
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        }
        Notification built = builder.build();
        // OR-ing keeps the flags the platform builder set and adds those from setFlag, so a bit
        // cleared through setFlag stays set if the builder set it.
        built.flags |= notification.flags;
        return built;
    }
}
