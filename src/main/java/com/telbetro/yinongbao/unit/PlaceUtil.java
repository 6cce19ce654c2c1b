/*
 * Plain holder for location data: area, a chosen city, a city, and a latitude and longitude. The
 * coordinates are kept as strings, so callers parse them; no field is checked or converted here.
 */
package com.telbetro.yinongbao.unit;

public class PlaceUtil {
    private String area;
    private String chooseCity;
    private String city;
    private String lat;
    private String lon;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getChooseCity() {
        return chooseCity;
    }

    public void setChooseCity(String chooseCity) {
        this.chooseCity = chooseCity;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }
}
