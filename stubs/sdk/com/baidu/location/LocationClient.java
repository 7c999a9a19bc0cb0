/*
 * Stand-in for the location SDK (no registry here serves it; the location device and service are
 * not rebuilt): it hands on to Android's LocationManager and Geocoder.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** After start() it delivers fixes on the main thread: the first soon, then every scan span. */
public class LocationClient {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			BDLocation location = locate();
			if (location != null) {
				for (BDLocationListener listener : listeners) {
					listener.onReceiveLocation(location);
				}
			}
			if (option.scanSpan > 0) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		handler.removeCallbacks(scan);
		handler.postDelayed(scan, 1000);
	}

	public void stop() {
		handler.removeCallbacks(scan);
	}

	private BDLocation locate() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Only the last known fix is read, without asking for a fresh one, and its coordinates
			// stay in Android's own system; the location SDK takes a new fix and converts it to
			// the coordinate type set on the option.
			Location fix = option.openGps ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
			int type = BDLocation.TypeGpsLocation;
			if (fix == null) {
				fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				type = BDLocation.TypeNetWorkLocation;
			}
			if (fix == null) {
				return null;
			}
			return new BDLocation(type, fix.getLatitude(), fix.getLongitude(), district(fix));
		} catch (SecurityException e) {
			return null;
		}
	}

	private String district(Location fix) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
			return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getSubLocality();
		} catch (IOException e) {
			return null;
		}
	}
}
