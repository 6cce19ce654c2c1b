/*
 * A custom frame layout that draws the video control bar and passes taps on play, page and line
 * choice, plus seek bar drags, to one MediaControlImpl listener. The player pushes state back
 * through the setters: play icon, page icon, progress, buffered progress and time text. The seek
 * bar runs from 0 to 100, so every progress value here is a percentage. The mTracking flag, set
 * while the user drags, keeps setProgressBar from moving the thumb under the user's finger.
 */
package com.telbetro.yinongbao.view.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telbetro.yinongbao.R;

/**
 * 视频播放控制条：播放/暂停、进度、时间、线路选择、全屏切换
 */
public class MediaController extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private ImageView mPlayImg;
	private ImageView mPageImg;
	private TextView mTimeTxt;
	private TextView mTypeTxt;
	private SeekBar mProgressSeekBar;

	/**
	 * Null until setMediaControl is called. Until then, taps and drags are dropped, though
	 * mTracking still follows drags.
	 */
	private MediaControlImpl mMediaControl;
	/**
	 * Set in onStartTrackingTouch and cleared in onStopTrackingTouch. While it is true,
	 * setProgressBar returns without touching either progress value.
	 */
	private boolean mTracking;// 用户正在拖动进度条

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Inflating with this view as parent attaches the layout's children here, which lets the
		// findViewById calls below find them.
		inflate(context, R.layout.view_media_controller, this);
		mPlayImg = (ImageView) findViewById(R.id.view_mc_btn_play);
		mPageImg = (ImageView) findViewById(R.id.view_mc_btn_page);
		mTimeTxt = (TextView) findViewById(R.id.view_mc_txt_time);
		mTypeTxt = (TextView) findViewById(R.id.view_mc_txt_type);
		mProgressSeekBar = (SeekBar) findViewById(R.id.view_mc_seek);
		// A maximum of 100 makes progress a percentage, which matches the clamp in setProgressBar
		// and the 100 set by playFinish.
		mProgressSeekBar.setMax(100);
		mPlayImg.setOnClickListener(this);
		mPageImg.setOnClickListener(this);
		mTypeTxt.setOnClickListener(this);
		mProgressSeekBar.setOnSeekBarChangeListener(this);
		// The bar starts in shrink mode with the expand icon, and paused with the play icon.
		setPageType(PageType.SHRINK);
		setPlayState(PlayState.PAUSE);
	}

	@Override
	public void onClick(View v) {
		// A tap that comes before setMediaControl is ignored.
		if (mMediaControl == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.view_mc_btn_play) {
			mMediaControl.onPlayTurn();
		} else if (id == R.id.view_mc_btn_page) {
			mMediaControl.onPageTurn();
		} else if (id == R.id.view_mc_txt_type) {
			mMediaControl.onPlayChoose();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Calls to setProgress from setProgressBar or playFinish fire this callback too. Only
		// drags by the user are forwarded as DOING with the new percentage.
		if (fromUser && mMediaControl != null) {
			mMediaControl.onProgressTurn(ProgressState.DOING, progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mTracking = true;
		if (mMediaControl != null) {
			// START and STOP carry 0, not a position. getProgress gives the thumb's value at that
			// moment.
			mMediaControl.onProgressTurn(ProgressState.START, 0);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mTracking = false;
		if (mMediaControl != null) {
			mMediaControl.onProgressTurn(ProgressState.STOP, 0);
		}
	}

	public void setMediaControl(MediaControlImpl mediaControl) {
		mMediaControl = mediaControl;
	}

	/**
	 * 设置播放状态：播放中显示暂停按钮，暂停时显示播放按钮
	 */
	public void setPlayState(PlayState playState) {
		// Only PLAY shows the pause icon. PAUSE shows the play icon.
		mPlayImg.setImageResource(playState == PlayState.PLAY ? R.drawable.view_mc_pause : R.drawable.view_mc_play);
	}

	/**
	 * 设置页面模式：全屏时显示缩小按钮，缩小时显示全屏按钮
	 */
	public void setPageType(PageType pageType) {
		mPageImg.setImageResource(pageType == PageType.EXPAND ? R.drawable.view_mc_shrink : R.drawable.view_mc_expand);
	}

	/**
	 * 只用于横屏页面：固定为全屏模式
	 */
	public void forceLandscapeMode() {
		setPageType(PageType.EXPAND);
	}

	public void setCanChooseType(boolean canChoose) {
		mTypeTxt.setVisibility(canChoose ? View.VISIBLE : View.GONE);
	}

	public void setTypeName(String name) {
		mTypeTxt.setText(name);
	}

	public SeekBar getProgressSeekBar() {
		return mProgressSeekBar;
	}

	public int getProgress() {
		return mProgressSeekBar.getProgress();
	}

	/**
	 * @param progress       播放进度（百分比）
	 * @param secondProgress 缓存进度（百分比）
	 */
	public void setProgressBar(int progress, int secondProgress) {
		// While dragging, the whole update is skipped, including the buffered value, so the
		// periodic player update can't snap the thumb back.
		if (mTracking) {
			return;
		}
		// Both values are clamped to 0..100. For example, 120 becomes 100 and -5 becomes 0.
		mProgressSeekBar.setProgress(Math.max(0, Math.min(100, progress)));
		mProgressSeekBar.setSecondaryProgress(Math.max(0, Math.min(100, secondProgress)));
	}

	public void setPlayProgressTxt(long nowTime, long allTime) {
		mTimeTxt.setText(getPlayTime(nowTime, allTime));
	}

	/**
	 * 播放完成：进度停在末尾，按钮回到播放
	 */
	public void playFinish(long allTime) {
		setPlayState(PlayState.PAUSE);
		// This goes straight to the seek bar, so the end position is set even during a drag.
		mProgressSeekBar.setProgress(100);
		setPlayProgressTxt(allTime, allTime);
	}

	/**
	 * @return 形如 01:05/12:30 的时间文字（毫秒）
	 */
	public String getPlayTime(long nowTime, long allTime) {
		// The total length decides the format for both halves so they line up. For example,
		// allTime 3,900,000 ms (65 min) uses hours, so nowTime 65,000 gives "0:01:05/1:05:00".
		// With allTime 750,000 the result is "00:00/12:30" style.
		return formatTime(nowTime, allTime >= 3600000) + "/" + formatTime(allTime, allTime >= 3600000);
	}

	private String formatTime(long time, boolean withHour) {
		// Negative times count as 0, and integer division drops the milliseconds, so 65,999 ms
		// gives 65 s.
		long seconds = Math.max(0, time) / 1000;
		long h = seconds / 3600;
		long m = seconds % 3600 / 60;
		long s = seconds % 60;
		if (withHour) {
			return String.format("%d:%02d:%02d", h, m, s);
		}
		// Without the hour field, hours fold into minutes. For example, 4,000,000 ms is 1 h 6 min
		// 40 s, shown as "66:40", and 65,000 ms is shown as "01:05".
		return String.format("%02d:%02d", m + h * 60, s);
	}

	/**
	 * 播放器页面模式
	 */
	public enum PageType {
		EXPAND, // 全屏
		SHRINK // 缩小
	}

	/**
	 * 播放状态
	 */
	public enum PlayState {
		PLAY, PAUSE
	}

	/**
	 * 进度条拖动状态
	 */
	public enum ProgressState {
		START, DOING, STOP
	}

	/**
	 * Callbacks to the host that owns the player, one for each control. The controller calls them
	 * only after setMediaControl.
	 */
	public interface MediaControlImpl {
		void onPlayTurn();

		void onPageTurn();

		/**
		 * The state is START, DOING or STOP. Progress is the dragged percentage for DOING and 0
		 * otherwise.
		 */
		void onProgressTurn(ProgressState state, int progress);

		void onPlayChoose();
	}
}
