/*
 * Loads the place actions of tasks that are not deleted in the background and shows each one as a
 * yellow marker titled with its task's title. The callback hands out the inner loader. When the
 * cursor arrives, it reads each row's "data" text and matches ActionGeo.PCRE_GEO against it to
 * take two numbers for the marker position. The GoogleMap given at construction receives every
 * marker.
 */
package ua.dp.altermann.abcdo.map;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.model.Action;
import ua.dp.altermann.abcdo.model.ActionGeo;
import ua.dp.altermann.abcdo.model.Task;
import ua.dp.altermann.abcdo.provider.MainUriEnum;

public class ActionCLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
    protected Context cntx;
    protected GoogleMap map;

    public ActionCLoaderCallback(Context cntx, GoogleMap map) {
        this.cntx = cntx;
        this.map = map;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        AltLog.d("App", "ActionCLoaderCallback.onCreateLoader(" + id + ", " + bundle + ")");
        // The id and bundle are only logged, so every id gets the same kind of loader.
        return new ActionCLoader(cntx);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor crs) {
        AltLog.d("App", "ActionCLoaderCallback.onLoadFinished()");
        // No marker is added when the map is null or the cursor has no rows.
        if (map != null && crs.moveToFirst()) {
            do {
                String taskTitle = crs.getString(crs.getColumnIndex("title"));
                String actData = crs.getString(crs.getColumnIndex("data"));
                Pattern pattern = Pattern.compile(ActionGeo.PCRE_GEO, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(actData);
                // find() takes the first match anywhere in the data. Group 1 becomes the latitude
                // and group 2 the longitude, and a row with no match gets no marker.
                if (matcher.find()) {
                    map.addMarker(new MarkerOptions()
                            .title(taskTitle)
                            .position(new LatLng(Double.valueOf(matcher.group(1)), Double.valueOf(matcher.group(2))))
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW))
                    );
                }
            } while (crs.moveToNext());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing is removed here, so markers already added stay on the map.
        AltLog.d("App", "ActionCLoaderCallback.onLoaderReset()");
    }
    
    /**
     * Queries actions joined with their tasks, keeping only rows whose task is not deleted and
     * whose action is a place action (TYPE_GEO). The cursor must provide "title" and "data"
     * columns.
     */
    public static class ActionCLoader extends CursorLoader {
        Context cntx;

        public ActionCLoader(Context cntx) {
            super(cntx);
            this.cntx = cntx;
        }

        @Override
        public Cursor loadInBackground() {
            // The deleted column is qualified with the alias t, so the ACTION_WITH_TASK query must
            // expose a table under that alias.
            String where = "t.deleted=? AND " +
                    "type=?";
            String[] whereArg = new String[]{String.valueOf(Task.NOT_DELETED), String.valueOf(Action.TYPE_GEO)};
            return cntx.getContentResolver().query(MainUriEnum.ACTION_WITH_TASK.uri, null, where, whereArg, null);
        }
    }
}
