package com.draratia.android.rent.db;

import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.data.PCDZAddress;
import com.draratia.android.rent.data.StationData;
import com.draratia.android.rent.data.SubwayData;
import com.draratia.android.rent.data.SubwayLine;
import com.draratia.android.rent.tools.CommonTools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton over the bundled province/city/district/zone/subway/price data
 * (res/raw/pcdz.json). The file is parsed once, on first use, with the application context; every
 * query returns fresh lists and objects, so callers may add to, clear or relabel them.
 */
public class PCDZAddressManager {
	/**
	 * Created on first getPCDZAddressManager and never reset.
	 */
	private static PCDZAddressManager mgr = null;

	/** The "provinces" array of pcdz.json; null until the first query. */
	private JSONArray mProvinces = null;

	private PCDZAddressManager() {

	}

	public static synchronized PCDZAddressManager getPCDZAddressManager() {
		if (mgr == null) {
			mgr = new PCDZAddressManager();
		}
		return mgr;
	}

	/**
	 * Synchronized so two first calls parse the file once. On failure an empty array is returned
	 * and mProvinces stays null, so the next call tries again.
	 */
	private synchronized JSONArray provinces() {
		if (mProvinces == null) {
			try {
				mProvinces = new JSONObject(CommonTools.readRaw(Rent.getAppContext(), R.raw.pcdz))
						.getJSONArray("provinces");
			} catch (Exception e) {
				e.printStackTrace();
				return new JSONArray();
			}
		}
		return mProvinces;
	}

	/** Every city of every province, in file order. */
	private List<JSONObject> allCities() {
		List<JSONObject> cities = new ArrayList<JSONObject>();
		JSONArray provinces = provinces();
		for (int i = 0; i < provinces.length(); i++) {
			// Each province entry must be an object, because optJSONObject gives null otherwise. A
			// province without "cities" adds nothing.
			JSONArray arr = provinces.optJSONObject(i).optJSONArray("cities");
			for (int j = 0; arr != null && j < arr.length(); j++) {
				cities.add(arr.optJSONObject(j));
			}
		}
		return cities;
	}

	/**
	 * A linear scan over all cities on every call; the first match in file order wins.
	 */
	private JSONObject findCity(int cityId) {
		for (JSONObject city : allCities()) {
			if (city.optInt("id") == cityId) {
				return city;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match on the name; null finds nothing.
	 */
	private JSONObject findCity(String cityName) {
		if (cityName == null) {
			return null;
		}
		for (JSONObject city : allCities()) {
			if (cityName.equals(city.optString("name"))) {
				return city;
			}
		}
		return null;
	}

	private static PCDZAddress toAddress(JSONObject o, String childKey) {
		PCDZAddress p = new PCDZAddress();
		// A missing id reads as 0 and a missing name or pinyin as "" (the opt defaults).
		p.setId(o.optInt("id"));
		p.setName(o.optString("name"));
		p.setPinyin(o.optString("pinyin"));
		p.setMunicipality(o.optBoolean("municipality", false));
		// lat/lon are read as ints, so a fractional value in the file is cut to its integer part.
		p.setLatitude(o.optInt("lat"));
		p.setLongitude(o.optInt("lon"));
		// The count is the number of entries under childKey (districts for a city, zones for a
		// district). A null key or a missing array gives 0.
		JSONArray children = childKey != null ? o.optJSONArray(childKey) : null;
		p.setCount(children != null ? children.length() : 0);
		return p;
	}

	private static ArrayList<PCDZAddress> toAddressList(JSONArray arr, String childKey) {
		ArrayList<PCDZAddress> list = new ArrayList<PCDZAddress>();
		for (int i = 0; arr != null && i < arr.length(); i++) {
			list.add(toAddress(arr.optJSONObject(i), childKey));
		}
		return list;
	}

	/**
	 * Id of the city with exactly this name, or -1 when there is none.
	 */
	public int getCityIdByCityName(String cityName) {
		JSONObject city = findCity(cityName);
		// -1 also when the matched city has no id.
		return city != null ? city.optInt("id", -1) : -1;
	}

	/**
	 * The city's districts in file order, each with its zone count; empty for an unknown city.
	 */
	public ArrayList<PCDZAddress> getDistrictByCity(int cityId) {
		JSONObject city = findCity(cityId);
		return toAddressList(city != null ? city.optJSONArray("districts") : null, "zones");
	}

	/**
	 * The district's zones in file order, lat/lon in 1e-5 degree; empty for an unknown district.
	 */
	public ArrayList<PCDZAddress> getZoneByDistrict(int districtId) {
		for (JSONObject city : allCities()) {
			JSONArray districts = city.optJSONArray("districts");
			for (int i = 0; districts != null && i < districts.length(); i++) {
				JSONObject district = districts.optJSONObject(i);
				// The search crosses every city, so the district id alone selects it. The first
				// match in file order wins.
				if (district.optInt("id") == districtId) {
					return toAddressList(district.optJSONArray("zones"), null);
				}
			}
		}
		return new ArrayList<PCDZAddress>();
	}

	/**
	 * Sorts the list by pinyin and puts the upper-case first letter as label on the first row of
	 * each letter; the other rows get no label.
	 */
	public void groupByPinyin(List<PCDZAddress> list) {
		if (list == null) {
			return;
		}
		// Sorts in place, case-insensitively through the upper-cased key. Collections.sort is
		// stable, so equal keys keep their order.
		Collections.sort(list, new Comparator<PCDZAddress>() {
			@Override
			public int compare(PCDZAddress a, PCDZAddress b) {
				return key(a).compareTo(key(b));
			}
		});
		String last = null;
		for (PCDZAddress p : list) {
			// Rows without pinyin sort first and get "#". Pinyin "beijing", "Baoding" and
			// "chengdu" sort as BAODING, BEIJING, CHENGDU with labels B, null and C.
			String letter = key(p).length() > 0 ? key(p).substring(0, 1) : "#";
			p.setLabel(letter.equals(last) ? null : letter);
			last = letter;
		}
	}

	private static String key(PCDZAddress p) {
		// Locale.US keeps upper-casing the same whatever the device locale, for example for "i"
		// under a Turkish locale.
		return p.getPinyin() != null ? p.getPinyin().toUpperCase(Locale.US) : "";
	}

	/**
	 * The city's subway lines with their stations (lat/lon in degrees); empty for an unknown city.
	 */
	public List<SubwayData> getSubwayList(String cityName) {
		List<SubwayData> list = new ArrayList<SubwayData>();
		JSONObject city = findCity(cityName);
		JSONArray lines = city != null ? city.optJSONArray("subways") : null;
		for (int i = 0; lines != null && i < lines.length(); i++) {
			JSONObject line = lines.optJSONObject(i);
			SubwayData d = new SubwayData();
			d.subwayName = line.optString("name");
			// A line without "display" shows its name.
			d.displayName = line.optString("display", d.subwayName);
			d.stationList = new ArrayList<StationData>();
			JSONArray stations = line.optJSONArray("stations");
			for (int j = 0; stations != null && j < stations.length(); j++) {
				JSONObject s = stations.optJSONObject(j);
				StationData station = new StationData();
				station.stationName = s.optString("name");
				// Station coordinates are doubles in degrees, unlike the 1e-5 degree ints of
				// zones; a missing value gives 0.
				station.lat = s.optDouble("lat", 0);
				station.lon = s.optDouble("lon", 0);
				d.stationList.add(station);
			}
			list.add(d);
		}
		return list;
	}

	/**
	 * The city's subway lines with their station ids (mStationIdsStr is the ids joined by ",");
	 * empty for an unknown city.
	 */
	public List<SubwayLine> getSubwayLineList(String cityName) {
		List<SubwayLine> list = new ArrayList<SubwayLine>();
		JSONObject city = findCity(cityName);
		JSONArray lines = city != null ? city.optJSONArray("subways") : null;
		for (int i = 0; lines != null && i < lines.length(); i++) {
			JSONObject line = lines.optJSONObject(i);
			SubwayLine l = new SubwayLine();
			l.mId = line.optInt("id");
			l.mName = line.optString("name");
			l.mDisplayName = line.optString("display", l.mName);
			JSONArray stations = line.optJSONArray("stations");
			int count = stations != null ? stations.length() : 0;
			// Zero stations give an empty array and an empty string. Ids 3, 5 and 8 give "3,5,8".
			l.mStationIds = new int[count];
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < count; j++) {
				l.mStationIds[j] = stations.optJSONObject(j).optInt("id");
				if (j > 0) {
					sb.append(",");
				}
				sb.append(l.mStationIds[j]);
			}
			l.mStationIdsStr = sb.toString();
			list.add(l);
		}
		return list;
	}

	/**
	 * The city's comma-separated price ladder as stored, or null for an unknown city.
	 */
	public String getPriceByCity(int cityId) {
		JSONObject city = findCity(cityId);
		// A city without "prices" also returns null.
		return city != null ? city.optString("prices", null) : null;
	}

	/**
	 * Every province in file order, each with its city count and municipality flag.
	 */
	public ArrayList<PCDZAddress> getProvince() {
		// Each province's count is its number of cities.
		return toAddressList(provinces(), "cities");
	}

	/**
	 * The province's cities in file order, each with its district count; empty for an unknown
	 * province.
	 */
	public ArrayList<PCDZAddress> getCityByProvince(int provinceId) {
		JSONArray provinces = provinces();
		for (int i = 0; i < provinces.length(); i++) {
			JSONObject province = provinces.optJSONObject(i);
			if (province.optInt("id") == provinceId) {
				return toAddressList(province.optJSONArray("cities"), "districts");
			}
		}
		return new ArrayList<PCDZAddress>();
	}

	/**
	 * Nothing to release: the data stays parsed in memory, so queries after this keep working.
	 */
	public void closeDatabase() {

	}
}
