/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * Geocoding answers from a small gazetteer (gazetteer.txt beside this class on the classpath:
 * province,city,district,street,place,lat,lon in degrees, one place a line); a walking or driving
 * search gives one straight route between the two nodes. No network. Every answer is posted to
 * the main thread, never given inside the call. Error 0 means success; otherwise the result is
 * null.
 */
package com.baidu.mapapi;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class MKSearch {
	/** Error: the route nodes lack a point. */
	private static final int ERROR_ROUTE_ADDR = 4;
	/** Error: nothing found. */
	private static final int ERROR_RESULT_NOT_FOUND = 100;

	private static List<Place> sPlaces;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MKSearchListener mListener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return manager != null && listener != null;
	}

	/** Finds address in city ("北京市" or "北京"); returns 0 when the request is made. */
	public int geocode(String address, String city) {
		final Place p = find(address, city);
		return answer(l -> l.onGetAddrResult(p == null ? null : p.toAddrInfo(new GeoPoint(p.latE6, p.lonE6)),
				p == null ? ERROR_RESULT_NOT_FOUND : 0));
	}

	/** Gives the address of the nearest known place; returns 0 when the request is made. */
	public int reverseGeocode(GeoPoint pt) {
		final Place p = pt == null ? null : nearest(pt);
		final GeoPoint at = pt == null ? null : new GeoPoint(pt.getLatitudeE6(), pt.getLongitudeE6());
		return answer(l -> l.onGetAddrResult(p == null ? null : p.toAddrInfo(at),
				p == null ? ERROR_RESULT_NOT_FOUND : 0));
	}

	/**
	 * startCity and endCity are ignored, and a node without a point gives ERROR_ROUTE_ADDR. The
	 * SDK's MKSearch can find a node given only by its name in its city.
	 */
	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKRoute route = route(start, end);
		final MKWalkingRouteResult result = route == null ? null : new MKWalkingRouteResult(new MKRoutePlan(route));
		return answer(l -> l.onGetWalkingRouteResult(result, result == null ? ERROR_ROUTE_ADDR : 0));
	}

	/**
	 * As in walkingSearch, the city names are ignored and a node without a point fails, unlike the
	 * SDK, which can find a named node in its city.
	 */
	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKRoute route = route(start, end);
		final MKDrivingRouteResult result = route == null ? null : new MKDrivingRouteResult(new MKRoutePlan(route));
		return answer(l -> l.onGetDrivingRouteResult(result, result == null ? ERROR_ROUTE_ADDR : 0));
	}

	/** Posts the answer to the listener; -1 without a listener, else 0 (the request is made). */
	private int answer(Consumer<MKSearchListener> answer) {
		final MKSearchListener l = mListener;
		if (l == null) {
			return -1;
		}
		mHandler.post(() -> answer.accept(l));
		return 0;
	}

	private static MKRoute route(MKPlanNode start, MKPlanNode end) {
		if (start == null || end == null || start.pt == null || end.pt == null) {
			return null;
		}
		return new MKRoute(new GeoPoint(start.pt.getLatitudeE6(), start.pt.getLongitudeE6()),
				new GeoPoint(end.pt.getLatitudeE6(), end.pt.getLongitudeE6()));
	}

	/**
	 * The best place of the city for the address: the place named so, then the first place of the
	 * city when the address is the city's name, or a place whose name holds the address or is held
	 * in it, then one on such a street, then the first place of the district named; null when
	 * none fits.
	 */
	static Place find(String address, String city) {
		if (address == null || city == null || address.trim().length() == 0) {
			return null;
		}
		String a = address.trim();
		String c = bareCity(city);
		Place best = null;
		int bestScore = 0;
		for (Place p : places()) {
			if (!bareCity(p.city).equals(c)) {
				continue;
			}
			int score = 0;
			if (p.name.equals(a)) {
				score = 4;
			} else if (bareCity(a).equals(c) || p.name.contains(a) || a.contains(p.name)) {
				score = 3;
			} else if (p.street.length() > 0 && (p.street.contains(a) || a.contains(p.street))) {
				score = 2;
			} else if (a.contains(p.district) || p.district.equals(a + "区")) {
				score = 1;
			}
			if (score > bestScore) {
				best = p;
				bestScore = score;
			}
		}
		return best;
	}

	static Place nearest(GeoPoint pt) {
		Place best = null;
		float bestDistance = Float.MAX_VALUE;
		float[] d = new float[1];
		for (Place p : places()) {
			Location.distanceBetween(pt.getLatitudeE6() / 1E6, pt.getLongitudeE6() / 1E6,
					p.latE6 / 1E6, p.lonE6 / 1E6, d);
			if (d[0] < bestDistance) {
				best = p;
				bestDistance = d[0];
			}
		}
		return best;
	}

	private static String bareCity(String city) {
		String c = city.trim();
		return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
	}

	private static synchronized List<Place> places() {
		if (sPlaces == null) {
			List<Place> list = new ArrayList<Place>();
			InputStream in = MKSearch.class.getResourceAsStream("gazetteer.txt");
			if (in != null) {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
					String line;
					while ((line = r.readLine()) != null) {
						line = line.trim();
						if (line.length() == 0 || line.startsWith("#")) {
							continue;
						}
						String[] f = line.split(",");
						if (f.length == 7 && f[4].trim().length() > 0) {
							list.add(new Place(f));
						}
					}
				} catch (IOException | NumberFormatException e) {
					// keep what was read
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						// nothing to do
					}
				}
			}
			sPlaces = Collections.unmodifiableList(list);
		}
		return sPlaces;
	}

	static final class Place {
		final String province, city, district, street, name;
		final int latE6, lonE6;

		Place(String[] f) {
			province = f[0].trim();
			city = f[1].trim();
			district = f[2].trim();
			street = f[3].trim();
			name = f[4].trim();
			latE6 = (int) Math.round(Double.parseDouble(f[5].trim()) * 1E6);
			lonE6 = (int) Math.round(Double.parseDouble(f[6].trim()) * 1E6);
		}

		MKAddrInfo toAddrInfo(GeoPoint at) {
			MKAddrInfo info = new MKAddrInfo();
			info.geoPt = at;
			MKGeocoderAddressComponent c = new MKGeocoderAddressComponent();
			c.province = province;
			c.city = city;
			c.district = district;
			c.street = street;
			c.streetNumber = "";
			info.addressComponents = c;
			info.strAddr = (province.equals(city) ? "" : province) + city + district + street;
			return info;
		}
	}
}
