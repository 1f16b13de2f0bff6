/*
 * Shows a text naming the notification id passed in the notificationId extra and cancels that
 * notification. With no extras the text becomes "error" and id 0 is cancelled. When the extras are
 * present but lack the key, getInt returns its default of 0, so the id is also 0.
 */
package com.zalneren.passengerapp;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        String mensaje = "Inside the activity of Notification one ";
        int NotificationId = 0  ;

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            mensaje = "error";
        }else {
        NotificationId = extras.getInt("notificationId");
        }
        TextView txtView = (TextView)findViewById(R.id.text1);
        txtView.setText(mensaje+"with id = "+NotificationId);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(NotificationId);
    }
}
