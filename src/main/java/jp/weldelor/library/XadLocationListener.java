/*
 * Callback receiving each fix from XadLocation with coordinates already extracted.
 */
package jp.weldelor.library;

import android.location.Location;

public interface XadLocationListener {
	public void onLocationChanged(XadLocation xadLocation, Location location, double latitude, double longitude, double altitude);
}
