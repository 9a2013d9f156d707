package com.alvilin.common.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.notification.pushMessage.ChaseDramaPushMessage;
import com.alvilin.common.notification.pushMessage.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A pushed program update opens the program's details with its own poster and title. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void theNotificationOpensTheDetailsWithPosterAndTitle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bookmark bookmark = new Bookmark();
        bookmark.programId = "p201";
        bookmark.categoryId = 2;
        bookmark.title = "星际穿越";
        bookmark.imageUrl = "http://img.video.example/p201.jpg";
        new ChaseDramaPushMessage(app, bookmark).show();

        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification =
                shadowOf(manager).getNotification(PushMessage.PUSH_MESSAGE_TYPE_CHASE_DRAMA);
        Intent details = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("http://img.video.example/p201.jpg",
                details.getStringExtra("intent.extra.PROGRAM_POSTER"));
        assertEquals("星际穿越", details.getStringExtra("intent.extra.PROGRAM_TITLE"));
    }
}
