/*
 * Shows the current weather and two further days from a WeatherUnit, plus a name link that opens a
 * detail screen. A detail link to a web weather page appears only when the chosen city in
 * PlaceUtil equals a fixed city name, and it carries the located coordinates when that city is
 * also the located one. Each link dismisses this dialog before starting its activity through
 * IntentToOther, and the close button only dismisses.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.WeatherWebActivity;
import com.telbetro.yinongbao.activity.hospital.HospitalDetailActivity;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.unit.PlaceUtil;
import com.telbetro.yinongbao.unit.WeatherUnit;

public class DialogWeather extends Dialog {

    private TextView txt_weather_detail,
            txt_weather_date, txt_weather_tem,
            txt_weather_weather, txt_weather_wind,
            txt_weather_today2, txt_weather_today3,
            txt_weather_tem2, txt_weather_tem3,
            txt_weather_weather2, txt_weather_weather3,
            txt_weather_hosi;

    private ImageButton btn_cancel;

    /**
     * Every view is filled once here; only the name link's click reads weatherUnit.getName() again
     * at tap time.
     */
    public DialogWeather(final Context context, int themeResId, final WeatherUnit weatherUnit, PlaceUtil placeUtil) {
        super(context, themeResId);
        setContentView(R.layout.dialog_weather);

        txt_weather_detail = (TextView) findViewById(R.id.txt_weather_detail);
        txt_weather_date = (TextView) findViewById(R.id.txt_weather_date);
        txt_weather_tem = (TextView) findViewById(R.id.txt_weather_tem);
        txt_weather_weather = (TextView) findViewById(R.id.txt_weather_weather);
        txt_weather_wind = (TextView) findViewById(R.id.txt_weather_wind);
        txt_weather_today2 = (TextView) findViewById(R.id.txt_weather_today2);
        txt_weather_today3 = (TextView) findViewById(R.id.txt_weather_today3);
        txt_weather_tem2 = (TextView) findViewById(R.id.txt_weather_tem2);
        txt_weather_tem3 = (TextView) findViewById(R.id.txt_weather_tem3);
        txt_weather_weather2 = (TextView) findViewById(R.id.txt_weather_weather2);
        txt_weather_weather3 = (TextView) findViewById(R.id.txt_weather_weather3);
        txt_weather_hosi = (TextView) findViewById(R.id.txt_weather_hosi);

        // Built in the constructor but read only when the link is tapped, so it is final to be
        // usable inside the listener.
        final StringBuffer sb = new StringBuffer();
        String cityName = "杭州市";
        // Comparing from the literal side means a null chosen city just hides the link.
        if ("杭州市".equals(placeUtil.getChooseCity())) {
            txt_weather_detail.setVisibility(View.VISIBLE);
            sb.append("https://www.hzqx.com/znzxweb/weather.html");
            // Only when the chosen city is also the located one are ?lon=..&lat=.. appended and
            // the title widened to city plus area; choosing this city while located elsewhere
            // opens the page without coordinates under the bare city name.
            if (placeUtil.getChooseCity().equals(placeUtil.getCity())) {
                sb.append("?lon=").append(placeUtil.getLon())
                        .append("&lat=").append(placeUtil.getLat());
                cityName = placeUtil.getCity() + placeUtil.getArea();
            }
            // A final copy is needed because cityName may be reassigned above, and an anonymous
            // listener can capture only effectively final locals.
            final String title = cityName;
            txt_weather_detail.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    Bundle mBundle = new Bundle();
                    mBundle.putString("url", sb.toString());
                    mBundle.putString("name", title);
                    new IntentToOther(context, WeatherWebActivity.class, mBundle);
                }
            });
        } else {
            txt_weather_detail.setVisibility(View.GONE);
        }
        txt_weather_date.setText(weatherUnit.getDate());// 日期
        txt_weather_tem.setText(weatherUnit.getNowtemperature());// 当前气温(实时气温)
        // Joins the condition and the temperature range with a single space.
        txt_weather_weather.setText(weatherUnit.getTodayweather() + " " + weatherUnit.getTodaytemperature());// 天气和气温
        txt_weather_wind.setText(weatherUnit.getTodaywind());// 风力
        txt_weather_today2.setText(weatherUnit.getDate2());
        txt_weather_today3.setText(weatherUnit.getDate3());
        txt_weather_tem2.setText(weatherUnit.getTemperature2());
        txt_weather_tem3.setText(weatherUnit.getTemperature3());
        txt_weather_weather2.setText(weatherUnit.getWeather2());
        txt_weather_weather3.setText(weatherUnit.getWeather3());
        // A null name shows a fallback text from resources, and the click handler below then does
        // nothing.
        if (weatherUnit.getName() == null) {
            txt_weather_hosi.setText(context.getString(R.string.dialog_weather_hosi_area_null));
        } else {
            txt_weather_hosi.setText(weatherUnit.getName());
        }
        txt_weather_hosi.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (weatherUnit.getName() != null) {
                    dismiss();
                    Bundle bundle = new Bundle();
                    // The detail screen receives "mid" and "name" as its bundle keys.
                    bundle.putString("mid", weatherUnit.getMid());
                    bundle.putString("name", weatherUnit.getName());
                    new IntentToOther(context, HospitalDetailActivity.class, bundle);
                }
            }
        });

        btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
