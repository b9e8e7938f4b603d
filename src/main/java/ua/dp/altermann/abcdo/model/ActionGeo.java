/*
 * A location-bound action that runs by starting GeoService with an intent built by fillIntent.
 * When it is deleted with the from-service flag, it also binds to GeoService to drop the
 * registration kept under this action's id, then deletes its row and chain.
 */
package ua.dp.altermann.abcdo.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.bg.GeoService;

public class ActionGeo extends Action {
    /**
     * Matches two signed decimal numbers joined by a comma, e.g. "48.46,-35.04" gives groups
     * "48.46" and "-35.04"; "48,35" does not match because each number needs a dot and fraction
     * digits.
     */
    public static final String PCRE_GEO = "(-?\\d+\\.\\d+),(-?\\d+\\.\\d+)";
    public ActionGeo(Context cntx) {
        super(cntx);
    }

    public ActionGeo(Context cntx, int task_id, String data, Action next_action) {
        super(cntx, task_id, data, next_action);
    }
    @Override
    public String getReadable() {

        // Shows the notification description together with the raw stored data.
        return cntx.getResources().getString(
                R.string.act_action_desc,
                cntx.getResources().getString(R.string.act_notify_desc),
                getData()
        );
    }

    @Override
    public void run() {
        Intent intentG = fillIntent(new Intent(cntx, GeoService.class));
        cntx.startService(intentG);
    }
    @Override
    public int delete(boolean from_service) {
        if(from_service) {
            // Binding is asynchronous and uses flags 0, which does not create the service. The
            // registration is therefore removed later in onServiceConnected, after the row
            // deletion below has already returned.
            cntx.bindService(new Intent(cntx,
                    GeoService.class), new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {}

                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    GeoService service = ((GeoService.GeoServiceBinder) binder).getService();
                    // getId() is this ActionGeo's id; the connection unbinds itself once the
                    // removal is done.
                    service.removeIntent(getId());
                    cntx.unbindService(this);
                }
            }, 0);
        }

        return super.delete();
    }
    @Override
    public int getType() {
        return TYPE_GEO;
    }
}
