/*
 * Logs each received broadcast and dispatches on its integer request_type extra. Only type 11 is
 * acted on: its posts extra is parsed into a Post list and, when that list is non-empty,
 * serialized again and sent to UtilService with the ACTION_DELETE_LOGS action. Every other type is
 * ignored, including the default of 8 used when the extra is missing.
 */
package com.welrilix.blu_user.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrilix.blu_user.helper.Post;
import com.welrilix.blu_user.notification.Notification;
import com.welrilix.blu_user.service.UtilService;

import java.util.List;

/**
 * CommunicationReceiver receives broadcast requests and forwards received posts to UtilService
 */
public class CommunicationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification.log("CommunicationReceiver", intent.toString());

        // Request type defaults to 8 when missing
        switch (intent.getIntExtra("request_type", 8)) {
            case 11:
                List<Post> posts = Post.getListFromString(intent.getStringExtra("posts"));

                if (posts != null && posts.size() > 0) {
                    Intent i = new Intent(context, UtilService.class);
                    i.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_DELETE_LOGS);
                    i.putExtra("posts", Post.getListAsString(posts));
                    context.startService(i);
                }
                break;
        }
    }
}
