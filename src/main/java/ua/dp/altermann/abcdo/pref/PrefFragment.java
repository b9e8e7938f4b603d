/*
 * Builds the settings screen by stacking several XML preference resources one after another, with
 * a category header created in code before each group. After each group is loaded, some of its
 * preferences are bound to one shared change listener, which is also called once at once with the
 * stored value. The host activity must be MainActivity, because it is cast and told to switch its
 * floating button mode before anything is loaded.
 */
package ua.dp.altermann.abcdo.pref;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ua.dp.altermann.abcdo.MainActivity;
import ua.dp.altermann.abcdo.R;

/**
 * Основной фрагмент настроек
 */
public class PrefFragment extends PreferenceFragment {

    public static final String TAG = "setup";

    /**
     * Set in onCreate, so it is null until the fragment has been created.
     */
    MainActivity actMain;

    /**
     * One listener instance is shared by every bound preference, so whatever it keeps applies to
     * all of them.
     */
    Preference.OnPreferenceChangeListener prefChangeListener = new PrefChangeListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A host that is not MainActivity makes this cast throw ClassCastException.
        actMain = (MainActivity)getActivity();

        actMain.setFabMode(MainActivity.FAB_MODE_NONE);

        // каждый следующий ресурс добавляется в конец экрана настроек
        addPreferencesFromResource(R.xml.pref_layout);

        // заголовок категории добавляем так:
        PreferenceCategory hdrGeneral = new PreferenceCategory(getActivity());
        // The header is added to the screen before the next resource is loaded, so the preferences
        // that follow appear under it in screen order, not inside it as children.
        hdrGeneral.setTitle(R.string.pref_header_general);
        getPreferenceScreen().addPreference(hdrGeneral);

        addPreferencesFromResource(R.xml.pref_general);

        // Привязываем summary preference к его значению
        bindPreferenceSummaryToValue(findPreference("trash_day"));
        // Each key must already be on the screen from a loaded resource, or findPreference returns
        // null and the bind call fails on it.
        bindPreferenceSummaryToValue(findPreference("date_format"));
        bindPreferenceSummaryToValue(findPreference("time_format"));

        // заголовок категории добавляем так:
        PreferenceCategory hdrNotifications = new PreferenceCategory(getActivity());
        hdrNotifications.setTitle(R.string.pref_header_notifications);
        getPreferenceScreen().addPreference(hdrNotifications);

        addPreferencesFromResource(R.xml.pref_notification);

        // Привязываем summary preference к его значению
        bindPreferenceSummaryToValue(findPreference("notification_ringtone"));

        // заголовок категории добавляем так:
        PreferenceCategory hdrGeo = new PreferenceCategory(getActivity());
        hdrGeo.setTitle(R.string.pref_header_geo);
        getPreferenceScreen().addPreference(hdrGeo);

        addPreferencesFromResource(R.xml.pref_geo);

        // Привязываем summary preference к его значению
        bindPreferenceSummaryToValue(findPreference("geo_target_radius"));
        bindPreferenceSummaryToValue(findPreference("geo_target_radius_gps_enable"));
        bindPreferenceSummaryToValue(findPreference("geo_interval_check_loc"));
        bindPreferenceSummaryToValue(findPreference("geo_distance_check_loc"));

        // Bound with the other geo keys because it lives in the same resource.
        bindPreferenceSummaryToValue(findPreference("geo_default_map_zoom"));
    }

    /*
    назначает слушатель изменений и сразу передаёт ему текущее сохранённое значение
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // The listener is set first, so later user edits reach it as well as the call below.
        preference.setOnPreferenceChangeListener(prefChangeListener);
        // A key with nothing stored passes an empty string. getString throws ClassCastException if
        // the stored value is not a String, so only string-valued preferences can be bound this
        // way.
        prefChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes straight through to the superclass, so the standard preference list layout is
        // used.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
