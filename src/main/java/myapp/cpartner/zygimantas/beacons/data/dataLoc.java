package myapp.cpartner.zygimantas.beacons.data;

/** The location look-up's answer. */
public class dataLoc {
    public double lat;
    public double lon;
    public String country;
}
