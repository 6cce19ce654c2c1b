/*
 * Carries weather data as plain strings: a name and mid, a current temperature, a today group of
 * temperature, weather and wind, an unsuffixed date, and two more groups of date, temperature and
 * weather marked by the suffixes 2 and 3. Nothing is parsed or validated, so numbers and dates
 * stay in whatever text form was set, and unset fields read back as null.
 */
package com.telbetro.yinongbao.unit;

public class WeatherUnit {
    /**
     * Of the three dates only this one has no suffix; the today group has no date field of its
     * own, and the numbered groups have no wind field.
     */
    private String date;
    private String date2;
    private String date3;
    private String mid;
    private String name;
    /**
     * Kept separate from todaytemperature; setting either one leaves the other unchanged.
     */
    private String nowtemperature;
    private String temperature2;
    private String temperature3;
    private String todaytemperature;
    private String todayweather;
    private String todaywind;
    private String weather2;
    private String weather3;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate2() {
        return date2;
    }

    public void setDate2(String date2) {
        this.date2 = date2;
    }

    public String getDate3() {
        return date3;
    }

    public void setDate3(String date3) {
        this.date3 = date3;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNowtemperature() {
        return nowtemperature;
    }

    public void setNowtemperature(String nowtemperature) {
        this.nowtemperature = nowtemperature;
    }

    public String getTemperature2() {
        return temperature2;
    }

    public void setTemperature2(String temperature2) {
        this.temperature2 = temperature2;
    }

    public String getTemperature3() {
        return temperature3;
    }

    public void setTemperature3(String temperature3) {
        this.temperature3 = temperature3;
    }

    public String getTodaytemperature() {
        return todaytemperature;
    }

    public void setTodaytemperature(String todaytemperature) {
        this.todaytemperature = todaytemperature;
    }

    public String getTodayweather() {
        return todayweather;
    }

    public void setTodayweather(String todayweather) {
        this.todayweather = todayweather;
    }

    public String getTodaywind() {
        return todaywind;
    }

    public void setTodaywind(String todaywind) {
        this.todaywind = todaywind;
    }

    public String getWeather2() {
        return weather2;
    }

    public void setWeather2(String weather2) {
        this.weather2 = weather2;
    }

    public String getWeather3() {
        return weather3;
    }

    public void setWeather3(String weather3) {
        this.weather3 = weather3;
    }
}
