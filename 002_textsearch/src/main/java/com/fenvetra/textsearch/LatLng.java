package com.fenvetra.textsearch;

/**
 * A geographic position in degrees, stored in the index as its string form.
 */
public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Reads back the form that {@link #toString()} writes, such as "48.85,2.35".
	 */
	public static LatLng parse(String str) {
		int comma = str.indexOf(',');
		return new LatLng(Double.parseDouble(str.substring(0, comma)), Double.parseDouble(str.substring(comma + 1)));
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
