/*
 * Reacts only to broadcasts whose int extra "action" is 3001. A missing extra reads as -1, and any
 * other value is ignored with no effect.
 */
package tr.gov.dalrolix.manisasehirhastanesi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tr.gov.dalrolix.manisasehirhastanesi.activities.NavigationActivity;

/**
 * The navigation notification's button: action 3001 opens NavigationActivity for the building and
 * in the language (an ELanguage ordinal) the notification carries.
 */
public class NavigationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("action", -1) == 3001) {
            Intent navigationIntent = new Intent(context, NavigationActivity.class);
            // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP with
            // SINGLE_TOP reuses a NavigationActivity already on top, which then receives this
            // intent through onNewIntent.
            navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            navigationIntent.putExtra("buildingIdentifier", intent.getStringExtra("buildingIdentifier"));
            // The extra is renamed from "language" to "languageIndex". A missing value becomes 0,
            // which is TR.
            navigationIntent.putExtra("languageIndex", intent.getIntExtra("language", 0));
            context.startActivity(navigationIntent);
        }
    }
}
