package com.mellevex.service;

import android.service.notification.NotificationListenerService;

/**
 * The component the user grants notification access to. MediaSessionManager lists the active media
 * sessions only for an enabled listener, which is all this service is for.
 */
public class NotificationListener extends NotificationListenerService {
}
