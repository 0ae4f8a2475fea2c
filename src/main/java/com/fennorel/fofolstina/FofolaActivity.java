/*
 * Walks the user through setting up the Fofola keyboard in three steps: enable it in the system
 * input settings, make it the current keyboard through the input method picker, then close the
 * screen. onResume and the settings-screen result work out the step to show from the secure
 * settings. A timer polls every 500 ms to notice when the picker has come and gone. Two flags
 * carry the picker state from the click handler to the timer.
 */
package com.fennorel.fofolstina;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.Timer;
import java.util.TimerTask;

public class FofolaActivity extends Activity implements
		View.OnClickListener
{

	private RelativeLayout mLayoutRoot;

	private LinearLayout selectKeyboardLayout;
	private LinearLayout switchKeyboardLayout;
	private LinearLayout doneKeyboardLayout;

	private ImageView firstStepImage;
	private ImageView secondStepImage;
	private ImageView thirdStepImage;

	private ImageView pointerFirst;
	private ImageView pointerSecond;
	private ImageView pointerThird;

	private TextView titleTextView;
	private TextView descriptionTextView;

	private TimerTask timertask;
	private Timer timer;

	private InputMethodManager imeManager;

	/**
	 * Request code for the input settings screen, matched in onActivityResult.
	 */
	private static final int KEYBOARD_SETTINGS = 22;
	private static final int KEYBOARD_SUBTYPE_SETTINGS = 32;

	/**
	 * Set by the switch step just before the picker opens and never cleared, so after the first
	 * picker request any later loss of window focus counts as the picker being on screen.
	 */
	private boolean inputMethodPickerShowed = false;
	/**
	 * Set by the timer when the window loses focus with the picker requested; once set, every tick
	 * that finds the window focused again calls isEverythingSet.
	 */
	private boolean inputMethodSelected = false;

	private TextView descTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The SDK is initialised with the application context before activateApp logs the
		// activation event for this screen.
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		
		setContentView(R.layout.activity_fofola);
		
		mLayoutRoot = findViewById(R.id.mainLayout);

		selectKeyboardLayout = findViewById(R.id.selectKeyboardLayout);
		switchKeyboardLayout = findViewById(R.id.switchKeyboardLayout);
		doneKeyboardLayout = findViewById(R.id.doneKeyboardLayout);

		firstStepImage = findViewById(R.id.firstStepImage);
		secondStepImage = findViewById(R.id.secondStepImage);
		thirdStepImage = findViewById(R.id.thirdStepImage);

		pointerFirst = findViewById(R.id.pointerFirst);
		pointerSecond = findViewById(R.id.pointerSecond);
		pointerThird = findViewById(R.id.pointerThird);

		titleTextView = findViewById(R.id.titleTextView);
		descriptionTextView = findViewById(R.id.descriptionTextView);

		selectKeyboardLayout.setOnClickListener(this);
		switchKeyboardLayout.setOnClickListener(this);
		doneKeyboardLayout.setOnClickListener(this);

		descTextView = findViewById(R.id.descriptionImageView);
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/PosterizerKGRough.otf");
		descTextView.setTypeface(face);

		// Polling starts in onCreate, so it runs for the whole life of the activity until
		// isEverythingSet finds Fofola selected or the activity is destroyed.
		checkMyWindowHasFocus();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs each time the screen comes to the front, so changes made in settings or the picker
		// show up. Enabled but not default gives step two, enabled and default replaces that with
		// step three, and not enabled gives step one.
		if (isInputMethodEnabled())
		{
			selectKeyboardLayout.setVisibility(View.GONE);
			switchKeyboardLayout.setVisibility(View.VISIBLE);
			doneKeyboardLayout.setVisibility(View.GONE);
			setSecondPoint();

			if (isInputMethodDefault())
			{
				selectKeyboardLayout.setVisibility(View.GONE);
				switchKeyboardLayout.setVisibility(View.GONE);
				doneKeyboardLayout.setVisibility(View.VISIBLE);
				setThirdPoint();
			}
		} else
		{
			selectKeyboardLayout.setVisibility(View.VISIBLE);
			switchKeyboardLayout.setVisibility(View.GONE);
			doneKeyboardLayout.setVisibility(View.GONE);
			setFirstPoint();
		}
	}

	@Override
	protected void onDestroy()
	{
		// The poll started in onCreate ends with the screen.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		if (v == selectKeyboardLayout)
		{
			Intent callKeyboardSettings = new Intent(
					Settings.ACTION_INPUT_METHOD_SETTINGS);
			// The result comes back to onActivityResult under KEYBOARD_SETTINGS, and onResume runs
			// after it and checks both settings again.
			startActivityForResult(callKeyboardSettings, KEYBOARD_SETTINGS);
		} else if (v == switchKeyboardLayout)
		{
			// getSystemService can return null; then a toast reports the error and the picker flag
			// stays unset.
			imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imeManager != null)
			{
				// The flag is set before the picker appears, so the next tick that finds the
				// window without focus records a selection attempt.
				inputMethodPickerShowed = true;
				imeManager.showInputMethodPicker();
			} else
			{
				Toast.makeText(FofolaActivity.this, "Error", Toast.LENGTH_LONG)
						.show();
			}

		} else if (v == doneKeyboardLayout)
		{
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only moves from step one to step two; whether Fofola is also the default is left to
		// onResume, which runs after this callback.
		if (requestCode == KEYBOARD_SETTINGS)
		{
			if (isInputMethodEnabled())
			{
				selectKeyboardLayout.setVisibility(View.GONE);
				switchKeyboardLayout.setVisibility(View.VISIBLE);
				setSecondPoint();
			}
		}
	}

	/**
	 * Reads the colon-separated list of enabled input method ids, such as "a.b/.Ime:c.d/.Other",
	 * and unflattens each one. It returns true on the first whose package equals this app's, so
	 * any input method from this package counts.
	 */
	private boolean isInputMethodEnabled()
	{
		boolean found = false;

		String str = Settings.Secure.getString(
				getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);

		String[] inputMethodList = str.split(":");
		ComponentName myInputMethod = new ComponentName(this, Fofola.class);

		for (String string : inputMethodList)
		{
			ComponentName flatName = ComponentName.unflattenFromString(string);

			if (flatName != null)
			{
				if (flatName.getPackageName().equals(
						myInputMethod.getPackageName()))
				{
					found = true;
					break;
				}
			}
		}

		return found;
	}

	private boolean isInputMethodDefault()
	{
		// The current default input method id is unflattened the same way and compared by package
		// only, like isInputMethodEnabled.
		String current_selected_ime_id = Settings.Secure.getString(
				getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		ComponentName currentIME = ComponentName
				.unflattenFromString(current_selected_ime_id);
		ComponentName myInputMethod = new ComponentName(this, Fofola.class);

		return currentIME.getPackageName().equals(
				myInputMethod.getPackageName());
	}

	public void checkMyWindowHasFocus()
	{
		// The task runs on the Timer's own thread, so each tick posts its work to the UI thread
		// before it touches views or the flags.
		timertask = new TimerTask()
		{

			@Override
			public void run()
			{
				FofolaActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Two-phase check: focus lost while the picker was requested marks a
						// selection, and a later tick with focus back asks isEverythingSet whether
						// the chosen keyboard is Fofola.
						if (!mLayoutRoot.hasWindowFocus()
								&& inputMethodPickerShowed)
						{
							inputMethodSelected = true;
						} else if (mLayoutRoot.hasWindowFocus()
								&& inputMethodSelected)
						{
							isEverythingSet();
						}
					}
				});
			}
		};

		timer = new Timer();
		timer.schedule(timertask, 500, 500);
	}

	/**
	 * Both the task and the timer are cancelled once Fofola is the default keyboard, which stops
	 * the polling. Otherwise polling goes on and the check is repeated on the next tick, until
	 * onDestroy cancels the timer.
	 */
	private void isEverythingSet()
	{
		if (isInputMethodDefault())
		{
			if (timertask != null)
				timertask.cancel();
			if (timer != null)
				timer.cancel();

			switchKeyboardLayout.setVisibility(View.GONE);
			doneKeyboardLayout.setVisibility(View.VISIBLE);
			setThirdPoint();
		}
	}

	/**
	 * The three step setters differ only in which step image is highlighted, which title and
	 * description are shown and which pointer is visible.
	 */
	private void setFirstPoint()
	{
		firstStepImage.setImageResource(R.drawable.first_step_selected);
		secondStepImage.setImageResource(R.drawable.second_step);
		thirdStepImage.setImageResource(R.drawable.third_step);

		descriptionTextView.setText(R.string.firstStepDescription);
		titleTextView.setText(R.string.firstStepTitle);

		pointerFirst.setVisibility(View.VISIBLE);
		pointerSecond.setVisibility(View.INVISIBLE);
		pointerThird.setVisibility(View.INVISIBLE);
	}

	private void setSecondPoint()
	{
		firstStepImage.setImageResource(R.drawable.first_step);
		secondStepImage.setImageResource(R.drawable.second_step_selected);
		thirdStepImage.setImageResource(R.drawable.third_step);

		descriptionTextView.setText(R.string.secondStepDescription);
		titleTextView.setText(R.string.secondStepTitle);

		pointerFirst.setVisibility(View.INVISIBLE);
		pointerSecond.setVisibility(View.VISIBLE);
		pointerThird.setVisibility(View.INVISIBLE);
	}

	private void setThirdPoint()
	{
		firstStepImage.setImageResource(R.drawable.first_step);
		secondStepImage.setImageResource(R.drawable.second_step);
		thirdStepImage.setImageResource(R.drawable.third_step_selected);

		descriptionTextView.setText(R.string.thirdStepDescription);
		titleTextView.setText(R.string.thirdStepTitle);

		pointerFirst.setVisibility(View.INVISIBLE);
		pointerSecond.setVisibility(View.INVISIBLE);
		pointerThird.setVisibility(View.VISIBLE);
	}
}
