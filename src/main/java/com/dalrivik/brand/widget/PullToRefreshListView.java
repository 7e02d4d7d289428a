package com.dalrivik.brand.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrivik.brand.R;

/**
 * A ListView whose header (position 0) starts a refresh when tapped or pulled down past its
 * height and released.
 */
public class PullToRefreshListView extends ListView {

	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener onRefreshListener;
	private View header;
	private ImageView image;
	private ProgressBar progress;
	private TextView text;
	private TextView updatedAt;
	private int state;
	private int headerPaddingTop;
	private float startY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		image = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		progress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		updatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		headerPaddingTop = header.getPaddingTop();
		header.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state != REFRESHING) {
					prepareForRefresh();
					onRefresh();
				}
			}
		});
		addHeaderView(header);
		setState(TAP_TO_REFRESH);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/** Shows "最后更新: " + lastUpdated, or hides the line when null. */
	public void setLastUpdated(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			updatedAt.setVisibility(View.VISIBLE);
			updatedAt.setText("最后更新: " + lastUpdated);
		} else {
			updatedAt.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// every press passes here, also one on the header, which never reaches onTouchEvent
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			startY = event.getY();
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (startY < 0)
				startY = event.getY();
			float pull = event.getY() - startY;
			if (state != REFRESHING && getFirstVisiblePosition() == 0 && pull > 0) {
				setHeaderPaddingTop(headerPaddingTop + (int) (pull / 2));
				setState(pull > header.getHeight() ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				prepareForRefresh();
				onRefresh();
			} else if (state != REFRESHING) {
				resetHeader();
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private void setHeaderPaddingTop(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(),
				header.getPaddingBottom());
	}

	private void setState(int state) {
		this.state = state;
		int label;
		if (state == PULL_TO_REFRESH)
			label = R.string.pull_to_refresh_pull_label;
		else if (state == RELEASE_TO_REFRESH)
			label = R.string.pull_to_refresh_release_label;
		else if (state == REFRESHING)
			label = R.string.pull_to_refresh_refreshing_label;
		else
			label = R.string.pull_to_refresh_tap_label;
		text.setText(label);
		progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		image.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
	}

	private void resetHeader() {
		setHeaderPaddingTop(headerPaddingTop);
		setState(TAP_TO_REFRESH);
	}

	private void prepareForRefresh() {
		setHeaderPaddingTop(headerPaddingTop);
		setState(REFRESHING);
	}

	private void onRefresh() {
		if (onRefreshListener != null)
			onRefreshListener.onRefresh();
	}

	/** Puts the header back to its tap-to-refresh state. */
	public void onRefreshComplete() {
		resetHeader();
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
