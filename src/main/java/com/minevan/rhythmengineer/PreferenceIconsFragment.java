package com.minevan.rhythmengineer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * Sets icons from code on each rhythm preference, which needs the Preference.setIcon API.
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
			// The whole body is in one try, so a failure here leaves every icon unset.
			addPreferencesFromResource(R.xml.preferences);


			Preference customPref = (Preference) findPreference("i4");
			// Keys missing from the preference XML are skipped.
			if (customPref != null) customPref.setIcon(R.drawable.i4);

			customPref = (Preference) findPreference("ipause4");
			if (customPref != null) customPref.setIcon(R.drawable.ipause4);

			customPref = (Preference) findPreference("i88");
			if (customPref != null) customPref.setIcon(R.drawable.i88);

			customPref = (Preference) findPreference("i8p");
			if (customPref != null) customPref.setIcon(R.drawable.i8p);

			customPref = (Preference) findPreference("ip8");
			if (customPref != null) customPref.setIcon(R.drawable.ip8);

			customPref = (Preference) findPreference("i16161616");
			if (customPref != null) customPref.setIcon(R.drawable.i16161616);

			customPref = (Preference) findPreference("i888");
			if (customPref != null) customPref.setIcon(R.drawable.i888);

			customPref = (Preference) findPreference("i161616p");
			if (customPref != null) customPref.setIcon(R.drawable.i161616p);

			customPref = (Preference) findPreference("i16168");
			if (customPref != null) customPref.setIcon(R.drawable.i16168);

			customPref = (Preference) findPreference("i1616p16");
			if (customPref != null) customPref.setIcon(R.drawable.i1616p16);

			customPref = (Preference) findPreference("i16816");
			if (customPref != null) customPref.setIcon(R.drawable.i16816);

			customPref = (Preference) findPreference("i1616p");
			if (customPref != null) customPref.setIcon(R.drawable.i1616p);

			customPref = (Preference) findPreference("i81616");
			if (customPref != null) customPref.setIcon(R.drawable.i81616);

			customPref = (Preference) findPreference("i168t");
			if (customPref != null) customPref.setIcon(R.drawable.i168t);

			customPref = (Preference) findPreference("i8t16");
			if (customPref != null) customPref.setIcon(R.drawable.i8t16);

			customPref = (Preference) findPreference("ip161616");
			if (customPref != null) customPref.setIcon(R.drawable.ip161616);

			customPref = (Preference) findPreference("ip1616");
			if (customPref != null) customPref.setIcon(R.drawable.ip1616);

			customPref = (Preference) findPreference("ipp16");
			if (customPref != null) customPref.setIcon(R.drawable.ipp16);

			customPref = (Preference) findPreference("i1616161616");
			if (customPref != null) customPref.setIcon(R.drawable.i1616161616);

			customPref = (Preference) findPreference("i161616161616");
			if (customPref != null) customPref.setIcon(R.drawable.i161616161616);

			customPref = (Preference) findPreference("i16161616161616");
			if (customPref != null) customPref.setIcon(R.drawable.i16161616161616);


			// The keys prefixed with "u" reuse the same drawables as their unprefixed
			// counterparts.
			customPref = (Preference) findPreference("ui4");
			if (customPref != null) customPref.setIcon(R.drawable.i4);

			customPref = (Preference) findPreference("uipause4");
			if (customPref != null) customPref.setIcon(R.drawable.ipause4);

			customPref = (Preference) findPreference("ui88");
			if (customPref != null) customPref.setIcon(R.drawable.i88);

			customPref = (Preference) findPreference("ui8p");
			if (customPref != null) customPref.setIcon(R.drawable.i8p);

			customPref = (Preference) findPreference("uip8");
			if (customPref != null) customPref.setIcon(R.drawable.ip8);

			customPref = (Preference) findPreference("ui16161616");
			if (customPref != null) customPref.setIcon(R.drawable.i16161616);

			customPref = (Preference) findPreference("ui888");
			if (customPref != null) customPref.setIcon(R.drawable.i888);

			customPref = (Preference) findPreference("ui161616p");
			if (customPref != null) customPref.setIcon(R.drawable.i161616p);

			customPref = (Preference) findPreference("ui16168");
			if (customPref != null) customPref.setIcon(R.drawable.i16168);

			customPref = (Preference) findPreference("ui1616p16");
			if (customPref != null) customPref.setIcon(R.drawable.i1616p16);

			customPref = (Preference) findPreference("ui16816");
			if (customPref != null) customPref.setIcon(R.drawable.i16816);

			customPref = (Preference) findPreference("ui1616p");
			if (customPref != null) customPref.setIcon(R.drawable.i1616p);

			customPref = (Preference) findPreference("ui81616");
			if (customPref != null) customPref.setIcon(R.drawable.i81616);

			customPref = (Preference) findPreference("ui168t");
			if (customPref != null) customPref.setIcon(R.drawable.i168t);

			customPref = (Preference) findPreference("ui8t16");
			if (customPref != null) customPref.setIcon(R.drawable.i8t16);

			customPref = (Preference) findPreference("uip161616");
			if (customPref != null) customPref.setIcon(R.drawable.ip161616);

			customPref = (Preference) findPreference("uip1616");
			if (customPref != null) customPref.setIcon(R.drawable.ip1616);

			customPref = (Preference) findPreference("uipp16");
			if (customPref != null) customPref.setIcon(R.drawable.ipp16);
		}
		catch (Exception e)  {}
	}
}
