/* Stand-in for the location SDK's BDLocation (not served by any registry): the place that LocationClient reports. */
package com.baidu.location;

public class BDLocation {
    private String province;
    private String city;
    private String district;
    private double latitude;
    private double longitude;

    /**
     * The SDK's BDLocation has a public constructor; here only this package builds one.
     */
    BDLocation(String province, String city, String district, double latitude, double longitude) {
        this.province = province;
        this.city = city;
        this.district = district;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
