/*
 * Binds a list of knowledge topics, one KnowledgeUnit per row. Each row shows the author avatar,
 * title, type button, view and reply counts, up to two answer previews and a grid of photo
 * thumbnails. getView inflates a fresh row each time and wires taps to the topic detail, the
 * author's expert page, a full-size image viewer or the topic's type list. The list field is the
 * same object the caller passed in: setList appends to it for paging and clearList empties it, and
 * neither triggers a refresh.
 */
package com.telbetro.yinongbao.adapter.knowledge;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeDetailActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeTypeActivity;
import com.telbetro.yinongbao.adapter.GVPhotoAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeAdapter extends BaseAdapter {

    private Activity context = null;
    private LayoutInflater inflater = null;
    private ImageLoader mImageLoader = null;
    /**
     * Every row's photo grid shares this loader, while the first loader is set up for avatars.
     */
    private ImageLoader mImageLoader2 = null;
    private List<KnowledgeUnit> list = null;
    private int width = 0;
    /**
     * Set only when the host activity is a KnowledgeTypeActivity; the type button checks it to
     * choose where to go.
     */
    private KnowledgeTypeActivity activity = null;

    public KnowledgeAdapter(Activity context, List<KnowledgeUnit> list, int width) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        mImageLoader = new ImageLoader(context);
        // Rounding is switched on with width / 8, the same value getView uses for the avatar size.
        mImageLoader.setIS_ROUND(true, width / 8, true);
        mImageLoader.setIS_BIG(false);

        mImageLoader2 = new ImageLoader(context);
        mImageLoader2.setIS_BIG(false);
        this.list = list;
        this.width = width;
        // A failed cast is swallowed and leaves activity null, so the adapter also works under
        // other hosts.
        try {
            activity = (KnowledgeTypeActivity) context;
        } catch (Exception e) {
        }
    }

    /**
     * Adds to the existing items rather than replacing them, and the caller's own list grows too,
     * since it is the same object.
     */
    public void setList(List<KnowledgeUnit> list) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated every time, so no views or listeners
        // carry over from a recycled row.
        convertView = inflater.inflate(R.layout.adapter_knowledge, null);
        ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        TextView tvDate = (TextView) convertView.findViewById(R.id.tv_date);
        TextView tvContext = (TextView) convertView.findViewById(R.id.tv_context);
        TextView tvArea = (TextView) convertView.findViewById(R.id.tv_area);
        Button btnType = (Button) convertView.findViewById(R.id.btn_type);
        TextView tvLook = (TextView) convertView.findViewById(R.id.tv_look);
        TextView tvComments = (TextView) convertView.findViewById(R.id.tv_comments);
        TextView tv_groupname = (TextView) convertView.findViewById(R.id.tv_groupname);

        ImageView imgJin = (ImageView) convertView.findViewById(R.id.img_jin);

        RelativeLayout rela_ada_kno = (RelativeLayout) convertView.findViewById(R.id.rela_ada_kno);

        MyGridView gridView = (MyGridView) convertView.findViewById(R.id.gridview);
        LinearLayout lin_biao_01 = (LinearLayout) convertView.findViewById(R.id.lin_biao_01);
        LinearLayout lin_biao_02 = (LinearLayout) convertView.findViewById(R.id.lin_biao_02);

        TextView txt_biao_name_01 = (TextView) convertView.findViewById(R.id.txt_biao_name_01);
        TextView txt_biao_name_02 = (TextView) convertView.findViewById(R.id.txt_biao_name_02);
        TextView txt_biao_content_01 = (TextView) convertView.findViewById(R.id.txt_biao_content_01);
        TextView txt_biao_content_02 = (TextView) convertView.findViewById(R.id.txt_biao_content_02);

        // The avatar is a square of width / 8, for example 135 px when width is 1080.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width / 8, width / 8);
        ivPhoto.setLayoutParams(params);

        mImageLoader.DisplayImage(list.get(position).getAvatar(), ivPhoto, false);
        // Only the digest value "1" shows img_jin. getDigest must not return null, or equals
        // throws.
        if (list.get(position).getDigest().equals("1")) {
            imgJin.setVisibility(View.VISIBLE);
        } else {
            imgJin.setVisibility(View.GONE);
        }

        ImageView img_biao = (ImageView) convertView.findViewById(R.id.img_biao);
        // img_biao is hidden while dark mode is on.
        img_biao.setVisibility(DarkHelper.getDarkModeStatus(context) ? View.GONE : View.VISIBLE);

        // One answer fills only the first preview row. Two or more fill both rows from items 0 and
        // 1 and ignore the rest. A null or empty list hides the first row, and the second row
        // keeps the visibility set in the layout.
        if (null != list.get(position).getAnswerlList()) {
            if (list.get(position).getAnswerlList().size() != 0) {
                if (list.get(position).getAnswerlList().size() == 1) {
                    lin_biao_01.setVisibility(View.VISIBLE);
                    lin_biao_02.setVisibility(View.GONE);
                    txt_biao_name_01.setText(list.get(position).getAnswerlList().get(0).getName() + " : ");
                    txt_biao_content_01.setText(list.get(position).getAnswerlList().get(0).getMessage());
                } else {
                    lin_biao_01.setVisibility(View.VISIBLE);
                    lin_biao_02.setVisibility(View.VISIBLE);
                    txt_biao_name_01.setText(list.get(position).getAnswerlList().get(0).getName() + " : ");
                    txt_biao_content_01.setText(list.get(position).getAnswerlList().get(0).getMessage());
                    txt_biao_name_02.setText(list.get(position).getAnswerlList().get(1).getName() + " : ");
                    txt_biao_content_02.setText(list.get(position).getAnswerlList().get(1).getMessage());
                }
            } else {
                lin_biao_01.setVisibility(View.GONE);
            }
        } else {
            lin_biao_01.setVisibility(View.GONE);
        }

        tv_groupname.setText(list.get(position).getGroupname());
        tvArea.setText(list.get(position).getArea());
        String authorName = list.get(position).getAuthor();
        // Names over 11 characters keep their first 10 plus "...". A 12-character name shows 10
        // characters and "...", while an 11-character name is shown whole.
        if (authorName.length() > 11) {
            tvName.setText(authorName.substring(0, 10) + "...");
        } else {
            tvName.setText(authorName);
        }
        tvDate.setText(list.get(position).getAddtime());
        tvContext.setText(list.get(position).getTitle());
        btnType.setText(list.get(position).getName());
        tvLook.setText(list.get(position).getViews());
        tvComments.setText(list.get(position).getReplies());

        btnType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside the type list, the button opens that type's list using fid and name. On
                // the type list itself, it opens this topic's detail instead.
                if (activity == null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("typeId", list.get(position).getFid());
                    bundle.putString("typeName", list.get(position).getName());
                    new IntentToOther(context, KnowledgeTypeActivity.class, bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", list.get(position).getTid());
                    new IntentToOther(context, KnowledgeDetailActivity.class, bundle);
                }
            }
        });

        // Small image URLs fill cells of width / 4, and all rows load them through the shared
        // mImageLoader2.
        gridView.setAdapter(new GVPhotoAdapter(context, list.get(position).getUrls_tiny(), width / 4, mImageLoader2));
        // The listeners capture position and read list only when tapped, so they see whatever item
        // sits at that index at that moment.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                bundle.putInt("curPosition", index);
                // The viewer gets the full-size URL list and the tapped index. getUrls must return
                // an ArrayList at runtime, or the cast throws.
                bundle.putStringArrayList("image", (ArrayList<String>) list.get(position).getUrls());
                new IntentToOther(context, CheckImageActivity.class, bundle);
            }
        });

        // Tapping anywhere else on the row body opens the topic detail by tid.
        rela_ada_kno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("id", list.get(position).getTid());
                new IntentToOther(context, KnowledgeDetailActivity.class, bundle);
            }
        });

        // Tapping the avatar opens the author's expert page by authorid.
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("id", list.get(position).getAuthorid());
                new IntentToOther(context, ExperDetailActivity.class, bundle);
            }
        });
        return convertView;
    }

}
