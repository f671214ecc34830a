/*
 * Lists the saved voice actions for deletion, or offers to record the first one when none exist.
 * addList takes the entries from Utils.getActions and either shows yes/no buttons for the empty
 * case or a list whose tapped item asks for confirmation. Both answers on that prompt call addList
 * again to redraw. Yes on the empty prompt starts voice input with request code 1010, and
 * onActivityResult hands the lowercased alternatives to createActions as prediction_lists.
 */
package com.welrotor.android.voicify;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.welrotor.android.voicify.ui.VoicifyActivity;
import com.welrotor.android.voicify.utils.Utils;

import java.util.ArrayList;

public class manageActions extends VoicifyActivity {

	/**
	 * Same voicify_actions store that VoicifyResultActivity reads when matching.
	 */
	private SharedPreferences actions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actions = this.getSharedPreferences("voicify_actions", Context.MODE_PRIVATE);
		addHandlerForSwitcher(500, getString(R.string.hint_touch_to_delete));
		addList();
	}

	private void addList() {
		ArrayList<String> actionList = Utils.getActions(this);

		// Hides buttons left visible by an earlier confirmation before the list is redrawn.
		if (mYes.getVisibility() == View.VISIBLE) {
			mYes.setVisibility(View.GONE);
			mNo.setVisibility(View.GONE);
		}

		if (actionList.isEmpty()) {
			addHandlerForSwitcher(500, getString(R.string.actions_empty));
			addHandlerForVisibility(500, mYes, View.VISIBLE);
			addHandlerForVisibility(500, mNo, View.VISIBLE);
			mNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			mYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 1010 is the request code onActivityResult checks before opening
					// createActions.
					addHandlerForVoice(500, 1010);
				}
			});
		} else {
			// Calls Utils.getActions again rather than reusing actionList.
			addHandlerForList(1000, Utils.getActions(this),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final String actionSelected = parent.getItemAtPosition(position).toString();
							addHandlerForSwitcher(500, getString(R.string.delete_confirmation) + " " + actionSelected, "a");
							addHandlerForVisibility(500, mYes, View.VISIBLE);
							addHandlerForVisibility(500, mNo, View.VISIBLE);

							mYes.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Removes the phrase under each type suffix, since the list
									// shows it stripped. commit() writes synchronously, so the list
									// rebuilt next no longer shows it.
									SharedPreferences.Editor editor = actions.edit();
									for (String suffix : new String[] {"", "_voicify_app", "_voicify_call", "_voicify_sms", "_voicify_fixemail"}) {
										editor.remove(actionSelected + suffix);
									}
									editor.commit();
									addHandlerForSwitcher(0, getString(R.string.hint_touch_to_delete));
									addList();
								}
							});

							mNo.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									addHandlerForSwitcher(0, getString(R.string.hint_touch_to_delete));
									addList();
								}
							});
						}
					});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for 1010 opens createActions.
		if (requestCode == 1010 && resultCode == RESULT_OK) {
			ArrayList<String> textMatchList = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			ArrayList<String> finalList = new ArrayList<String>();
			// A null list leaves this activity open with nothing started.
			if (textMatchList != null ){

				for (String str : textMatchList) {
					// Each alternative is lowercased, so "Open Mail" is passed on as "open mail".
					finalList.add(str.toLowerCase());
				}

				Intent intent = new Intent(manageActions.this,
						createActions.class);
				intent.putExtra("prediction_lists",finalList);
				startActivity(intent);
				manageActions.this.finish();

			}

		} else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR)	{
			showToastMessage("Audio Error");
		} else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR)	{
			showToastMessage("Client Error");
		} else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
			showToastMessage("Network Error");
		}
		else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
			showToastMessage("No Match");
		} else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR){
			showToastMessage("Server Error");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	void showToastMessage(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

}
