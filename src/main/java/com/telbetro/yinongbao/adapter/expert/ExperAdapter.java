/*
 * Binds expert records to rows showing a rounded avatar, name, company, position, introduction, a
 * type icon and a phone marker. The list passed in is kept by reference, so setList and clearList
 * change the caller's list too, and getView reads it by position for each row.
 */
package com.telbetro.yinongbao.adapter.expert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.unit.exper.ExperUnit;

import java.util.List;

public class ExperAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Two loaders: the first gets the round setting for avatars, and the second keeps its defaults
     * for type icons, so that setting never applies to them.
     */
    private ImageLoader mImageLoader, mImageLoade2;
    private List<ExperUnit> list;
    private int width;

    public ExperAdapter(Context context, List<ExperUnit> list, int width) {
        this.inflater = LayoutInflater.from(context);
        this.mImageLoader = new ImageLoader(context);
        this.mImageLoade2 = new ImageLoader(context);
        this.list = list;
        this.width = width;
    }

    public void setList(List<ExperUnit> list) {
        // Appends to the shared list; a null argument throws from addAll.
        this.list.addAll(list);
    }

    public void clearList() {
        this.list.clear();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View v = inflater.inflate(R.layout.adapter_exper, null);
        ImageView iv_exper_photo = (ImageView) v.findViewById(R.id.iv_exper_photo);
        TextView tv_exper_name = (TextView) v.findViewById(R.id.tv_exper_name);
        TextView tv_exper_company = (TextView) v.findViewById(R.id.tv_exper_company);
        TextView tv_exper_context = (TextView) v.findViewById(R.id.tv_exper_context);
        TextView tv_exper_position = (TextView) v.findViewById(R.id.tv_exper_position);
        ImageView img_expert_type = (ImageView) v.findViewById(R.id.img_expert_type);
        ImageView img_expert_phone = (ImageView) v.findViewById(R.id.img_expert_phone);

        // Avatar is a square of width/6, 180 pixels for width 1080, and the same size is passed to
        // the loader's round setting, which is reapplied on each row.
        iv_exper_photo
                .setLayoutParams(new RelativeLayout.LayoutParams(width / 6, width / 6));
        mImageLoader.setIS_ROUND(true, width / 6, true);
        mImageLoader.DisplayImage(list.get(pos).getAvatar(), iv_exper_photo, false);
        tv_exper_name.setText(list.get(pos).getName());
        tv_exper_company.setText(list.get(pos).getCompany());
        // getPosition must not return null, since it is trimmed here.
        tv_exper_position.setText(list.get(pos).getPosition().trim());
        tv_exper_context.setText(list.get(pos).getIntroduce());

        // 加载企业／专家／教授的图标
        mImageLoade2.DisplayImage(list.get(pos).getIcon(),
                img_expert_type, false);
        // Only the exact string "1" shows the phone icon; any other value, including "0" or " 1",
        // hides it, and the value must not be null because equals is called on it.
        if (list.get(pos).getMobilestatus().equals("1")) {
            img_expert_phone.setVisibility(View.VISIBLE);
        } else {
            img_expert_phone.setVisibility(View.GONE);
        }

        return v;
    }

}
