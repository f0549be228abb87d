/*
 * Edits one cheat on a preference screen and hands it back to the caller as the activity result.
 * onCreate fills the type, name and code preferences from saved state or from the launching
 * intent, and each later change refreshes that preference's summary and marks the form modified.
 * Saving is reached from the save menu item or the back key. It turns the typed code text into
 * "ADDRESS VALUE" hex pairs for the chosen or auto-detected type, then shows an error or limit
 * dialog, or returns RESULT_OK with the pairs. An unmodified form just finishes without setting a
 * result.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.zalvevik.gbafree.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

@SuppressWarnings("deprecation")
public class EditCheatActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	/**
	 * Index of the cheat being edited, or -1 for a new cheat; it is passed back unchanged in the
	 * result intent.
	 */
	private int cheatIndex;
	private ListPreference typePref;
	private EditTextPreference namePref;
	private EditTextPreference codePref;
	/**
	 * Set by any preference change and kept across recreation; while false, saveCheat skips
	 * parsing and simply finishes.
	 */
	private boolean modified;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		cheatIndex = intent.getIntExtra("cheatIndex", -1);
		setTitle(cheatIndex >= 0 ? R.string.edit_cheat : R.string.new_cheat);

		addPreferencesFromResource(R.xml.new_cheat);
		typePref = (ListPreference)findPreference("cheatType");
		namePref = (EditTextPreference)findPreference("cheatName");
		codePref = (EditTextPreference)findPreference("cheatCode");
		// Saved state wins over intent extras, so edits made before a recreation are not
		// overwritten by the original cheat.
		if (savedInstanceState != null) {
			modified = savedInstanceState.getBoolean("cheatModified");
			typePref.setValue(savedInstanceState.getString("cheatType"));
			namePref.setText(savedInstanceState.getString("cheatName"));
			codePref.setText(savedInstanceState.getString("cheatCode"));
		} else if (cheatIndex >= 0) {
			typePref.setValue(intent.getStringExtra("cheatType"));
			namePref.setText(intent.getStringExtra("cheatName"));
			// The stored cheat is an array of code lines; it is joined with newlines so the whole
			// cheat can be edited as one text field.
			codePref.setText(joinCodes(intent.getStringArrayExtra("cheatCode")));
		}

		updateSummary(typePref, typePref.getEntry());
		updateSummary(namePref, namePref.getText());
		updateSummary(codePref, codePref.getText());
		typePref.setOnPreferenceChangeListener(this);
		namePref.setOnPreferenceChangeListener(this);
		codePref.setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean("cheatModified", modified);
		outState.putString("cheatType", typePref.getValue());
		outState.putString("cheatName", namePref.getText());
		outState.putString("cheatCode", codePref.getText());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.new_cheat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.menu_discard:
			finish();
			return true;
		case R.id.menu_save:
			saveCheat();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Dialog 1: invalid cheat code, dialog 100: full version required
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
		case 1:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.cheat_code_invalid)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		case 100:
			return Dialogs.createBuyFullDialog(this, R.string.buy_full_cheats);
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// The list preference reports its stored value, so the matching display entry is looked up
		// to show a label rather than the raw key.
		if (preference == typePref) {
			int i = typePref.findIndexOfValue((String)newValue);
			updateSummary(preference, typePref.getEntries()[i]);
		} else {
			updateSummary(preference, (String)newValue);
		}
		// Returning true lets the preference keep the new value.
		modified = true;
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Platforms before ECLAIR have no onBackPressed, so the back key is caught here to route
		// through the same save path.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK) {
			saveCheat();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
		// Back saves rather than discards; saveCheat finishes only when nothing changed or the
		// code parses to a single pair.
		saveCheat();
	}

	private void updateSummary(Preference preference, CharSequence value)
	{
		// Null or empty values show the "not set" text, so a blank field still has a visible
		// summary.
		if (value == null || value.length() == 0) {
			value = getString(R.string.field_not_set);
		}
		preference.setSummary(value);
	}

	private void saveCheat()
	{
		if (!modified) {
			finish();
			return;
		}

		String name = namePref.getText();
		String code = codePref.getText();
		String type = typePref.getValue();
		String[] codes = null;

		// A null code leaves codes null, which shows the invalid-code dialog.
		if (code != null) {
			// When "auto" is chosen, the detected type is what goes into the result; if detection
			// fails, type is null, no branch below matches and the code counts as invalid.
			if ("auto".equals(type)) {
				type = detectCodeType(code);
			}
			if ("raw".equals(type)) {
				codes = parseRawCodes(code);
			} else if ("gs1".equals(type) || "gs3".equals(type)) {
				// GameShark codes use an 8-digit address and 8-digit value, CodeBreaker an 8-digit
				// address and 4-digit value.
				codes = parseCodes(code, 8, 8);
			} else if ("cb".equals(type)) {
				codes = parseCodes(code, 8, 4);
			}
		}

		if (codes == null) {
			showDialog(1);
		} else if (codes.length > 1) {
			showDialog(100);
		} else {
			setResult(RESULT_OK,
					new Intent()
					.putExtra("cheatIndex", cheatIndex)
					.putExtra("cheatType", type)
					.putExtra("cheatName", name)
					.putExtra("cheatCode", codes));
			finish();
		}
	}

	/**
	 * Empty array gives null; for example {"A", "B"} gives "A\nB".
	 */
	public static String joinCodes(String[] codes)
	{
		String joined;
		if (codes.length == 0) {
			joined = null;
		} else if (codes.length == 1) {
			joined = codes[0];
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(codes[0]);
			for (int i = 1; i < codes.length; ++i) {
				sb.append("\n");
				sb.append(codes[i]);
			}
			joined = sb.toString();
		}
		return joined;
	}

	/**
	 * Only uppercase letters count, so callers upper-case text before checking.
	 */
	private static boolean isHexChar(char c)
	{
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
	}

	/**
	 * An empty string passes, since the loop never runs.
	 */
	private static boolean isHexString(String text)
	{
		for (int i = 0; i < text.length(); ++i) {
			if (!isHexChar(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Guesses the format from the length of the first whitespace-separated token and, if that is
	 * 8, of the second. For example "82000000 0063" gives 8 then 4, so "cb"; a single 16-character
	 * token gives "gs3"; 10, 11, 13 or 17 characters give "raw". Any other length leaves null.
	 */
	private static String detectCodeType(String text)
	{
		String type;
		StringTokenizer tokenizer = new StringTokenizer(text);
		try {
			type = null;
			switch (tokenizer.nextToken().length()) {
			case 8:
				switch (tokenizer.nextToken().length()) {
				case 8: type = "gs3"; break;
				case 4: type = "cb"; break;
				case 2: type = "raw"; break;
				}
				break;
			case 17: type = "raw"; break;
			case 16: type = "gs3"; break;
			case 13: type = "raw"; break;
			case 12: type = "cb"; break;
			case 11: type = "raw"; break;
			case 10: type = "raw"; break;
			}
		} catch (NoSuchElementException ex) {
			type = null;
		}
		return type;
	}

	/**
	 * Accepts, per code, an 8-character address followed by a separate 2-, 4- or 8-character
	 * value, or one token holding both, either with a colon at index 8 (lengths 11, 13, 17) or
	 * without one (10, 12, 16). For example "02000000:FF" becomes "02000000 FF". Any malformed
	 * token, or text with no tokens, makes the whole result null.
	 */
	private static String[] parseRawCodes(String text)
	{
		ArrayList<String> codes = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(text);
		while (tokenizer.hasMoreTokens()) {
			String code1 = tokenizer.nextToken();
			String code2;
			switch (code1.length()) {
			case 8:
				if (!tokenizer.hasMoreTokens()) {
					return null;
				}
				code2 = tokenizer.nextToken();
				int codeLen2 = code2.length();
				if (codeLen2 != 2 && codeLen2 != 4 && codeLen2 != 8) {
					return null;
				}
				break;
			case 11:
			case 13:
			case 17:
				// Address and value separated by a colon
				if (code1.charAt(8) != ':') {
					return null;
				}
				code2 = code1.substring(9);
				code1 = code1.substring(0, 8);
				break;
			case 10:
			case 12:
			case 16:
				code2 = code1.substring(8);
				code1 = code1.substring(0, 8);
				break;
			default:
				return null;
			}

			// Locale.US keeps the upper-casing independent of the device locale before the hex
			// check.
			code1 = code1.toUpperCase(Locale.US);
			code2 = code2.toUpperCase(Locale.US);
			if (!isHexString(code1) || !isHexString(code2)) {
				return null;
			}

			codes.add(code1 + " " + code2);
		}
		if (codes.size() == 0) {
			return null;
		}
		return codes.toArray(new String[0]);
	}

	/**
	 * Each code is either one token of codeLen1 + codeLen2 characters, split after codeLen1, or
	 * two tokens of exactly those lengths. With 8 and 4, both "820000000063" and "82000000 0063"
	 * give "82000000 0063"; any other shape or non-hex digit makes the result null.
	 */
	private static String[] parseCodes(String text, int codeLen1, int codeLen2)
	{
		ArrayList<String> codes = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(text);
		while (tokenizer.hasMoreTokens()) {
			String code1 = tokenizer.nextToken();
			String code2;
			if (code1.length() == codeLen1 + codeLen2) {
				code2 = code1.substring(codeLen1);
				code1 = code1.substring(0, codeLen1);
			} else if (code1.length() == codeLen1) {
				if (!tokenizer.hasMoreTokens()) {
					return null;
				}
				code2 = tokenizer.nextToken();
				if (code2.length() != codeLen2) {
					return null;
				}
			} else {
				return null;
			}

			code1 = code1.toUpperCase(Locale.US);
			code2 = code2.toUpperCase(Locale.US);
			if (!isHexString(code1) || !isHexString(code2)) {
				return null;
			}

			codes.add(code1 + " " + code2);
		}
		if (codes.size() == 0) {
			return null;
		}
		return codes.toArray(new String[0]);
	}
}
