/*
 * Wraps the Android LocationManager so a caller receives position fixes through an
 * XadLocationListener. initXadLocation must run first to fetch the system service.
 * startXadLocation then registers this object for updates from one provider or from every enabled
 * one, and onLocationChanged forwards each fix's latitude, longitude and altitude to the stored
 * listener. pauseLocation and releaseXadLocation undo the registration, with m_fStart preventing a
 * second start before a stop. Static helpers split decimal degrees into whole degrees, minutes and
 * seconds.
 */
package jp.weldelor.library;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.List;

public class XadLocation implements LocationListener {

	private Context m_Context = null;
	private LocationManager m_LocationManager = null;
	private XadLocationListener m_Listener = null;
	/**
	 * True between a successful start and the next pause; startXadLocation refuses to run while it
	 * is set.
	 */
	private boolean m_fStart = false;
	private Object m_objSync = new Object();

	public XadLocation(Context context) {
		this.m_Context = context;
		m_LocationManager = null;
		m_Listener = null;
		m_fStart = false;
	}

	/**
	 * Returns 0 on success or when already initialised, and -1 if the service lookup throws;
	 * startXadLocation returns -1 until this has succeeded.
	 */
	public int initXadLocation() {
		if (m_LocationManager != null) {
			return 0;
		}

		int nRet = 0;
		try {
			m_LocationManager = (LocationManager) m_Context.getSystemService(Context.LOCATION_SERVICE);
		}
		catch( Exception e ) {
			e.printStackTrace();
			nRet = -1;
		}

		return nRet;
	}

	/**
	 * Afterwards the manager is null, so initXadLocation must run again before another start.
	 */
	public void releaseXadLocation() {
		if (m_LocationManager == null) {
			return;
		}

		// ロケーションマネージャの停止
		pauseLocation();

		// オブジェクトの解放
		m_LocationManager = null;
		m_Listener = null;
		m_fStart = false;

		System.gc();
	}

	/**
	 * Returns -1 for a null listener, no manager, an active start, a missing permission or any
	 * exception; the time and distance limits pass straight to requestLocationUpdates.
	 */
	public int startXadLocation(String strLocation, long lMinTime, float lfMinDistance, XadLocationListener listener) {

		if (listener == null) {
			return -1;
		}
		if (m_LocationManager == null) {
			return -1;
		}
		if (m_fStart) {
			// 既に開始済
			return -1;
		}

		int nRet = -1;
		try {
			// The listener is stored before the permission checks, so after an early -1 it stays
			// set although no updates are registered.
			m_Listener = listener;

			if (strLocation.equals(LocationManager.GPS_PROVIDER)) {
				// GPSのみ
				if (ContextCompat.checkSelfPermission(m_Context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return -1;
				}
				m_LocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, lMinTime, lfMinDistance, this);
			} else if (strLocation.equals(LocationManager.NETWORK_PROVIDER)) {
				// ネットワークのみ
				if (ContextCompat.checkSelfPermission(m_Context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return -1;
				}
				m_LocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, lMinTime, lfMinDistance, this);
			} else {
				// どの条件もマッチしない場合(とりあえずは全部)
				List<String> providers = m_LocationManager.getProviders(true);
				for(String provider : providers){
					m_LocationManager.requestLocationUpdates(provider, lMinTime, lfMinDistance, this);
				}
			}
			m_fStart = true;
			nRet = 0;
		}
		catch( Exception e ) {
			e.printStackTrace();
			// Providers registered before the failure are removed, as pauseLocation skips them.
			m_LocationManager.removeUpdates(this);
			nRet = -1;
		}
		return nRet;
	}

	public void pauseLocation() {
		if (m_LocationManager == null) {
			return;
		}
		if (m_fStart == false) {
			return;
		}
		// Updates are removed only while one location permission is still granted, but the started
		// flag is always cleared so a new start is allowed.
		if (ContextCompat.checkSelfPermission(m_Context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(m_Context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			m_LocationManager.removeUpdates(this);
		}
		m_fStart = false;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (m_Listener != null) {
			double dLatitude  = location.getLatitude();
			double dLongitude = location.getLongitude();
			double dAltitude  = location.getAltitude();

			m_Listener.onLocationChanged(this, location, dLatitude, dLongitude, dAltitude);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		System.out.println("ProviderChanged:" + provider + ":" + status);
	}

	@Override
	public void onProviderEnabled(String provider) {
		System.out.println("onProviderEnabled:" + provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		System.out.println("onProviderDisabled:" + provider);
	}

	/**
	 * Whole degrees, truncated toward zero: 35.6812 gives 35 and -139.7671 gives -139.
	 */
	public static int getLocationDataHour(double v) {
		int nResult = (int) v;
		return nResult;
	}
	/**
	 * Fraction times 60, truncated: 35.6812 leaves 0.6812, times 60 is about 40.87, giving 40;
	 * negative input gives negative minutes.
	 */
	public static int getLocationDataMin(double v) {
		double dMin = (v - (int)v) * 60;
		int nResult = (int) dMin;
		return nResult;
	}
	public static double getLocationDataSec(double v) {
		double dMin = (v - (int)v) * 60;
		double dSec = (dMin - ((int) dMin)) * 60;
		// Truncated to six decimals, not rounded: continuing 35.6812, about 0.87 minutes times 60
		// is about 52.32 seconds.
		double dDSec = ((int) (dSec * 1000 * 1000)) / (1000 * 1000d);
		return dDSec;
	}

}
