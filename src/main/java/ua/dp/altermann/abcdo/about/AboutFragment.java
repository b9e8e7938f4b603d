/*
 * Shows the app's about screen. onCreate keeps the host activity, cast to MainActivity. The
 * fragment lifecycle calls onCreateView after onCreate, and onCreateView uses that reference to
 * hide the FAB before it fills the text view from R.string.info.
 */
package ua.dp.altermann.abcdo.about;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ua.dp.altermann.abcdo.MainActivity;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.alt.AltLog;

public class AboutFragment extends Fragment {

    public static final String TAG = "about";   // TAG name
    protected MainActivity actMain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AltLog.d("App", "AboutFragment.onCreate(" + hashCode() + ")");

        // The cast throws ClassCastException if the fragment is attached to any other activity.
        actMain = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AltLog.d("App", "AboutFragment.onCreateView(" + hashCode() + ")");

        actMain.setFabMode(MainActivity.FAB_MODE_NONE);

        View v = inflater.inflate(R.layout.frg_about, container, false);

        TextView tvAbout = (TextView) v.findViewById(R.id.tvAbout);
        // Html.fromHtml turns the string's markup into styled text, so the resource can carry
        // links and formatting.
        tvAbout.setText(Html.fromHtml(getResources().getString(R.string.info)));

        return v;
    }

}
