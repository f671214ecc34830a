/*
 * Shows a draggable floating icon in an overlay window when the "floating" preference is set; a
 * tap broadcasts a request to start voice input and, if "floating_long" is set, a long press
 * replaces the icon with a notification and stops the service. With "floating" off it cancels that
 * notification instead. The service stops itself when both the "notification" and "floating"
 * preferences are 0. The icon and window manager are held in fields so onDestroy can remove the
 * overlay.
 */
package com.welrotor.android.voicify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

public class voicifyFloating extends Service {
    private WindowManager wm;
    private ImageView chatHead;

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound, so no binder is offered.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        SharedPreferences prefs;

        prefs = getSharedPreferences("voicify_prefs", Context.MODE_PRIVATE);

        if (prefs.getInt("floating", 0) != 0) {

            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            // TYPE_PHONE makes the icon a system overlay above other apps, and FLAG_NOT_FOCUSABLE
            // leaves key input to the windows behind it.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // x and y are offsets from the top-left corner, so the icon starts at the left edge,
            // 100 pixels down.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            params.y = 100;

            chatHead = new ImageView(this);
            chatHead.setImageResource(R.drawable.floating);
            wm.addView(chatHead, params);

            try {
                chatHead.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override public boolean onTouch(View v, MotionEvent event) {
                        switch(event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                //remember the initial position.
                                initialX = params.x;
                                initialY = params.y;

                                //get the touch location
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                //Calculate the X and Y coordinates of the view.
                                params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                params.y = initialY + (int) (event.getRawY() - initialTouchY);

                                //Update the layout with new X & Y coordinate
                                wm.updateViewLayout(chatHead, params);
                                break;
                            case MotionEvent.ACTION_UP:
                                // A release after a drag past the touch slop reaches the view as a
                                // cancel, so moving the icon is not a click.
                                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                                if (Math.abs(params.x - initialX) > slop || Math.abs(params.y - initialY) > slop)
                                    event.setAction(MotionEvent.ACTION_CANCEL);
                                break;
                        }
                        // Returning false lets the view handle the event as well, so a tap and a
                        // long press still reach the click and long-click listeners.
                        return false;
                    }
                });
            } catch (Exception e) {}

            chatHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    sendBroadcast(new Intent("com.welrotor.android.voicify.REQUEST_VOICIFY"));
                }
            });

            if (prefs.getInt("floating_long", 0) != 0) {
                chatHead.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        // The notification is posted before stopping, so its buttons are left to
                        // bring the service back or close it.
                        createNotification();
                        voicifyFloating.this.stopSelf();
                        // Returning true consumes the long press, so the release is not also a click.
                        return true;
                    }
                });
            }
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Same id as createNotification uses, so this removes a pause notification left from
            // an earlier long press.
            notificationManager.cancel(3398);

            if(chatHead != null) wm.removeView(chatHead);
        }

        if (prefs.getInt("notification", 0) == 0 && prefs.getInt("floating", 0) == 0) {
            this.stopSelf();
        }
	}
	
	@Override
	public void onDestroy() {
        // Detaches the overlay so it does not outlive the service.
        if(chatHead != null) wm.removeView(chatHead);

		super.onDestroy();
	}
	
	public void createNotification() {        
		Intent launch = new Intent("com.welrotor.android.voicify.LAUNCH_VOICIFY");
        // Both pending intents use request code 0, but their different actions make them separate
        // intents, so one does not replace the other.
        PendingIntent plaunch = PendingIntent.getBroadcast(this, 0, launch, 0);
        Intent stop = new Intent("com.welrotor.android.voicify.KILL_VOICIFY");
        PendingIntent pstop = PendingIntent.getBroadcast(this, 0, stop, 0);

		Notification notification = new Notification.Builder(this)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.floating_pause_msg))
				.setSmallIcon(R.drawable.pause)
				.setAutoCancel(true)
				.setPriority(500)
                .addAction(R.drawable.check_no, getString(R.string.close), pstop)
				.addAction(R.drawable.check_yes, getString(R.string.launch), plaunch)
				.build();
		// Assigning replaces the builder's flags, keeping auto-cancel and adding the ongoing flag.
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
		
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

		// Posting again under id 3398 updates the existing notification rather than adding
		// another.
		notificationManager.notify(3398, notification);
	}
}
