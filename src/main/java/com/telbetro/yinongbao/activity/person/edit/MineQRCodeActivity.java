/*
 * Shows a profile card built from values saved in SPreferences: the avatar and QR code images, the
 * real name, and the residence province and city. onCreate applies DarkHelper before inflating the
 * layout. It then creates the preferences store and the image loader, binds the views, and fills
 * them. setData must come last, because it uses both helpers and all four views.
 */
package com.telbetro.yinongbao.activity.person.edit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.SPreferences;

public class MineQRCodeActivity extends Activity {
private TextView tv_title;
private ImageView iv_person_photo;
private ImageView iv_person_code;
private TextView tv_person_name;
private TextView tv_person_area;
private SPreferences iSPreferences;
private ImageLoader loader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(MineQRCodeActivity.this);
		setContentView(R.layout.activity_mine_qr_code);
		
		// Both helpers must exist before setData runs, since setData calls them directly.
		iSPreferences = new SPreferences(this);
		loader = new ImageLoader(this);
		
		// Views are bound in initBorder before setData writes into them; swapping these calls
		// would leave the fields null.
		initHeader();
		initBorder();
		setData();
	}
private void initHeader() {
		
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.mine_scan_title));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
	}

	private void initBorder() {
		iv_person_photo = (ImageView) findViewById(R.id.iv_person_photo);

		iv_person_code = (ImageView) findViewById(R.id.iv_person_code);

		tv_person_name = (TextView) findViewById(R.id.tv_person_name);

		tv_person_area = (TextView) findViewById(R.id.tv_person_area);
	}

	private void setData() {
		//设置头像
		loader.DisplayImage(iSPreferences.getSp().getString("avatar", ""), iv_person_photo, false);
		// The QR code image address is read from the key "qrcode" and loaded like the avatar; a
		// missing key passes an empty string to DisplayImage.
		loader.DisplayImage(iSPreferences.getSp().getString("qrcode", ""), iv_person_code, false);
		tv_person_name.setText(iSPreferences.getSp().getString("realname", ""));
		// Area is province and city joined with no separator, e.g. "Hebei" and "Baoding" give
		// "HebeiBaoding"; if either key is missing only the other part shows.
		tv_person_area.setText(iSPreferences.getSp().getString("resideprovince", "")+iSPreferences.getSp().getString("residecity", ""));
	}	
}
