/*
 * Builds a full-screen settings screen from a JSON array passed in the intent. createPreferences
 * points storage at a shared preferences file named after the package, adds two categories, and
 * turns each array entry into a switch or text preference keyed by its Name. Titles come from a
 * matching string resource when one exists, otherwise the name itself. The action bar's home
 * button closes the activity.
 */
package com.renratia.hairsalonmeplugin.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.renratia.hairsalonmeplugin.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(11)
@SuppressLint("NewApi") 
public class HairSalonSettingActivity extends PreferenceActivity {
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        try {
			// Any exception during action bar setup is caught, and the screen opens without those
			// changes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				requestWindowFeature(Window.FEATURE_ACTION_BAR);
				getActionBar().setDisplayHomeAsUpEnabled(true);
                ((ImageView) findViewById(android.R.id.home)).setPadding(20, 0, 5, 0);
			}
		} catch (Exception e) {
			
		}
                
		overridePendingTransition(R.anim.fade_in, R.anim.none);

		PreferenceScreen preferenceScreen = createPreferences();
		setPreferenceScreen(preferenceScreen);
		
		ListView lv = getListView();
		
		// Stops the listview from showing an opaque background when scrolling
		lv.setCacheColorHint(Color.TRANSPARENT);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item){
        // Home closes the screen; every other item gets default handling.
        boolean bItemSelected = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
        	bItemSelected=super.onOptionsItemSelected(item);
        }
        return bItemSelected;
    }
	
	/**
	 * Each JSON entry needs Name (string) and Type (int); DefaultValue may be any JSON value.
	 */
	public static final String EXTRA_SETTINGS_JSON = "com.renratia.settings.json";
	protected static final String SETTING_FIELD_NAME = "Name";
	protected static final String SETTING_FIELD_TYPE = "Type";
		protected static final String SETTING_FIELD_DEFAULT = "DefaultValue";
		/**
		 * Type codes; any other value produces no preference for that entry.
		 */
		protected static final int SETTING_TYPE_TOGGLE = 1;
		protected static final int SETTING_TYPE_TEXT = 2;
	
	@SuppressWarnings("deprecation")
	private	PreferenceScreen createPreferences (){
	    // Set before any preference is created so every key below persists to the file named after
	    // the package.
	    getPreferenceManager().setSharedPreferencesName(getPackageName());
		PreferenceScreen	root = getPreferenceManager().createPreferenceScreen(getApplicationContext());

		String	jsonSettings = getIntent().getExtras().getString(EXTRA_SETTINGS_JSON);

			{
					PreferenceCategory psc = new PreferenceCategory(this);

	                psc.setTitle("SETTINGS");

	                root.addPreference(psc);
	            }

			{
					PreferenceCategory psc = new PreferenceCategory(this);

	                psc.setTitle("SAVE SNAPSHOTS IN CAMERA ROLL");

	                root.addPreference(psc);
	            }
			
		
			try {
					// A JSONException, such as a missing Name or Type, ends the loop; preferences
					// added before it stay.
					JSONArray	js = new JSONArray(jsonSettings);

					for (int i = 0; i < js.length(); i++) {
							JSONObject	jd = js.getJSONObject(i);
							System.out.println(jd.toString());

							String setName = jd.getString(SETTING_FIELD_NAME);
							int type = jd.getInt(SETTING_FIELD_TYPE);

							Preference pr = null;

							switch (type) {
									case SETTING_TYPE_TOGGLE:
										pr = new TocaSwitchPreference(this);
										break;

									case SETTING_TYPE_TEXT:
										pr = new TocaEditTextPreference(this);
										break;
								}

							if (pr != null) {
									{
											pr.setDefaultValue(jd.get(SETTING_FIELD_DEFAULT));
										}
								
									pr.setKey(setName);

									// Looks up a string resource named Name + ".title" in this
									// package; getIdentifier returns 0 when there is none.
									int resId = getResources().getIdentifier(setName + ".title", "string", getPackageName());

									if (resId != 0) {
											// Placement below goes by array index, so if entry 0
											// has an unknown type the first category stays empty.
											pr.setTitle(resId);
										} else {
											pr.setTitle(setName);
										}

									// The first setting goes in the settings category, the rest in the snapshot category
									if (i==0) {
										((PreferenceCategory)root.getPreference(0)).addPreference(pr);
									} else {
										((PreferenceCategory)root.getPreference(1)).addPreference(pr);
									}
								}
				}

			} catch (JSONException e) {
					e.printStackTrace();
			}

		return	root;
	}
	
	/**
	 * Checkbox preference drawn with a switch widget that stores its state as int 1 or 0 instead
	 * of a boolean. Switch changes go through callChangeListener and are reverted when a listener
	 * refuses them.
	 */
	private class TocaSwitchPreference extends CheckBoxPreference
	{
		private final Listener mListener = new Listener();
		
		public TocaSwitchPreference(Context context)
		{
			super(context);
			
			// The row itself does not toggle; only the bound switch changes the value.
			setSelectable(false);
			setWidgetLayoutResource(R.layout.defaultswitch);
		}

	    @Override
	    protected boolean persistBoolean(boolean value) {
	    	return super.persistInt(value ? 1 : 0);
	    }

	    @Override
	    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
	    	// Reads 1 as true and any other stored int as false; the default maps the same way.
	    	return super.getPersistedInt(defaultReturnValue ? 1 : 0) == 1;
	    }
		
		/**
		 * {@inheritDoc}
		 */
		@SuppressLint("ResourceAsColor")
		@Override
		protected void onBindView(View view)
		{
			super.onBindView(view);
			
			CompoundButton switchWidget = (CompoundButton) view.findViewById(R.id.defaultswitch);
			if (switchWidget != null)
			{
				// Syncs the widget to the stored state on every bind before listening for changes.
				switchWidget.setChecked(isChecked());
				switchWidget.setOnCheckedChangeListener(mListener);
			}
		}
			
		private class Listener implements CompoundButton.OnCheckedChangeListener
		{			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (!callChangeListener(isChecked))
				{
					// Listener didn't like it, change it back
					buttonView.setChecked(!isChecked);
					return;
				}

				System.out.println("Switch state");
				// setChecked stores the new state through persistBoolean, i.e. as 1 or 0.
				setChecked(isChecked);
			}
		}
	}
	
	private class TocaEditTextPreference extends EditTextPreference {

		/**
		 * onBindView only calls the superclass, so this behaves as a plain EditTextPreference.
		 */
		public TocaEditTextPreference(Context context) {
			super(context);
		}
		
		@Override
		protected void onBindView(View view)
		{
			super.onBindView(view);
			
		}

		
	}
}
