/*
 * Loads one soil-test report, identified by the "id" intent extra, from
 * "User/get_testingsoil_detail" and lays it out on a single screen. onCreate binds the views, then
 * getData starts a GetDataTask unless one is already running. The task hides the content, shows a
 * wait dialog, parses the response into unit, and on success calls setData. setData fills the
 * fixed header fields, appends one inflated row per test item, and shows the result text,
 * prescription block and recommended-product list only when their data is present. Every failure
 * shows the reconnect view, whose button calls getData again.
 */
package com.telbetro.yinongbao.activity.person.listpage;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.person.MyProductAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.person.listpage.TestingUnit;
import com.telbetro.yinongbao.view.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 土检报告详情
 * */
public class TestingDetailActivity extends Activity {

	private View ll_border;
	private DialogWait pd;
	/**
	 * Report id sent as the "Id" request parameter; read once from the launching intent's extras
	 * in initData.
	 */
	private String id;
	private View view_un_connect;
	private DisplayMetrics dm;
	private MyProductAdapter adapter;
	private TestingUnit unit;
	/**
	 * Non-null while a request is running, so repeated taps on reload start no second request.
	 */
	private GetDataTask getDataTask;
	private TextView tv_header_title,text_testing_title,tv_product_count;
	private TextView tv_testing_right_01,tv_testing_right_02,tv_testing_right_03,tv_testing_right_04,tv_testing_right_05;
	private LinearLayout lin_testing_add,lin_testing_add_result,lin_testing_add_product;
	private TextView tv_testing_result,tv_testing_result_01,tv_testing_result_02;
	private View view_testing_result;
	private MyListView list_product;
	private Button btn_relord_all;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_testing_detail);
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		
		initData();
		initHeader();	
		initUnLoad();
		// initUnLoad must come before getData because getData and the task touch view_un_connect
		// and ll_border; initBorder must too, since setData writes into the views it finds.
		initBorder();
		
		getData();
	}
	private void initHeader() {
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_header_title=(TextView) findViewById(R.id.tv_header_title);
		tv_header_title.setText(getString(R.string.tv_testing_title));
	}
	private void initData() {
		pd=new DialogWait(this);
		id=getIntent().getExtras().getString("id");
	}

	private void initBorder(){
		text_testing_title=(TextView) findViewById(R.id.text_testing_title);
		tv_testing_right_01=(TextView) findViewById(R.id.tv_testing_right_01);
		tv_testing_right_02=(TextView) findViewById(R.id.tv_testing_right_02);
		tv_testing_right_03=(TextView) findViewById(R.id.tv_testing_right_03);
		tv_testing_right_04=(TextView) findViewById(R.id.tv_testing_right_04);
		tv_testing_right_05=(TextView) findViewById(R.id.tv_testing_right_05);
		lin_testing_add=(LinearLayout) findViewById(R.id.lin_testing_add);//动态添加
		tv_testing_result=(TextView) findViewById(R.id.tv_testing_result);
		view_testing_result=(View) findViewById(R.id.view_testing_result);
		lin_testing_add_result=(LinearLayout) findViewById(R.id.lin_testing_add_result);
		tv_testing_result_01=(TextView) findViewById(R.id.tv_testing_result_01);
		tv_testing_result_02=(TextView) findViewById(R.id.tv_testing_result_02);
		lin_testing_add_product=(LinearLayout) findViewById(R.id.lin_testing_add_product);
		tv_product_count=(TextView) findViewById(R.id.tv_product_count);		
		list_product=(MyListView) findViewById(R.id.list_product);
	}
	private void setData(){
		text_testing_title.setText(unit.getCompany());//企业名称
		tv_testing_right_01.setText(unit.getUsername());//负责人
		tv_testing_right_02.setText(unit.getTitle());//联系电话
		tv_testing_right_03.setText(unit.getAddtime());//时间
		tv_testing_right_04.setText(unit.getAddress());//地址
		tv_testing_right_05.setText("ID:"+unit.getCetu_number());//cetu_number
		addTestingAdd();//动态添加试验明细
		// The result description line is hidden when its text is empty.
		if(Regular.stringIsNotEmpty(unit.getHl_result())){//验证结果描述
			tv_testing_result.setText("结果描述:"+unit.getHl_result());
		}else{
			tv_testing_result.setVisibility(View.GONE);
		}
		// The dashed divider is hidden, and both sections below are skipped, only when the
		// prescription text is empty and the product list has no entries.
		if(!Regular.stringIsNotEmpty(unit.getChufang_result())&&unit.getProducts().size()<=0){
			view_testing_result.setVisibility(View.GONE);//虚线是否显示
		}else{

			if(Regular.stringIsNotEmpty(unit.getChufang_result().trim())){//验证是否有处方
				lin_testing_add_result.setVisibility(View.VISIBLE);
				tv_testing_result_01.setText(unit.getChufang_expert());
				tv_testing_result_02.setText(unit.getChufang_result());
			}else{
				lin_testing_add_result.setVisibility(View.GONE);
			}
			
			if(unit.getProducts().size()>0){//验证是否推荐产品
				lin_testing_add_product.setVisibility(View.VISIBLE);
				// The count is spliced between two string resources; with 3 products the text is
				// the first string, then "3", then the second string.
				tv_product_count.setText(getString(R.string.tv_testing_product_01)+unit.getProducts().size()+getString(R.string.tv_testing_product_02));//智能推施
				// The screen width in pixels is measured here and passed to the product adapter.
				dm = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(dm);
				adapter=new MyProductAdapter(this, unit.getProducts(),dm.widthPixels);
				list_product.setAdapter(adapter);
			}else{
				lin_testing_add_product.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Rows are appended to lin_testing_add without clearing it, so each call adds one row per test
	 * item to whatever the layout already holds.
	 */
	private void addTestingAdd(){
		for(int i=0;i<unit.getItem().size();i++){//动态添加数据
			View v=getLayoutInflater().inflate(R.layout.view_testing_add, null);
			TextView tv_testing_add_01=(TextView) v.findViewById(R.id.tv_testing_add_01);
			TextView tv_testing_add_02=(TextView) v.findViewById(R.id.tv_testing_add_02);
			TextView tv_testing_add_03=(TextView) v.findViewById(R.id.tv_testing_add_03);
			TextView tv_testing_add_04=(TextView) v.findViewById(R.id.tv_testing_add_04);
			
			tv_testing_add_01.setText(unit.getItem().get(i).getName());
			tv_testing_add_02.setText(unit.getItem().get(i).getHl());
			tv_testing_add_03.setText(unit.getItem().get(i).getStandard());
			tv_testing_add_04.setText(unit.getItem().get(i).getUnit());
			
			lin_testing_add.addView(v);
		}
	}
	
	
	private void initUnLoad(){
		view_un_connect=(View)findViewById(R.id.view_un_connect);
		ll_border=findViewById(R.id.ll_border);

		btn_relord_all=(Button) findViewById(R.id.btn_relord_all);
		btn_relord_all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getData();
			}
		});
	}
    /**
     * Without a network the reconnect view is shown and no request is made.
     */
    private void getData(){
		if(comFunction.isWiFi_3G(this)){
			if(getDataTask==null){
				getDataTask=new GetDataTask();
				getDataTask.execute();
			}
		}else{
			view_un_connect.setVisibility(View.VISIBLE);
		}
	}

    @Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
    private class GetDataTask extends AsyncTask<Void,Void, Void>{
		private List<HttpPostUnit> paramsList;
		private String message=null;
		private String code;
		private JSONObject jobj;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both the content and the reconnect view stay hidden for the whole request;
			// onPostExecute shows one of them again.
			ll_border.setVisibility(View.GONE);
			view_un_connect.setVisibility(View.GONE);
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			pd.setType(1144);
			pd.show();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			String msg=comFunction.getDataFromServer("User/get_testingsoil_detail", paramsList, TestingDetailActivity.this);
			Log.i("message", "==>"+msg);
			if(msg==null){
				return null;
			}		
	        //判断服务器返回数据
			try {
				jobj=new JSONObject(msg);
				code=jobj.getString("code");
				message=jobj.getString("message");
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					//试验明细
					ToJson json=new ToJson();
					// `unit` is replaced only on a success code. A failed parse gives null, which is
					// reported like a missing response.
					unit=json.toTestingDetailJson(jobj.getString("data"));
					if(unit==null){
						message=null;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				message=null;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so the reload button can start a new request whatever the outcome.
			getDataTask=null;	
			if(message!=null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					ll_border.setVisibility(View.VISIBLE);
					setData();
				}else{
					// A server error code shows the reconnect view and the server's own message;
					// ll_border stays hidden from onPreExecute.
					view_un_connect.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, TestingDetailActivity.this);
					
				}
			}else{//获取不到数据
				// message is null here when there was no response, the JSON failed to parse, or
				// the detail parse gave null.
				comFunction.toastMsg(getString(R.string.toast_net_link), TestingDetailActivity.this);
				ll_border.setVisibility(View.GONE);
				view_un_connect.setVisibility(View.VISIBLE);
			}
			if(pd.isShowing()){
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
}
