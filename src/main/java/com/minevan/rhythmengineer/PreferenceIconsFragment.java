/*
 * Builds the settings screen from R.xml.preferences and gives each pattern preference an icon,
 * looking each key up by name and skipping any key not present in that resource. Keys starting
 * with u reuse the drawable of the same key without the u, so both sets of choices show matching
 * pictures. Everything runs in one try whose catch ignores any exception, so a failure stops the
 * remaining icons from being set without any message.
 */
package com.minevan.rhythmengineer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * Suppresses lint's check that calls exist on the app's minimum API level, for this whole class.
 */
@SuppressLint("NewApi")
public class PreferenceIconsFragment extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// Icons can be set only after this resource is inflated, because findPreference
			// searches the preferences it creates.
			addPreferencesFromResource(R.xml.preferences);


			// customPref is reused for every lookup; each pair of lines fetches one key and sets
			// one icon.
			Preference customPref = findPreference("i4");
			// The null check lets the XML leave out a key without breaking the icons of the other
			// keys.
			if (customPref != null) customPref.setIcon(R.drawable.i4);

			customPref = findPreference("ipause4");
			if (customPref != null) customPref.setIcon(R.drawable.ipause4);

			customPref = findPreference("i88");
			if (customPref != null) customPref.setIcon(R.drawable.i88);

			customPref = findPreference("i8p");
			if (customPref != null) customPref.setIcon(R.drawable.i8p);

			customPref = findPreference("ip8");
			if (customPref != null) customPref.setIcon(R.drawable.ip8);

			customPref = findPreference("i16161616");
			if (customPref != null) customPref.setIcon(R.drawable.i16161616);

			customPref = findPreference("i888");
			if (customPref != null) customPref.setIcon(R.drawable.i888);

			customPref = findPreference("i161616p");
			if (customPref != null) customPref.setIcon(R.drawable.i161616p);

			customPref = findPreference("i16168");
			if (customPref != null) customPref.setIcon(R.drawable.i16168);

			customPref = findPreference("i1616p16");
			if (customPref != null) customPref.setIcon(R.drawable.i1616p16);

			customPref = findPreference("i16816");
			if (customPref != null) customPref.setIcon(R.drawable.i16816);

			customPref = findPreference("i1616p");
			if (customPref != null) customPref.setIcon(R.drawable.i1616p);

			customPref = findPreference("i81616");
			if (customPref != null) customPref.setIcon(R.drawable.i81616);

			customPref = findPreference("i168t");
			if (customPref != null) customPref.setIcon(R.drawable.i168t);

			customPref = findPreference("i8t16");
			if (customPref != null) customPref.setIcon(R.drawable.i8t16);

			customPref = findPreference("ip161616");
			if (customPref != null) customPref.setIcon(R.drawable.ip161616);

			customPref = findPreference("ip1616");
			if (customPref != null) customPref.setIcon(R.drawable.ip1616);

			customPref = findPreference("ipp16");
			if (customPref != null) customPref.setIcon(R.drawable.ipp16);

			// The three longest patterns have no u-prefixed counterpart below, so only the first
			// set gets these icons.
			customPref = findPreference("i1616161616");
			if (customPref != null) customPref.setIcon(R.drawable.i1616161616);

			customPref = findPreference("i161616161616");
			if (customPref != null) customPref.setIcon(R.drawable.i161616161616);

			customPref = findPreference("i16161616161616");
			if (customPref != null) customPref.setIcon(R.drawable.i16161616161616);


			// From here on, each u key takes the drawable of its plain twin: ui88, for example,
			// gets R.drawable.i88 just as i88 does.
			customPref = findPreference("ui4");
			if (customPref != null) customPref.setIcon(R.drawable.i4);

			customPref = findPreference("uipause4");
			if (customPref != null) customPref.setIcon(R.drawable.ipause4);

			customPref = findPreference("ui88");
			if (customPref != null) customPref.setIcon(R.drawable.i88);

			customPref = findPreference("ui8p");
			if (customPref != null) customPref.setIcon(R.drawable.i8p);

			customPref = findPreference("uip8");
			if (customPref != null) customPref.setIcon(R.drawable.ip8);

			customPref = findPreference("ui16161616");
			if (customPref != null) customPref.setIcon(R.drawable.i16161616);

			customPref = findPreference("ui888");
			if (customPref != null) customPref.setIcon(R.drawable.i888);

			customPref = findPreference("ui161616p");
			if (customPref != null) customPref.setIcon(R.drawable.i161616p);

			customPref = findPreference("ui16168");
			if (customPref != null) customPref.setIcon(R.drawable.i16168);

			customPref = findPreference("ui1616p16");
			if (customPref != null) customPref.setIcon(R.drawable.i1616p16);

			customPref = findPreference("ui16816");
			if (customPref != null) customPref.setIcon(R.drawable.i16816);

			customPref = findPreference("ui1616p");
			if (customPref != null) customPref.setIcon(R.drawable.i1616p);

			customPref = findPreference("ui81616");
			if (customPref != null) customPref.setIcon(R.drawable.i81616);

			customPref = findPreference("ui168t");
			if (customPref != null) customPref.setIcon(R.drawable.i168t);

			customPref = findPreference("ui8t16");
			if (customPref != null) customPref.setIcon(R.drawable.i8t16);

			customPref = findPreference("uip161616");
			if (customPref != null) customPref.setIcon(R.drawable.ip161616);

			customPref = findPreference("uip1616");
			if (customPref != null) customPref.setIcon(R.drawable.ip1616);

			customPref = findPreference("uipp16");
			if (customPref != null) customPref.setIcon(R.drawable.ipp16);
		}
		catch (Exception e)  {}
	}
}
