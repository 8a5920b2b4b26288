/*
 * Turns on Firebase Realtime Database disk persistence once, when the app process starts.
 */
package at.alsanix.alsanix;

import android.app.Application;

import com.google.firebase.database.FirebaseDatabase;

public class AlsaNixApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    }
}
