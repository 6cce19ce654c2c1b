/*
 * Shows a company's products in a grid, filtered by the catId and keyword fragment arguments, with
 * paged loading through a background AsyncTask. Each onStart resets to page 1 and fetches, pulling
 * the header reloads page 1, and pulling the footer asks for the next page. Only one task runs at
 * a time because getData does nothing while getDataTask is non-null. Each task parses its page
 * into its own newItems list and appends it to list_data, the list the adapter holds, only on a
 * successful reply. Tapping a cell opens the exhibition detail activity with that product's id.
 */
package com.telbetro.yinongbao.fragment.business;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.business.ExhibitionDetailActivity;
import com.telbetro.yinongbao.adapter.DetailGVAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.business.ExhibitionUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusiProductFragment extends Fragment implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	/**
	 * Empty by default from the constructor; onStart reloads it from the arguments.
	 */
	private String keyword;
	private PullToRefreshView pullview;
	private GridView mGridView;
	private DetailGVAdapter adapter;
	private List<ExhibitionUnit> list_data;
	private int pageCount = 1;
	private DisplayMetrics dm;
	private DialogWait pd;
	private GetDataTask getDataTask;
	/**
	 * If either lookup throws, catId falls back to empty; companyId keeps whatever was read before
	 * the exception.
	 */
	private String companyId, catId;

	public BusiProductFragment() {
		keyword = "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list_data = new ArrayList<ExhibitionUnit>();
		dm = new DisplayMetrics();
		// The screen width is read here because the adapter's cell size is derived from it.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		try {
			companyId = getActivity().getIntent().getStringExtra("id");
			catId = getArguments().getString("catId");
		} catch (Exception e) {
			catId = "";
		}
		pd = new DialogWait(getActivity());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			// With no arguments the NullPointerException sets keyword to empty; a Bundle without
			// the key yields null.
			keyword = getArguments().getString("keyword");
		} catch (Exception e) {
			keyword = "";
		}
		System.out.println("keyword: "+ keyword);
		pageCount = 1;
		// Loading happens in onStart, so every return to the fragment restarts from page 1.
		getData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_gridview,
				container, false);

		initBodyer(contentView);
		
		return contentView;
	}

	@Override
	public void onDestroyView() {
		if (getDataTask != null) {
			getDataTask.cancel(true);
			getDataTask = null;
		}
		if (pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroyView();
	}

	private void initBodyer(View view) {
		pullview = (PullToRefreshView) view.findViewById(R.id.pullview);
		pullview.setHasMore(true);
		mGridView = (GridView) view.findViewById(R.id.gridview);

		adapter = new DetailGVAdapter<ExhibitionUnit>(getActivity(), list_data,
				dm.widthPixels / 21 * 8, dm.widthPixels / 21 * 8);
		mGridView.setAdapter(adapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Bundle bundle = new Bundle();
					// The grid has no footer, so the position maps straight into list_data.
					bundle.putString("id", list_data.get(position).getId());
					new IntentToOther(getActivity(),
							ExhibitionDetailActivity.class, bundle);
				} catch (Exception e) {
				}
			}
		});

		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
	}

	private void getData() {
		if (comFunction.isWiFi_3G(getActivity())) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					getActivity());
		}
	}

	@SuppressWarnings("rawtypes")
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String code, message = null;
		private JSONArray jArray;
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		/**
		 * Filled on the background thread and merged into list_data only after a successful reply.
		 */
		private List<ExhibitionUnit> newItems = new ArrayList<ExhibitionUnit>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 empties the grid at once, before the request returns.
			if (pageCount == 1) {
				list_data.clear();
				adapter.notifyDataSetChanged();
				pd.setType(1144);
			} else {
				pd.setType(3344);
			}
			// The wait dialog shows for every page, with a different type value for the first page
			// than for later ones.
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("companyId", companyId));
			paramsList.add(new HttpPostUnit("catId", catId));
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
			paramsList.add(new HttpPostUnit("keyword", keyword));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Shop/get_shop_company_product", paramsList, getActivity());
			System.out.println("requery: "+ requery);

			try {
				if (null != requery) {
					jobj = new JSONObject(requery);
				} else {
					// A null response leaves message null, which onPostExecute reports as a
					// network failure.
					return null;
				}
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray = new JSONArray(jobj.getString("data"));
					// Each element must have id, title and pic_url; a missing key throws, the
					// catch logs it, and rows parsed before it stay in newItems.
					for (int i = 0; i < jArray.length(); i++) {
						ExhibitionUnit unit = new ExhibitionUnit();
						unit.setId(jArray.getJSONObject(i).getString("id"));
						unit.setTitle(jArray.getJSONObject(i).getString("title"));
						unit.setThumb(jArray.getJSONObject(i).getString("pic_url"));
						newItems.add(unit);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			// Cleared first so the next header or footer pull can start a task.
			getDataTask = null;

			if (null != message) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Appends the parsed rows to list_data, the list the adapter was built with,
					// then notifies.
					list_data.addAll(newItems);
					adapter.notifyDataSetChanged();
				} else {
					// A failed later page rolls the page number back so the next footer pull asks
					// for it again.
					if (pageCount > 1) {
						pageCount = pageCount - 1;
					}
					comFunction.toastMsg(message, getActivity());
				}
			} else {
				if (pageCount > 1) {
					pageCount = pageCount - 1;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link),
						getActivity());
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page only advances when getData will really start a task; e.g. page 2 becomes 3 only
		// when no request is running and a network is available.
		if (getDataTask == null && comFunction.isWiFi_3G(getActivity())) {
			pageCount++;
		}
		getData();
		// The footer indicator is stopped at once; the wait dialog shows progress instead.
		pullview.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
		// The header indicator is stopped immediately, and the wait dialog covers the reload.
		pullview.onHeaderRefreshComplete();
	}

}
