/*
 * Builds a feed of posts, each showing the author's avatar and name, time, text, category, view
 * and reply counts, and up to three pictures. A row with one picture shows it large, and a row
 * with more shows thumbnails in a grid; either way the full picture list goes to
 * CheckImageActivity with the tapped index. Tapping the body passes the post's tid to
 * FengCaiDetailActivity, and tapping the avatar passes the authorid to ExperDetailActivity, both
 * through IntentToOther. The list is held by reference, so setList and clearList act on the
 * caller's list.
 */
package com.telbetro.yinongbao.adapter.expert;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.activity.expert.page.FengCaiDetailActivity;
import com.telbetro.yinongbao.adapter.GVAskAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.unit.exper.FengCaiUnit;
import com.telbetro.yinongbao.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class FengCaiAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * mImageLoader is set up for the small round avatars, and imageLoader crops post pictures with
     * CENTER_CROP; both are configured once in the constructor and shared by every row.
     */
    private ImageLoader mImageLoader, imageLoader;
    private List<FengCaiUnit> list;
    private int width;
    private Activity context;

    public FengCaiAdapter(Activity con, List<FengCaiUnit> list, int width) {
        this.context = con;
        this.inflater = LayoutInflater.from(context);
        this.mImageLoader = new ImageLoader(context);
        mImageLoader.setIS_ROUND(true, 14.0F, false);
        mImageLoader.setIS_BIG(false);
        this.list = list;
        this.width = width;
        imageLoader = new ImageLoader(con);
        imageLoader.setType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setList(List<FengCaiUnit> list) {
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
        View v = inflater.inflate(R.layout.adapter_fengcai, null);
        ImageView iv_photo = (ImageView) v
                .findViewById(R.id.iv_photo);
        ImageView iv_picture = (ImageView) v
                .findViewById(R.id.iv_picture);
        LinearLayout lin_ask = (LinearLayout) v
                .findViewById(R.id.lin_adapter_ask);
        LinearLayout lin_img = (LinearLayout) v
                .findViewById(R.id.lin_img);
        View view_line = v.findViewById(R.id.view_line);

        TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
        TextView tv_time = (TextView) v.findViewById(R.id.tv_time);
        TextView tv_content = (TextView) v.findViewById(R.id.tv_content);
        TextView tv_type = (TextView) v.findViewById(R.id.tv_type);
        TextView tv_views = (TextView) v.findViewById(R.id.tv_views);
        TextView tv_replies = (TextView) v.findViewById(R.id.tv_replies);
        MyGridView gview = (MyGridView) v.findViewById(R.id.gridview);

        iv_photo.setLayoutParams(new RelativeLayout.LayoutParams(width / 9,
                width / 9));
        mImageLoader.DisplayImage(list.get(pos).getAvatar(), iv_photo, false);
        // Real name is preferred; when Regular reports it empty, the author field is shown
        // instead.
        if (Regular.stringIsNotEmpty(list.get(pos).getRealname())) {
            tv_name.setText(list.get(pos).getRealname());
        } else {
            tv_name.setText(list.get(pos).getAuthor());
        }
        tv_time.setText(list.get(pos).getAddtime());
        tv_content.setText(list.get(pos).getContent());
        tv_type.setText(list.get(pos).getName());
        // Views must be a numeric string, since parseInt throws otherwise; a count above 9999,
        // such as 12000, shows as "9999+", and others show as received.
        if (Integer.parseInt(list.get(pos).getViews()) > 9999) {
            tv_views.setText("9999+");
        } else {
            tv_views.setText(list.get(pos).getViews());
        }
        // Zero replies shows the localized reply label in place of a number.
        if (!"0".equals(list.get(pos).getReplies())) {
            tv_replies.setText(list.get(pos).getReplies());
        } else {
            tv_replies.setText(context.getString(R.string.reply));
        }


        // One picture uses the single large view, two or more use the grid, and none hides the
        // picture block.
        if (list.get(pos).getPic_urls().size() > 0) {
            lin_img.setVisibility(View.VISIBLE);

            // 如果图片只有一张全部加载
            if (list.get(pos).getPic_urls().size() == 1) {
                iv_picture.setVisibility(View.VISIBLE);
                gview.setVisibility(View.GONE);
                // Full width at a 70:39 ratio under integer math: width 1080 gives 1080/70 = 15,
                // times 39 = 585 pixels high.
                iv_picture
                        .setLayoutParams(new LinearLayout.LayoutParams(width,
                                width / 70 * 39));

                imageLoader.DisplayImage(list.get(pos).getPic_urls().get(0),
                        iv_picture, false);

                iv_picture.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Bundle b = new Bundle();
                                b.putInt("type", 2);
                                b.putInt("curPosition", 0);
                                // The cast requires getPic_urls to return an ArrayList;
                                // curPosition 0 starts the viewer at the only picture.
                                b.putStringArrayList("image", (ArrayList<String>) list
                                        .get(pos).getPic_urls());
                                new IntentToOther(context,
                                        CheckImageActivity.class, b);
                            }
                        });
            } else {
                iv_picture.setVisibility(View.GONE);
                gview.setVisibility(View.VISIBLE);

                List<String> urls = new ArrayList<>();
                // The grid gets at most the first three thumbnail urls; with three or fewer, the
                // unit's own list is passed as is.
                if (list.get(pos).getPic_urls_tiny().size() > 3) {
                    for (int i = 0; i < 3; i++)
                        urls.add(list.get(pos).getPic_urls_tiny().get(i));
                } else {
                    urls = list.get(pos).getPic_urls_tiny();
                }
                // Each cell size is width/13*4, 83*4 = 332 for width 1080; the last argument is
                // the full thumbnail count, not the shortened one.
                GVAskAdapter adapter = new GVAskAdapter(context, urls,
                        width / 13 * 4, list.get(pos).getPic_urls_tiny().size());
                gview.setAdapter(adapter);
                gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Bundle b = new Bundle();
                        b.putInt("type", 2);
                        // The grid index i is used as the start picture in the full list, so the
                        // thumbnail order must match getPic_urls.
                        b.putInt("curPosition", i);
                        b.putStringArrayList("image", (ArrayList<String>) list
                                .get(pos).getPic_urls());
                        new IntentToOther(context,
                                CheckImageActivity.class, b);
                    }
                });
            }

            // Text is cut to two lines when pictures are shown and to four without them, and the
            // divider shows only in the case without pictures.
            tv_content.setMaxLines(2);
            view_line.setVisibility(View.GONE);
        } else {
            lin_img.setVisibility(View.GONE);
            view_line.setVisibility(View.VISIBLE);
            tv_content.setMaxLines(4);
        }

        // Listeners are attached to each fresh row and capture pos, so they read the list at tap
        // time.
        lin_ask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("id", list.get(pos).getTid());
                new IntentToOther(context,
                        FengCaiDetailActivity.class, b);
            }
        });

        iv_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("id", list.get(pos).getAuthorid());
                new IntentToOther(context, ExperDetailActivity.class, b);
            }
        });

        return v;
    }

}
