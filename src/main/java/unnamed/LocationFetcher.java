package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Queries J2ME location API in a separate thread.
 * Calls callback window with data of current location:
 * tag, prefixSeparator, then latitude, longitude, altitude,
 * horizontal accuracy and vertical accuracy separated by fieldSeparator.
 * <PRE>
 * Required parameters: 
 * dataText="tag fieldSeparator horizontalAccuracy fieldSeparator 
 *               verticalAccuracy fieldSeparator responseTime"
 *      tag= name sent back with the location
 *      horizontalAccuracy= horizontal accuracy in meters (0 for not specified)
 *      verticalAccuracy= vertical accuracy in meters (0 for not specified)
 *      responseTime= time in ms (0 for not specified)
 * </PRE>
 * On error the callback gets code -117 and the exception text.
 */

public class LocationFetcher extends BaseScreen implements Runnable {
	private int horizontalAccuracy;
	private int verticalAccuracy;
	private int responseTime;
	private String tag="";

	public LocationFetcher() {
	}

// Parses parameters and runs the location query in a different thread
	public final void layout() {
		String words[]=StringUtil.split(dataText, fieldSeparator);
		tag= words[0];
		horizontalAccuracy=Integer.parseInt(words[1]);
		verticalAccuracy=Integer.parseInt(words[2]);
		responseTime=Integer.parseInt(words[3]);
		new Thread (this).start();
	}

    public void run() {
		try { 
			Criteria criteria = new Criteria();
			if (responseTime>0) criteria.setPreferredResponseTime(responseTime);
			if (horizontalAccuracy>0) 
				criteria.setHorizontalAccuracy(horizontalAccuracy);
			if (verticalAccuracy>0) {
				criteria.setAltitudeRequired(true);
				criteria.setVerticalAccuracy(verticalAccuracy);
			}
			// Fall back to default criteria if no provider matches
			LocationProvider lp= LocationProvider.getInstance(criteria);
			if (lp==null) lp= LocationProvider.getInstance(new Criteria ());
         	Location l= lp.getLocation(310);
			QualifiedCoordinates c= l.getQualifiedCoordinates();
			if (c!= null) {
				double lat= c.getLatitude();
				double lon= c.getLongitude();
				float alt= c.getAltitude();
				float ha= c.getHorizontalAccuracy();
				float va= c.getVerticalAccuracy();
				navigator.showMessage(target, bottomMode, tag+prefixSeparator+
					lat+fieldSeparator+lon+fieldSeparator+
					alt+fieldSeparator+ha+fieldSeparator+
					va, null, this);
			}
		} catch (Exception e) {
			navigator.showMessage(target, -117, 
					StringUtil.encodeText(""+e+". "+e.getMessage(), textKey),
					null, this);
		}
	}
}
