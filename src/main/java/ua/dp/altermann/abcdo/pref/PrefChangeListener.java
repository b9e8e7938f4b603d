package ua.dp.altermann.abcdo.pref;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.text.TextUtils;

/**
 * Shows a preference's value as its summary and accepts every change.
 */
public class PrefChangeListener implements Preference.OnPreferenceChangeListener {

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // A list shows the entry that belongs to the stored value.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else if (preference instanceof RingtonePreference) {
            // A ringtone shows its title; an empty value leaves the notification its default sound.
            Ringtone ringtone = TextUtils.isEmpty(stringValue) ? null
                    : RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
            preference.setSummary(ringtone != null ? ringtone.getTitle(preference.getContext()) : "");
        } else {
            preference.setSummary(stringValue);
        }

        return true;
    }
}
