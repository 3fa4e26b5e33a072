/*
 * Settings screen built from R.xml.setting and stored in the private SharedPreferences file
 * "rent_setting". The zoom checkbox starts from RentData.getShowZoom, and onPreferenceChange
 * writes each toggle back to RentData. The city entry shows the current city, or the default city
 * string when none is set, and opens SelectCityActivity on click. onResume rebuilds that title so
 * a city picked there appears on return.
 */
package com.draratia.android.rent.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.draratia.android.common.app.AbsPreferenceActivity;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.city.SelectCityActivity;

public class SettingActivity extends AbsPreferenceActivity
    implements Preference.OnPreferenceChangeListener {

    PreferenceManager mManager;
    private CheckBoxPreference mChoiceZoomButton;
    private Preference mSelectCityButton;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.enableMobClick(true);
        super.onCreate(savedInstanceState);
        mManager = this.getPreferenceManager();
        // Name and mode must be set before addPreferencesFromResource so that the inflated
        // preferences read and write this file.
        mManager.setSharedPreferencesName("rent_setting");
        mManager.setSharedPreferencesMode(MODE_PRIVATE);
        addPreferencesFromResource(R.xml.setting);
        mChoiceZoomButton = (CheckBoxPreference)findPreference("show_map_zoom_button");
        mChoiceZoomButton.setChecked(RentData.getShowZoom(this));
        mChoiceZoomButton.setOnPreferenceChangeListener(this);

        mSelectCityButton = findPreference("setting_select_city");

        String city = RentData.getCurrentCity(SettingActivity.this);
        // A null or empty stored city falls back to the default city string for the title.
        if(city == null || city.length() == 0) {
            city = getString(R.string.defalut_city);
        }

        mSelectCityButton.setTitle(
                String.format(getString(R.string.setting_select_city_pattern), city));


        mSelectCityButton.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    // Preference.OnPreferenceChangeListener 并没有onPreferenceClick
                    public boolean onPreferenceClick(Preference p) {
                        selectCity();
                        // Returning false leaves the click not marked as handled, so the
                        // preference's normal click processing still runs.
                        return false;
                    }
                }
        );
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only Boolean values from the zoom checkbox are copied to RentData. Returning true
        // accepts every change, so the checkbox state updates.
        if( preference == mChoiceZoomButton && (newValue instanceof Boolean)) {
            Boolean showZoom = (Boolean) newValue;
            RentData.setShowZoom(this, showZoom);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputed here because onCreate runs only once, while a city chosen in
        // SelectCityActivity takes effect when this screen resumes.
        String city = RentData.getCurrentCity(SettingActivity.this);
        if(city == null || city.length() == 0) {
            city = getString(R.string.defalut_city);
        }

        mSelectCityButton.setTitle(
                String.format(getString(R.string.setting_select_city_pattern), city));
    }

    void selectCity() {
        Intent i = new Intent(this, SelectCityActivity.class);
        this.startActivity(i);
    }
}
