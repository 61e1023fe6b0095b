/*
 * Row of five star image views that pops each star in with a staggered scale animation after
 * inflation and reports taps to one listener as a star count from 1 to 5. The stars are found
 * among the inflated children, so the layout must hold all five ids.
 */
package com.calculator.calculatorplus.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calculator.calculatorplus.R;
import com.ox.component.utils.thread.ThreadPool;

public class RatingBar extends LinearLayout implements View.OnClickListener {

	protected ImageView star1;
	protected ImageView star2;
	protected ImageView star3;
	protected ImageView star4;
	protected ImageView star5;
	private OnRatingClickListener ratingListener;

	public RatingBar(Context context) {
		this(context, null);
	}

	public RatingBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public RatingBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

	}

	/**
	 * Stars start INVISIBLE, which keeps their layout space, and appear only when their animation
	 * begins. After a 400 ms delay the five animations are queued 80 ms apart, so the last star
	 * starts 720 ms after inflation.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		star1 = findViewById(R.id.start_one);
		star2 = findViewById(R.id.start_two);
		star3 = findViewById(R.id.start_three);
		star4 = findViewById(R.id.start_four);
		star5 = findViewById(R.id.start_five);
		star1.setVisibility(View.INVISIBLE);
		star2.setVisibility(View.INVISIBLE);
		star3.setVisibility(View.INVISIBLE);
		star4.setVisibility(View.INVISIBLE);
		star5.setVisibility(View.INVISIBLE);
		star1.setOnClickListener(this);
		star2.setOnClickListener(this);
		star3.setOnClickListener(this);
		star4.setOnClickListener(this);
		star5.setOnClickListener(this);
		ThreadPool.postDelayed(new Runnable() {
			@Override
			public void run() {
				animateStar(star1, 0);
				animateStar(star2, 80);
				animateStar(star3, 160);
				animateStar(star4, 240);
				animateStar(star5, 320);
			}
		}, 400);
	}

	/**
	 * Four scale phases share one AnimatorSet and are ordered by start delays: 0.3 to 1.2 over
	 * 0–240 ms, down to 0.97 by 720 ms, a 40 ms hold, up to 1.01 from 760 to 1240 ms, then 1.0 by
	 * 1480 ms. The star turns visible only when delayMillis has passed, just as the set starts.
	 */
	private void animateStar(final View view, final int delayMillis) {
		view.setVisibility(View.INVISIBLE);
		ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(view, "scaleX", 0.3f, 1.2f);
		ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(view, "scaleY", 0.3f, 1.2f);
		scaleX1.setDuration(240); //放大到120
		scaleY1.setDuration(240); //放大到120
		ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(view, "scaleX", 1.2f, 0.97f);
		ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(view, "scaleY", 1.2f, 0.97f);
		scaleX2.setStartDelay(240);
		scaleX2.setDuration(480);//縮小到97
		scaleY2.setStartDelay(240);
		scaleY2.setDuration(480);//縮小到97
		ObjectAnimator scaleX3 = ObjectAnimator.ofFloat(view, "scaleX", 0.97f, 1.01f);
		scaleX3.setStartDelay(240 + 480 + 40);
		scaleX3.setDuration(480);//放大到101
		ObjectAnimator scaleY3 = ObjectAnimator.ofFloat(view, "scaleY", 0.97f, 1.01f);
		scaleY3.setStartDelay(240 + 480 + 40);
		scaleY3.setDuration(480);//放大到101
		ObjectAnimator scaleX4 = ObjectAnimator.ofFloat(view, "scaleX", 1.01f, 1.0f);
		scaleX4.setStartDelay(240 + 480 * 2 + 40);
		scaleX4.setDuration(240);//縮小到100
		ObjectAnimator scaleY4 = ObjectAnimator.ofFloat(view, "scaleY", 1.01f, 1.0f);
		scaleY4.setStartDelay(240 + 480 * 2 + 40);
		scaleY4.setDuration(240);//縮小到100

		final AnimatorSet animatorSet = new AnimatorSet();
		// playTogether starts all eight together, and each animator's own start delay puts the
		// phases in sequence.
		animatorSet.playTogether(scaleX1, scaleX2, scaleX3, scaleX4, scaleY1, scaleY2, scaleY3, scaleY4);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.VISIBLE);
				animatorSet.start();
			}
		}, delayMillis);
	}

	/**
	 * Maps the tapped view to its star count, with 0 for a view that is none of the five; with no
	 * listener set, taps are ignored.
	 */
	@Override
	public void onClick(View v) {
		int stars = 0;
		if (v == star1) {
			stars = 1;
		} else if (v == star2) {
			stars = 2;
		} else if (v == star3) {
			stars = 3;
		} else if (v == star4) {
			stars = 4;
		} else if (v == star5) {
			stars = 5;
		}
		if (ratingListener != null) {
			ratingListener.onRate(stars);
		}
	}

	public void setOnRatingClickListener(OnRatingClickListener listener) {
		this.ratingListener = listener;
	}
	public interface OnRatingClickListener {
		void onRate(int stars);
	}
}
