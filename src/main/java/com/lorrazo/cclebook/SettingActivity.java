package com.lorrazo.cclebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.data.Language;
import com.lorrazo.cclebook.utils.Utils;

/**
 * Settings: the mobile-data tip (prefs "setting_tip"/"wifi_tip"), the app language, the FAQ and
 * the version.
 */
public class SettingActivity extends NavigationActivity {

	private static final int[] LANGUAGE_BOXES = {R.id.cb_language_zh, R.id.cb_language_hk, R.id.cb_language_en};
	private static final Language[] LANGUAGES = {Language.SIMPLIFIED_CHINESE, Language.TRADITIONAL_CHINESE, Language.ENGLISH};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		final SharedPreferences tips = getSharedPreferences("setting_tip", MODE_PRIVATE);
		CheckBox wifiBox = (CheckBox) findViewById(R.id.wifi_checkBox);
		wifiBox.setChecked(tips.getBoolean("wifi_tip", true));
		wifiBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				tips.edit().putBoolean("wifi_tip", isChecked).commit();
			}
		});

		// Config.language holds "cn" (traditional, the default) until a language is chosen.
		for (int i = 0; i < LANGUAGES.length; i++) {
			final Language language = LANGUAGES[i];
			CheckBox box = (CheckBox) findViewById(LANGUAGE_BOXES[i]);
			box.setChecked(language.name().equals(Config.language)
					|| (language == Language.TRADITIONAL_CHINESE && Config.language.equals("cn")));
			box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchLanguage(language);
				}
			});
		}

		findViewById(R.id.btn_faq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, FAQActivity.class);
				intent.putExtra("title", getString(R.string.faq));
				startActivity(intent);
			}
		});

		((TextView) findViewById(R.id.about_version_code)).setText("V" + Utils.getVersionName(this));
	}

	/** Saves and applies the language, then restarts the main screen so every text is reloaded. */
	private void switchLanguage(Language language) {
		for (int i = 0; i < LANGUAGES.length; i++) {
			((CheckBox) findViewById(LANGUAGE_BOXES[i])).setChecked(LANGUAGES[i] == language);
		}
		if (language.name().equals(CacheHandler.getInstance().getLocalLanguage(this))) {
			return;
		}
		CacheHandler.getInstance().saveLocalLanguage(this, language.name());
		Utils.switchLanguage(this, getLocale(language.name()));
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
