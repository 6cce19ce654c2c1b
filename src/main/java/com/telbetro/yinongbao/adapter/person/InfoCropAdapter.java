/*
 * Lists the user's crop records, each row showing the crop name, area and location, with buttons
 * to delete or edit the record. Delete first asks for confirmation through one DialogChoose shared
 * by all rows. It then runs SubmitTask, which posts a delete request in the background and removes
 * the row only when the server reports success. Edit passes the record to AddCropsActivity,
 * started for a result from the hosting activity so that activity receives the outcome. A
 * DialogWait covers the request, and a session-expired code clears the stored user and logs out
 * through LoginCheck.
 */
package com.telbetro.yinongbao.adapter.person;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.person.AddCropsActivity;
import com.telbetro.yinongbao.dialog.DialogChoose;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.person.Crop;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.telbetro.yinongbao.activity.person.PersonPlantActivity;

public class InfoCropAdapter extends BaseAdapter {

    private List<Crop> list;
    private LayoutInflater inflater;
    private DialogChoose dialog;
    private DialogWait pd;
    private Activity context;
    /**
     * User id sent as userId with every delete request.
     */
    private String usetid;
    /**
     * Preferences store that supplies the request token and is cleared on logout.
     */
    private SPreferences sp;

    public InfoCropAdapter(Activity c, String usetid) {
        this.list = new ArrayList<Crop>();
        this.inflater = LayoutInflater.from(c);
        this.context = c;
        this.usetid = usetid;
        this.sp = new SPreferences(c);
        // Created once and reused for every row. Each delete tap replaces the dialog's submit
        // listener with one bound to the tapped position.
        this.dialog = new DialogChoose(c, R.style.dialog, "确定删除吗？");
        this.pd = new DialogWait(c);
    }

    /**
     * Appends to the current records, so call clearList first to replace them. Neither method
     * notifies the list view.
     */
    public void setList(List<Crop> items) {
        list.addAll(items);
    }

    public void clearList() {
        list.clear();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int arg0) {
        return list.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {

        // Inflates a fresh row on every call instead of reusing convertView, so no view state
        // carries over between positions.
        View rowView = inflater.inflate(R.layout.list_person_message, null);
        TextView tytle = (TextView) rowView.findViewById(R.id.text_list_per_mes_tytle);
        TextView crop = (TextView) rowView.findViewById(R.id.text_list_per_mes_crop);
        TextView mu = (TextView) rowView.findViewById(R.id.text_list_per_mes_mu);
        TextView province = (TextView) rowView.findViewById(R.id.text_list_per_mes_province);
        TextView city = (TextView) rowView.findViewById(R.id.text_list_per_mes_city);
        TextView dist = (TextView) rowView.findViewById(R.id.text_list_per_mes_dist);
        TextView address = (TextView) rowView.findViewById(R.id.text_list_per_mes_address);
        Button delate = (Button) rowView.findViewById(R.id.btn_list_per_mes_delate);
        Button edit = (Button) rowView.findViewById(R.id.btn_list_per_mes_edit);
        // Row headings are numbered from 1. For example, position 0 shows the label followed by 1.
        tytle.setText(context.getString(R.string.tv_my_crop) + (position + 1));
        crop.setText(list.get(position).getName());
        mu.setText(list.get(position).getSize());
        province.setText(list.get(position).getResideprovince());
        city.setText(list.get(position).getResidecity());
        dist.setText(list.get(position).getResidedist());
        address.setText(list.get(position).getAddress());

        delate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                dialog.setSumbitClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 删除键
                        new SubmitTask().execute(list.get(position).getId(), "" + position);
                        dialog.dismiss();
                    }
                });
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putSerializable("data", list.get(position));
                Intent i = new Intent(context, AddCropsActivity.class);
                i.putExtras(b);
                AddCropsActivity.is_edit = true;
                // The static flag is set before the start, so it is already true when
                // AddCropsActivity is created. startActivityForResult needs an Activity, which is
                // why the constructor takes one rather than a Context.
                context.startActivityForResult(i, PersonPlantActivity.RESULT_ADD_CROPS);
            }
        });

        return rowView;
    }

    private void outLogin() {
        sp.clearUser();
        LoginCheck.outLogin(context);
    }

    /**
     * Runs one delete. onPreExecute runs on the UI thread, shows the wait dialog and builds the
     * fixed parameters. doInBackground adds the record id and posts the request, and onPostExecute
     * applies the result on the UI thread. Each delete uses a new task, since an AsyncTask
     * executes only once.
     */
    private class SubmitTask extends AsyncTask<String, Void, Void> {
        private String code, message = null, str_request;
        private JSONObject jsonData, jsonObj;
        private List<HttpPostUnit> paramsList;
        private int position;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("userId", usetid));
            paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
            paramsList.add(new HttpPostUnit("action", "del"));
        }

        @Override
        protected Void doInBackground(String... params) {
            // params[0] is the record id and params[1] is the row position as text, because
            // AsyncTask parameters here are strings.
            paramsList.add(new HttpPostUnit("Id", params[0]));
            position = Integer.parseInt(params[1]);
            str_request = comFunction.getDataFromServer("User/edit_my_crop", paramsList, context);
            System.out.println("==>+requery: " + str_request);

            // With no response, code stays null, and onPostExecute reports that as a network
            // failure.
            if (str_request == null) {
                return null;
            }

            // Any parse error is printed and swallowed. If it happens before code is read, the
            // outcome is the same as no response.
            try {
                jsonObj = new JSONObject(str_request);
                code = jsonObj.getString("code");
                message = jsonObj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    jsonData = new JSONObject(jsonObj.getString("data"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Success removes the row at the saved position and refreshes the view. The
            // session-expired code logs out, and any other code shows the server's message.
            if (code != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    list.remove(position);
                    notifyDataSetChanged();
                    comFunction.toastMsg(message, context);
                } else if (code.equals(HttpCode.SERVICE_OUT)) {
                    outLogin();
                } else {
                    comFunction.toastMsg(message, context);
                }
            } else {
                comFunction.toastMsg(context.getString(R.string.toast_net_link), context);
            }
            // Runs on every outcome so the wait dialog does not stay open.
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }

    }

}
