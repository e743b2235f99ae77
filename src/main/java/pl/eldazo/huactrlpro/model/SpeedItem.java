/*
 * Holds one speed test result as text fields, and toString joins its time, download and upload.
 */
package pl.eldazo.huactrlpro.model;

public class SpeedItem {
	public String download;
	public String upload;
	public String time;
	public String isp;
	public String enbid;
	public String bandName;

	public SpeedItem () {}

	@Override
	public String toString() {
		// Throws NullPointerException if any of those three fields is unset.
		return  time.toString() + ": D:" + download.toString() + " U:" + upload.toString();
	}
}
