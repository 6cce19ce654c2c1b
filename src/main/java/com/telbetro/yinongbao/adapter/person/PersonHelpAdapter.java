/*
 * Shows the signed-in user's help messages as rows, each with a description, a date, an edit
 * button and a delete button. Edit opens HosiHelpAddActivity with the row's MessageUnit in a
 * Bundle under "unit". Delete first asks for confirmation. On confirm, it stores the row position
 * in pos and runs GetResultTask. That task posts the user id, token and message Id to the server,
 * removes the row when the reply code is success, and logs the user out when the code says the
 * session is over. A wait dialog covers the request.
 */
package com.telbetro.yinongbao.adapter.person;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.hospital.HosiHelpAddActivity;
import com.telbetro.yinongbao.dialog.DialogChoose;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.message.MessageUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PersonHelpAdapter extends BaseAdapter {

    /**
     * Backs every row. setList appends and clearList empties, but neither calls
     * notifyDataSetChanged, so callers must refresh the view themselves afterwards.
     */
    private List<MessageUnit> list;
    private LayoutInflater inflater;
    /**
     * One confirm dialog is shared by all rows. Each delete tap replaces its submit listener, so
     * confirming acts on the row whose delete button was tapped last.
     */
    private DialogChoose dialogChoose;
    private SPreferences sp;
    private Context context;
    /**
     * Position picked for deletion. It is written by the confirm listener and read by
     * GetResultTask twice: when building the request and again when removing the row after the
     * reply.
     */
    private int pos;

    private DialogWait pd;

    public PersonHelpAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        list = new ArrayList<MessageUnit>();
        dialogChoose = new DialogChoose(context, R.style.dialog, "确定要删除吗？");
        this.context = context;

        pd = new DialogWait(context);
        sp = new SPreferences(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MessageUnit getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    class ViewHolder {
        TextView tvDecs, tvDate;
        Button btn_delate, btn_edit;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        // A fresh row view is inflated on every call and the recycled view is not used, so the
        // holder is filled anew each time.
        ViewHolder holder = new ViewHolder();
        view = inflater.inflate(R.layout.adapter_person_user_help, null);

        holder.tvDecs = (TextView) view.findViewById(R.id.tv_dec);
        holder.tvDate = (TextView) view.findViewById(R.id.tv_date);

        holder.btn_edit = (Button) view.findViewById(R.id.btn_edit);
        holder.btn_delate = (Button) view.findViewById(R.id.btn_delate);


        final MessageUnit unit = getItem(i);

        holder.tvDecs.setText(unit.getDescription());
        holder.tvDate.setText(unit.getAddtime());

        holder.btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("unit", unit);
                new IntentToOther(context, HosiHelpAddActivity.class, bundle);
            }
        });

        holder.btn_delate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogChoose.show();
                dialogChoose.setSumbitClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // pos must be set before execute(), because onPreExecute runs on the
                        // calling thread straight away and reads list.get(pos) for the Id
                        // parameter.
                        pos = i;
                        new GetResultTask().execute();
                        dialogChoose.dismiss();
                    }
                });
            }
        });


        return view;
    }

    public void clearList() {
        list.clear();
    }

    /**
     * Adds the given rows after the current ones and ignores null. To replace the rows, call
     * clearList first.
     */
    public void setList(List<MessageUnit> l) {
        if (l != null) {
            list.addAll(l);
        }
    }

    /**
     * Clears the stored user before handing off to LoginCheck, so no saved credentials remain once
     * the logout flow runs.
     */
    private void outLogin() {
        sp.clearUser();
        LoginCheck.outLogin(context);
    }

    /**
     * Runs the delete request off the UI thread. Its fields carry the parsed reply from
     * doInBackground to onPostExecute.
     */
    private class GetResultTask extends AsyncTask<Void, Void, Void> {
        private String message = null;
        private String code;
        private JSONObject jobj;
        private List<HttpPostUnit> paramsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();

            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
            paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
            paramsList.add(new HttpPostUnit("Id", list.get(pos).getId()));

        }

        @Override
        protected Void doInBackground(Void... voids) {

            String result = comFunction.getDataFromServer("User/get_buy_edit", paramsList, context);

            // A null reply leaves message null, so onPostExecute skips the toast and the list
            // change and only closes the wait dialog.
            if (result == null) {
                return null;
            }

            try {
                // If parsing throws part way, the fields already read keep their values and
                // message stays null unless it was reached.
                jobj = new JSONObject(result);
                code = jobj.getString("code");
                message = jobj.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Only a reply that carried a message is acted on. The message is shown as a toast
            // whatever the code is.
            if (message != null) {
                comFunction.toastMsg(message, context);

                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // Removes by the value pos holds when the reply arrives. For example, deleting
                    // row 2 of 5 leaves 4 rows, and the old row 3 moves to position 2.
                    list.remove(pos);
                    notifyDataSetChanged();
                } else if (code.equals(HttpCode.SERVICE_OUT)) {
                    outLogin();
                }

                super.onPostExecute(aVoid);
            }

            // The wait dialog is closed on every path, including a null or unparsable reply.
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

}
