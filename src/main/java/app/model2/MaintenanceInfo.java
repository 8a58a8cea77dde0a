/*
 * Caches a maintenance status code and an expiry time read from SharedPreferences; the service
 * counts as under maintenance only while the status is non-zero and the expiry still lies ahead.
 */
package app.model2;

import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.TimeZone;

public class MaintenanceInfo {
    private long expiresAt;
    private int maintenanceStatus;

    public MaintenanceInfo(SharedPreferences prefs) {
        this.maintenanceStatus = prefs.getInt("maintenanceInfo", 0);
        this.expiresAt = prefs.getLong("maintenaceInfoExpires", 0);
    }

    public int getMaintenanceStatus() {
        return this.maintenanceStatus;
    }

    public boolean isUnderMaintenance() {
        return this.maintenanceStatus != 0 && isMaintenanceActive();
    }

    public boolean isMaintenanceActive() {
        // getTimeInMillis gives epoch milliseconds whatever the time zone, so expiresAt is
        // compared as epoch ms; the default 0 always gives false, and expiresAt = now + 60000
        // stays true for one minute.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() < this.expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setMaintenanceStatus(int maintenanceStatus) {
        this.maintenanceStatus = maintenanceStatus;
    }

    public void save(SharedPreferences prefs) {
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("maintenanceInfo", this.maintenanceStatus);
        e.putLong("maintenaceInfoExpires", this.expiresAt);
        e.commit();
    }
}
