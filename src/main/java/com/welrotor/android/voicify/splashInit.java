/*
 * Runs the first-launch setup screen: when no speech recognizer is installed it offers to open the
 * store, on later launches it goes straight to MainActivity, and on the first launch it plays a
 * timed greeting, asks for the user's name by voice and then offers a tutorial. Each step is
 * scheduled with its own Handler delay measured from when it was posted, not from the previous
 * step, so the script's order comes entirely from the chosen millisecond values. The speech result
 * returns through onActivityResult, which reuses the yes/no buttons and text switcher set up in
 * onCreate. The name is stored under "voicify_user_name" and the "init_done" flag ends the
 * first-launch path.
 */
package com.welrotor.android.voicify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class splashInit extends Activity {
	private SharedPreferences prefs;
	private String mName;
	private TextView mYes, mNo;
	private ImageView mMsgImg;
    /**
     * Request code used both to launch speech recognition and to recognize its result in
     * onActivityResult.
     */
    private int REQUEST_NAME = 10010;
	private TextSwitcher textSwitcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The same preferences file holds the user name and the "init_done" flag that decides, on
        // later launches, whether the setup script is skipped.
        prefs = getSharedPreferences("voicify_prefs", Context.MODE_PRIVATE);

            setContentView(R.layout.splash_init);
            mYes = (TextView) findViewById(R.id.button_yes);
            mNo = (TextView) findViewById(R.id.button_no);

            textSwitcher = (TextSwitcher) findViewById(R.id.init_msg);
            textSwitcher.setInAnimation(this, R.anim.fadein);
            textSwitcher.setOutAnimation(this, R.anim.fadeout);

            mMsgImg = (ImageView) findViewById(R.id.msg_img);

            // Create the two TextViews the TextSwitcher alternates between
            TextView mText = new TextView(this);
            TextView mText2 = new TextView(this);

            setTextView(mText);
            setTextView(mText2);

            // Add both textViews to the TextSwitcher as the two children
            textSwitcher.addView(mText);
            textSwitcher.addView(mText2);
            // Runs only after the switcher has both children, because the scripted messages it may
            // schedule call setText on the switcher.
            checkVoiceRecognition();
	}

    /**
     * Posts a text change after time milliseconds on the UI thread's looper; nothing here cancels
     * it, so it still fires if the activity finishes first.
     */
    private void addHandlerForSwitcher(final int time, final String text) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                textSwitcher.setText(text);
            }
        }, time);
    }

    /**
     * Any non-null hideImage, such as the "a" the tutorial passes, fades the picture out with the
     * text change; the listener sets it GONE only after the animation ends, so it does not vanish
     * abruptly.
     */
    private void addHandlerForSwitcher(final int time, final String text, final String hideImage) {

        final Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);

        if (fadeOutAnimation != null) {
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    mMsgImg.setVisibility(View.GONE);
                }
            });
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                textSwitcher.setText(text);
                if (hideImage != null) mMsgImg.startAnimation(fadeOutAnimation);
            }
        }, time);
    }
	
	/**
	 * Swaps in the drawable imgid along with the text and fades it in; at the end of the animation
	 * the image is left VISIBLE, which undoes a GONE set by the hide-image overload.
	 */
	private void addHandlerForSwitcher(final int time, final String text, final int imgid) {

        final Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);

        if (fadeInAnimation != null) {
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    mMsgImg.setVisibility(View.VISIBLE);
                }
            });
        }

		Handler handler = new Handler();		
		handler.postDelayed(new Runnable() {	
            @Override
            public void run() {
				textSwitcher.setText(text);
                mMsgImg.setImageResource(imgid);
                mMsgImg.startAnimation(fadeInAnimation);
			}
		}, time);
	}

    /**
     * Opens the system speech recognizer after the delay, asking for up to 10 web-search-style
     * results; the isFinishing check keeps a prompt posted before the user left from opening a
     * recognizer over a closing screen.
     */
    private void addHandlerForVoice(final int time, final int requestCode) {       
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {	
            @Override
            public void run() {          	
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
                if (!isFinishing()) startActivityForResult(intent, requestCode);
			}
		}, time);
    }
    
    private void addHandlerForVisibility(final int time, final View view, final int visibility) {       

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {	
            @Override
            public void run() {          	
				view.setVisibility(visibility);				
			}
		}, time);
    }
    
    /**
     * Final tutorial step; the "init_done" flag is written even when the activity is finishing, so
     * the script is not replayed on the next launch.
     */
    private void callIntentHandler(final int time) {       
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {	
            @Override
            public void run() {          	
				if (!isFinishing()) startActivity(new Intent(splashInit.this, MainActivity.class));
                prefs.edit().putInt("init_done", 1).commit();
			}
		}, time);
    }

    // Apply the common look to a TextView shown by the TextSwitcher
    private void setTextView(TextView textView) {
        // Both switcher children get identical styling so the fade between them changes only the
        // text; setTextSize with a float uses sp units.
        textView.setTextColor(getResources().getColor(R.color.pearl));
        textView.setAllCaps(true);

        textView.setTextSize(35.0F);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code is handled; any result code other than OK or CANCELED, such as a
        // recognizer error, leaves the screen as it is.
        if (requestCode == REQUEST_NAME && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if (matches != null && !matches.isEmpty()) {             
                // The recognizer lists its results best match first, so only the top guess is
                // offered for confirmation.
                mName = matches.get(0);
                textSwitcher.setText(mName + "\n\n" + getString(R.string.init_right));
                this.mYes.setVisibility(View.VISIBLE);
                this.mNo.setVisibility(View.VISIBLE);

                mYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        mYes.setVisibility(View.GONE);
                        mNo.setVisibility(View.GONE);

                        // Capitalizes only the first letter and lowercases the rest, e.g. "jOHN
                        // sMITH" becomes "John smith".
                        String finalName = mName.substring(0, 1).toUpperCase() + mName.substring(1).toLowerCase();

                        prefs.edit().putString("voicify_user_name", finalName).commit();
                        showTutorial();
                    }
                });

                mNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        LayoutInflater inflater = getLayoutInflater();
                        // The edit dialog cannot be dismissed except by OK, so the user either
                        // saves a name or leaves the prompt open.
                        LinearLayout layoutIntent = (LinearLayout) inflater.inflate(R.layout.edittext_layout, null);
                        AlertDialog.Builder intentsBuilder = new AlertDialog.Builder(splashInit.this);
                        intentsBuilder.setTitle(getString(R.string.init_edit_name));

                        final EditText editText = (EditText) layoutIntent.findViewById(R.id.editText);
                        editText.setText(mName);
                        intentsBuilder.setView(layoutIntent);
                        intentsBuilder.setCancelable(false);

                        intentsBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // An empty entry saves nothing; the text is marked with an error
                                // instead.
                                if (editText.getText() != null && editText.getText().length() > 0) {
                                    mYes.setVisibility(View.GONE);
                                    mNo.setVisibility(View.GONE);

                                    mName = editText.getText().toString();
                                    String finalName = mName.substring(0, 1).toUpperCase() + mName.substring(1).toLowerCase();
                                    prefs.edit().putString("voicify_user_name", finalName).commit();
                                    showTutorial();
                                } else {
                                    editText.setError(getString(R.string.init_name_empty));
                                }
                            }
                        });

                        AlertDialog alertIntents = intentsBuilder.create();
                        alertIntents.show();
                    }
                });          	
            }

        } else if (requestCode == REQUEST_NAME && resultCode == RESULT_CANCELED) {  
            textSwitcher.setText(getString(R.string.init_name_cancel));
            
        	// A cancelled prompt shows a message and asks again after 3.5 seconds, so cancelling
        	// repeats the question rather than skipping it.
        	addHandlerForVoice(3500, REQUEST_NAME);
        }
        super.onActivityResult(requestCode, resultCode, data);	
    }

    /**
     * Replaces the name-confirmation listeners on the same two buttons, so after this call Yes
     * starts the tutorial and No goes to MainActivity.
     */
    private void showTutorial() {
        addHandlerForSwitcher(2500, getString(R.string.init_show_tutorial));

        this.mYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mYes.setVisibility(View.GONE);
                mNo.setVisibility(View.GONE);

                // Steps are 7 seconds apart; each drawable step fades a mock screenshot in and the
                // following "a" step fades it out, ending with MainActivity at 84.5 seconds.
                addHandlerForSwitcher(500, getString(R.string.init_tut_create));
                addHandlerForSwitcher(7500, getString(R.string.init_tut_create_one), R.drawable.mock3);
                addHandlerForSwitcher(14500, getString(R.string.init_tut_create_two), "a");
                addHandlerForSwitcher(21500, getString(R.string.init_tut_create_three), R.drawable.mock2);

                addHandlerForSwitcher(28500, getString(R.string.init_tut_use), "a");
                addHandlerForSwitcher(35500, getString(R.string.init_tut_use_one), R.drawable.mock1);

                addHandlerForSwitcher(42500, getString(R.string.init_tut_call_me), "a");
                addHandlerForSwitcher(49500, getString(R.string.init_tut_call_me_one), R.drawable.mock4);

                addHandlerForSwitcher(56500, getString(R.string.init_tut_premium), "a");
                addHandlerForSwitcher(63500, getString(R.string.init_tut_premium_one), R.drawable.mock5);

                addHandlerForSwitcher(70500, getString(R.string.init_tut_done), "a");
                addHandlerForSwitcher(77500, getString(R.string.init_tut_done_one));

                callIntentHandler(84500);
            }
        });

        this.mNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {               	
                // Skipping the tutorial marks setup done too, so the script does not run again.
                startActivity(new Intent(splashInit.this, MainActivity.class));
                prefs.edit().putInt("init_done", 1).commit();
            }
        });

        // Buttons reappear half a second after the tutorial question, which is shown at 2.5
        // seconds.
        addHandlerForVisibility(3000, mYes, View.VISIBLE);   
        addHandlerForVisibility(3000, mNo, View.VISIBLE);
    }
	
	public void checkVoiceRecognition() {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = null;
        // Counts activities that can handle a speech recognition intent; when the package manager
        // is null the list stays null and the screen does nothing further.
        if (pm != null)
            activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities != null) {
            if (activities.size() == 0) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
                builderSingle.setIcon(R.drawable.ic_launcher);
                builderSingle.setTitle(R.string.error);
                builderSingle.setMessage(getString(R.string.no_voice_support));

                // With no recognizer the app cannot work, so the dialog forces a choice: Cancel
                // closes the screen, OK opens a store page.
                builderSingle.setCancelable(false);

                builderSingle.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });

                builderSingle.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The market: link needs a store app; without one, the same page is opened
                        // by its web address.
                        try {
                            startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")));
                        }
                        dialog.cancel();
                    }
                });
                builderSingle.show();
            } else if (prefs.getInt("init_done", 0) == 0) {
                addHandlerForSwitcher(500, getString(R.string.init_hello));
                addHandlerForSwitcher(4500, getString(R.string.init_whoim));
                addHandlerForSwitcher(8500, getString(R.string.init_name));
                addHandlerForVoice(12500, REQUEST_NAME);
            } else {
                startActivity(new Intent(splashInit.this, MainActivity.class));
                finish();
            }
        }
	}
}
