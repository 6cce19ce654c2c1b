/*
 * Lets the user pick one of five fixed report reasons and posts the report to the server. The
 * reasons are laid out two per inflated row, and the tapped one is highlighted, with its index
 * kept in choose, which indexes both textViews and list. showDialog clears any earlier highlight,
 * stores the target id, module and pid, and shows the dialog. Submit then runs GetPostTask, which
 * sends these with the stored memberId and token while the shared wait dialog is up. A success
 * code closes the report dialog, and the server message is toasted either way.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.ReportUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogReport extends Dialog {

    private Context context;
    private DialogWait pd;
    private LinearLayout lin_report;
    private Button btn_cancel, btn_submit;

    private SPreferences sp;

    // 选择
    private int choose;
    private int color_main, color_gray;
    private GetPostTask getPostTask;

    /**
     * Holds only views that received a reason, in reason order, so position i here matches
     * list.get(i).
     */
    private List<TextView> textViews;
    private List<ReportUnit> list;

    /**
     * Target of the report, set by showDialog and sent as "Id", "module" and "pId".
     */
    private String id, module, pid;

    public DialogReport(Context context, DialogWait pd, SPreferences sp) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_report);

        // 初始化数据
        list = new ArrayList<ReportUnit>();
        // Each ReportUnit pairs the rId sent to the server with the text shown for it.
        list.add(new ReportUnit("1", context.getString(R.string.txt_report_content_01)));
        list.add(new ReportUnit("2", context.getString(R.string.txt_report_content_02)));
        list.add(new ReportUnit("3", context.getString(R.string.txt_report_content_03)));
        list.add(new ReportUnit("4", context.getString(R.string.txt_report_content_04)));
        list.add(new ReportUnit("5", context.getString(R.string.txt_report_content_05)));

        this.pd = pd;
        this.context = context;
        this.sp = sp;

        choose = -1;
        color_main = context.getResources().getColor(R.color.main_blue);
        color_gray = ColorHelper.getGrayNormal(context);

        lin_report = (LinearLayout) findViewById(R.id.lin_report);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        btn_submit.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (choose >= 0) {
                    getPost();
                } else {
                    comFunction.toastMsg("请选择举报原因", context);
                }
            }
        });
        btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setData();
    }

    private void setData() {

        textViews = new ArrayList<TextView>();
        // The body also advances i, so each pass fills two cells: with five reasons, passes start
        // at i = 0, 2 and 4, and the last fills reason 4 and leaves its second cell hidden, giving
        // three rows.
        for (int i = 0; i < list.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.view_report_type, null);
            TextView text_ask_type_01 = (TextView) view.findViewById(R.id.text_ask_type_01);
            TextView text_ask_type_02 = (TextView) view.findViewById(R.id.text_ask_type_02);
            setText(text_ask_type_01, i);
            i++;
            setText(text_ask_type_02, i);
            lin_report.addView(view);
        }
    }

    private void setText(TextView textView, final int index) {
        // An index past the end means a spare right-hand cell, which is made INVISIBLE so it is
        // hidden but still takes its space.
        if (index < list.size()) {
            textViews.add(textView);
            textView.setVisibility(View.VISIBLE);
            textView.setText(list.get(index).getName());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the previous pick to the plain look before highlighting the new one,
                    // so at most one reason is highlighted at a time.
                    if (choose >= 0) {
                        textViews.get(choose).setBackgroundResource(R.drawable.bg_round_gray_hint);
                        textViews.get(choose).setTextColor(color_gray);
                    }
                    choose = index;
                    textViews.get(choose).setBackgroundResource(R.drawable.bg_blue);
                    textViews.get(choose).setTextColor(color_main);
                }
            });
        } else {
            textView.setVisibility(View.INVISIBLE);
        }
    }

    public void showDialog(String id, String module, String pid) {
        // Clears the last selection, so reopening the dialog for a new target needs a fresh pick.
        if (choose != -1) {
            textViews.get(choose).setBackgroundResource(R.drawable.bg_round_gray_hint);
            textViews.get(choose).setTextColor(color_gray);
            choose = -1;
        }
        this.id = id;
        this.module = module;
        this.pid = pid;
        show();
    }

    private void getPost() {
        // When comFunction.isWiFi_3G reports false, submit returns without sending anything.
        if (!comFunction.isWiFi_3G(context)) {
            return;
        }
        // While a task is running, further taps are ignored; onPostExecute clears the field so the
        // next submit can start again.
        if (getPostTask == null) {
            getPostTask = new GetPostTask();
            getPostTask.execute();
        }
    }

    private class GetPostTask extends AsyncTask<Void, Void, Void> {

        private String message = null;

        private String code;
        private JSONObject jobj;

        private List<HttpPostUnit> paramsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
            paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
            // Reads choose on the UI thread before the background work, after the submit handler
            // has checked that it is at least 0.
            paramsList.add(new HttpPostUnit("rId", list.get(choose).getRid()));
            paramsList.add(new HttpPostUnit("Id", id));
            paramsList.add(new HttpPostUnit("pId", pid));
            paramsList.add(new HttpPostUnit("module", module));
            // Switches the shared wait dialog to its TYPE_OTHER_PAGE layout before showing it.
            pd.setType(DialogWait.TYPE_OTHER_PAGE);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String dataFromServer = comFunction.getDataFromServer("Report/index", paramsList, context);
            Log.i("message", "==>" + dataFromServer);
            // A null response, or one that fails to parse before message is read, leaves message
            // null, and onPostExecute then shows the network error toast.
            if (dataFromServer == null) {
                return null;
            }
            try {
                jobj = new JSONObject(dataFromServer);
                code = jobj.getString("code");
                message = jobj.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            getPostTask = null;

            // Any response that has a message is toasted, but only the success code also closes
            // the dialog, so a rejected report stays open for another try.
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    dismiss();
                }
                comFunction.toastMsg(message, context);
            } else {
                comFunction.toastMsg(context.getString(R.string.toast_net_link), context);
            }
            // Checked so the wait dialog is dismissed only while it is still on screen.
            if(pd.isShowing()){
                pd.dismiss();
            }
            super.onPostExecute(result);
        }
    }

}
