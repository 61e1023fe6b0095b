/*
 * Decides when to ask for a rating and runs the dialogs that ask. RateDialogBuilder.show goes
 * through resolveAction, which joins the remote RateConfig with local checks, and handleAction,
 * which shows RateConfirmDialog and records the showing. OK in that dialog either opens the store
 * directly or, when the config's rate switch is "1", opens VirtualRateDialog, whose star score
 * decides whether the store opens. Global preferences hold the last-shown time, show count and
 * confirmed version that the checks read, and the static activeDialog ties the star dialog to the
 * confirm dialog's dismiss handling.
 */
package com.calculator.calculatorplus.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calculator.calculatorplus.ui.BaseDialog;
import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.prefs.PrefsStore;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.calculator.calculatorplus.util.FeedbackHelper;
import com.ox.component.AppContext;
import com.ox.component.log.Logger;
import com.ox.component.log.Logger;
import com.ox.component.ui.widget.image.RoundImageView;
import com.ox.component.utils.DebugUtil;
import com.ox.component.utils.DensityUtils;
import com.daltarel.core.AppConfig;
import com.daltarel.strategy.StrategyManager;
import com.daltarel.core.cloud.strategy.config.RateStrategies;

import java.util.ArrayList;
import java.util.List;

public class RateDialogHelper {

	/**
	 * The confirm dialog reports the user's answer here, from its button listeners or from its
	 * dismiss listener.
	 */
	public interface RateCallback {
		void onCancel();

		void onConfirm();
	}

	/**
	 * The star dialog currently open, or null; set when OK opens it and cleared by its dismiss
	 * override. The confirm dialog's dismiss listener reads it to tell an OK that led on to the
	 * stars from other ways of closing.
	 */
	private static VirtualRateDialog activeDialog;

	/**
	 * True only for a non-null context whose active network reports connected; a missing service
	 * or network counts as offline, which blocks the dialog.
	 */
	private static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Every condition must hold: online, the current major.minor version not yet confirmed, more
	 * than 24 hours (86,400,000 ms) since the last showing, and enough use or forceShow. For
	 * example, shown 25 hours ago, version not rated, opened once today and no calculations gives
	 * false unless forceShow is true. forceShow does not get past the network, version or time
	 * checks.
	 */
	public static boolean shouldShowRateDialog(boolean forceShow, boolean ignoreVersion) {
		Context context = AppContext.getContext();
		// Defaults to 0, so a dialog never shown passes the 24-hour check.
		long lastShowTime = PrefsStore.getGlobal().getLong("RATE_DIALOG_LAST_SHOWN_TIME", 0L);
		String versionName = getMajorMinorVersion(context, context.getPackageName());
		// Only major.minor is compared, so a version confirmed under 2.3.0 also blocks 2.3.5; the
		// confirm paths below write this key.
		boolean isVersion = TextUtils.equals(versionName, (PrefsStore.getGlobal().getStringOr("RATE_DIALOG_CONFIRM_VERSION_NAME", "")));
		int openCount = AppSettings.getOpenAppCountPerDay();
		int calCount = AppSettings.getCalculateTime();

		return isNetworkConnected(context) && !isVersion && (System.currentTimeMillis() - lastShowTime) > 24 * 60 * 60 * 1000
				&& (openCount >= 2 || calCount >= 1 || forceShow);
	}

	/**
	 * Bumps the show counter and stamps the time that the next shouldShowRateDialog call measures
	 * its 24-hour gap from.
	 */
	private static void recordDialogShown() {
		int showTimes = PrefsStore.getGlobal().getInt("RATE_DIALOG_SHOWN_TIMES", 0);
		PrefsStore.getGlobal().putInt("RATE_DIALOG_SHOWN_TIMES", showTimes + 1);
		PrefsStore.getGlobal().putLong("RATE_DIALOG_LAST_SHOWN_TIME", System.currentTimeMillis());
	}

	/**
	 * resolveAction and the OK listener treat a null result as no remote config and fall back to
	 * the local rules.
	 */
	private static RateStrategies.RateConfig getRatingConfig() {
		return (RateStrategies.RateConfig) StrategyManager.getInstance().getConfig(23, RateStrategies.class);
	}

	/**
	 * Wrapper over RateDialogBuilder with ignoreVersion left false; returns the builder's show
	 * result.
	 */
	@Deprecated
	public static boolean showRateDialog(Context context, boolean forceShow, RateCallback callback) {
		return new RateDialogBuilder().setForceShow(forceShow).setCallback(callback).show(context);
	}

	/**
	 * Turns the checks into an action code for handleAction: 1 shows the dialog, 0 does nothing.
	 * With a remote config its rate mode must also be "1"; without one the local checks alone
	 * decide.
	 */
	private static int resolveAction(Context context, RateDialogBuilder builder) {
		boolean shouldShow;
		RateStrategies.RateConfig ratingConfig = getRatingConfig();
		if (ratingConfig != null) {
			shouldShow = "1".equals(ratingConfig.getRateMode()) && shouldShowRateDialog(builder.forceShow, builder.ignoreVersion);
		} else {
			shouldShow = shouldShowRateDialog(builder.forceShow, builder.ignoreVersion);
		}
		if (shouldShow) {
			return 1;
		}
		return 0;
	}

	/**
	 * A null context falls back to the application context. For code 1 the showing is recorded
	 * right after show is called, so the 24-hour gap counts from when the dialog appears, not from
	 * when it is answered.
	 */
	private static boolean handleAction(Context context, int action, RateDialogBuilder builder) {
		if (context == null)
			context = AppContext.getContext();
		switch (action) {
		case 1:
			RateDialogHelper.showConfirmDialog(context, "com.calculatorplus.calculatorplus", builder.callback);
			RateDialogHelper.recordDialogShown();
			return true;
		case 2:
			RateDialogHelper.notifyRateDismissed(context, builder.callback);
			return true;
		case 3:
			return true;
		default:
		}
		return false;
	}

	/**
	 * No callback and no forcing, so the usage counts must qualify on their own.
	 */
	@Deprecated
	public static boolean showRateDialogSimple(Context context) {
		return showRateDialog(context, false, null);
	}

	/**
	 * Collects the options for one rating prompt and carries them through resolveAction and
	 * handleAction.
	 */
	public static class RateDialogBuilder {

		String packageName = "com.calculatorplus.calculatorplus";
		String title = "";
		String message = "";
		String okText = "";
		String cancelText = "";
		boolean forceShow = false;
		boolean ignoreVersion = false;
		RateCallback callback = null;

		public RateDialogBuilder setCallback(RateCallback callback) {
			this.callback = callback;
			return this;
		}

		public RateDialogBuilder setForceShow(boolean show) {
			forceShow = show;
			return this;
		}

		/**
		 * Returns true only when handleAction acted, which for the codes resolveAction produces
		 * means the confirm dialog was shown.
		 */
		public boolean show(Context context) {

			int action = RateDialogHelper.resolveAction(context, this);
			return RateDialogHelper.handleAction(context, action, this);
		}
	}

	public static void openStore(String packageName) {
		Intent browserIntent = new Intent();
		try {
			browserIntent.setAction(Intent.ACTION_VIEW);
			String url = "market://details?id=" + packageName;
			browserIntent.setData(Uri.parse(url));
			// Pinning the store package makes startActivity throw ActivityNotFoundException when
			// that app is absent, which leads to the browser fallback.
			browserIntent.setPackage("com.android.vending");
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppContext.getContext().startActivity(browserIntent);
			if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug())
				Logger.log("RATE", "go to gp: " + url);
		} catch (ActivityNotFoundException | SecurityException anf) {
			// A fresh intent drops the package pin, so any app that handles https links can open
			// the listing.
			browserIntent = new Intent();
			browserIntent.setAction(Intent.ACTION_VIEW);
			String url = "https://play.google.com/store/apps/details?id=" + packageName;
			browserIntent.setData(Uri.parse(url));
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				AppContext.getContext().startActivity(browserIntent);
			} catch (ActivityNotFoundException | SecurityException e) {
				// Reached only when neither the store app nor any browser could take the link.
				String noBrowser = "sorry,your mobile can't be supported";
				Toast.makeText(AppContext.getContext(), noBrowser, Toast.LENGTH_LONG).show();
			}
			if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug())
				Logger.log("RATE", "go to gp: " + url);

		}
	}

	/**
	 * Wires the confirm dialog's controls to the callback. Cancel logs "later", opens feedback and
	 * reports onCancel; OK logs "like" and then branches on the remote rate switch.
	 */
	public static void showConfirmDialog(Context context, String packageName, RateCallback callback) {
		RateDialogHelper.RateConfirmDialog dialog = new RateConfirmDialog(context);
		// One-element array so the anonymous listeners can change a flag held by this final local.
		// True means a button already reported to the callback, so the dismiss listener must not
		// report again.
		final boolean[] answered = { false };
		dialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatsLogger.logRateGuide("later");
				FeedbackHelper.sendFeedback(context);
				answered[0] = true;
				if (callback != null) {
					callback.onCancel();
				}
			}
		});
		dialog.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatsLogger.logRateGuide("like");
				RateStrategies.RateConfig ratingConfig = getRatingConfig();
				if (ratingConfig != null && "1".equals(ratingConfig.getRateSwitch())) {
					// answered stays false here: the star dialog is still showing when the confirm
					// dialog dismisses, so the dismiss listener reports onConfirm instead.
					activeDialog = new VirtualRateDialog(context, packageName);
					activeDialog.setCanceledOnTouchOutside(true);
					activeDialog.show();
				} else {
					// Saving the version makes shouldShowRateDialog return false until the
					// major.minor version changes.
					PrefsStore.getGlobal().putString("RATE_DIALOG_CONFIRM_VERSION_NAME",
							getMajorMinorVersion(context, context.getPackageName()));
					answered[0] = true;
					if (null != callback) {
						callback.onConfirm();
					}
					openStore(packageName);
				}
			}
		});
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				StatsLogger.logRateGuide("display");
			}
		});
		// Runs on every dismissal, including after the OK, cancel and close buttons, since each of
		// them dismisses the dialog. It confirms when OK led on to the star dialog and cancels when
		// no button has answered yet (close, back), so the caller hears one answer.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (activeDialog != null && activeDialog.isShowing()) {
					if (callback != null) {
						callback.onConfirm();
					}
				} else if (!answered[0]) {
					if (callback != null) {
						callback.onCancel();
					}
				}
				// Logged on every dismissal, after any callback has run.
				StatsLogger.logRateGuide("close");
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static void notifyRateDismissed(Context context, RateCallback callback) {

	}

	/**
	 * Returns the first two dot-separated parts of the package's versionName, e.g. "2.3.1" gives
	 * "2.3". A missing package, a null versionName or one with no dot, such as "5", gives null.
	 */
	private static String getMajorMinorVersion(Context context, String packageName) {
		String majorMinorVersion = null;
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;

		try {
			packageInfo = pm.getPackageInfo(packageName, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (packageInfo != null && packageInfo.versionName != null) {

			// The dot is escaped because split takes a regex, where a bare "." matches every
			// character and would leave no parts.
			String[] temp = packageInfo.versionName.split("\\.");

			if (temp.length >= 2) {
				majorMinorVersion = temp[0] + "." + temp[1];
				Logger.log("RATE", "versionName ： " + majorMinorVersion);
			}

		}
		if (majorMinorVersion == null) {
			Logger.log("RATE", "versionName = null");
		}

		return majorMinorVersion;
	}

	/**
	 * Resolves against the application context's resources, not a dialog's context.
	 */
	public static String getStringRes(int resId) {
		Resources resources = AppContext.getContext().getResources();
		return resources.getString(resId);
	}

	/**
	 * Five-star dialog opened from OK when the remote switch is on. A tap selects the stars up to
	 * the tapped one and shows that star's caption; 500 ms later the handler either opens the
	 * store or shows the other toast, then dismisses.
	 */
	public static class VirtualRateDialog extends BaseDialog implements View.OnClickListener {
		private Context context;
		private TextView ratingText;
		private ImageView star1;
		private ImageView star2;
		private ImageView star3;
		private ImageView star4;
		private ImageView star5;
		private RoundImageView userIcon;
		private List<String> starTexts;
		private final String packageName;

		/**
		 * Runs on the looper of the thread that created the dialog; message 111 carries the star
		 * count 1 to 5 in obj.
		 */
		public Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 111:
					int score = (int) msg.obj;
					RateStrategies.RateConfig ratingConfig = getRatingConfig();
					// Example: with a threshold of 4, four or five stars save the version and open
					// the store, while three stars only show the other toast.
					if (score >= ratingConfig.getRateThreshold()) {
						PrefsStore.getGlobal().putString("RATE_DIALOG_CONFIRM_VERSION_NAME",
								getMajorMinorVersion(context, context.getPackageName()));
						openStore(packageName);
						Toast.makeText(AppContext.getContext(), getStringRes(R.string.toast_go_gp), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AppContext.getContext(), getStringRes(R.string.toast_not_go_gp), Toast.LENGTH_SHORT).show();
					}
					// Dismissing runs the dismiss override, which sets activeDialog back to null.
					if (activeDialog != null) {
						activeDialog.dismiss();
					}
				}
			}
		};

		public VirtualRateDialog(Context context, String packageName) {
			super(context);
			this.context = context;
			this.packageName = packageName;
		}

		/**
		 * Sizes the window to 90% of the screen width, e.g. 1080 px gives 972, and loads the five
		 * captions in star order so indexes 0 to 4 match the scores set in onClick.
		 */
		@Override
		public void onCreate(Context context) {
			super.onCreate(context);
			setContentView(R.layout.dialog_virtual_rate);
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			int screenWidth = DensityUtils.getScreenWidth(AppContext.getContext());
			attributes.width = (int) (screenWidth * 0.9);
			getWindow().setAttributes(attributes);
			starTexts = new ArrayList<>();
			starTexts.add(getStringRes(R.string.rate_start_1));
			starTexts.add(getStringRes(R.string.rate_start_2));
			starTexts.add(getStringRes(R.string.rate_start_3));
			starTexts.add(getStringRes(R.string.rate_start_4));
			starTexts.add(getStringRes(R.string.rate_start_5));
			userIcon = findViewById(R.id.iv_user_icon);
			int radius = DensityUtils.dpToPx(getContext(), 3.0F);
			userIcon.setRadius(new float[] { radius, radius, radius, radius, 0, 0, 0, 0 });

			star1 = findViewById(R.id.iv_star_1);
			star1.setOnClickListener(this);
			star2 = findViewById(R.id.iv_star_2);
			star2.setOnClickListener(this);
			star3 = findViewById(R.id.iv_star_3);
			star3.setOnClickListener(this);
			star4 = findViewById(R.id.iv_star_4);
			star4.setOnClickListener(this);
			star5 = findViewById(R.id.iv_star_5);
			star5.setOnClickListener(this);
			ratingText = findViewById(R.id.tv_rate);
		}

		/**
		 * However it closes (a star, back or a touch outside), the dialog lets go of activeDialog.
		 */
		@Override
		public void dismiss() {
			super.dismiss();
			activeDialog = null;
		}

		@Override
		public void onClick(View v) {
			// Scores 0 to 4 index starTexts; -1 marks a view that is not a star and leaves the
			// caption unchanged.
			int score = -1;
			// Each case selects every star up to the tapped one and clears the rest, so the row
			// reads as a filled rating.
			switch (v.getId()) {
			case R.id.iv_star_1:
				star1.setSelected(true);
				star2.setSelected(false);
				star3.setSelected(false);
				star4.setSelected(false);
				star5.setSelected(false);
				score = 0;
				break;
			case R.id.iv_star_2:
				star1.setSelected(true);
				star2.setSelected(true);
				star3.setSelected(false);
				star4.setSelected(false);
				star5.setSelected(false);
				score = 1;
				break;
			case R.id.iv_star_3:
				star1.setSelected(true);
				star2.setSelected(true);
				star3.setSelected(true);
				star4.setSelected(false);
				star5.setSelected(false);
				score = 2;
				break;
			case R.id.iv_star_4:
				star1.setSelected(true);
				star2.setSelected(true);
				star3.setSelected(true);
				star4.setSelected(true);
				star5.setSelected(false);
				score = 3;
				break;
			case R.id.iv_star_5:
				star1.setSelected(true);
				star2.setSelected(true);
				star3.setSelected(true);
				star4.setSelected(true);
				star5.setSelected(true);
				score = 4;
				break;
			}
			if (score != -1) {
				ratingText.setText(starTexts.get(score));
			}
			Message message = Message.obtain();
			message.what = 111;
			// score + 1 turns the index into a star count, e.g. the third star sends 3; a non-star
			// view would send 0.
			message.obj = score + 1;
			// The 500 ms delay keeps the dialog on screen with the selection before the handler
			// acts; a tap within it replaces the earlier tap's message.
			handler.removeMessages(111);
			handler.sendMessageDelayed(message, 500);
		}
	}


	/**
	 * Confirm dialog with OK, cancel, close and a star row. Each control runs its listener, if
	 * any, before dismissing, so showConfirmDialog's dismiss listener sees what the listener
	 * changed.
	 */
	public static class RateConfirmDialog extends BaseDialog {
		private TextView titleView;
		private TextView messageView;
		private TextView messageView2;
		private View closeButton;
		private View.OnClickListener onConfirmListener;
		private TextView okButton;
		private TextView cancelButton;
		private View.OnClickListener onCancelListener;
		private RatingBar ratingBar;

		public RateConfirmDialog(Context context) {
			super(context);
			addWindowFlags(512);
		}

		@Override
		public void onCreate(Context context) {
			super.onCreate(context);
			setContentView(R.layout.dialog_rate_confirm);
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			int screenWidth = DensityUtils.getScreenWidth(AppContext.getContext());
			attributes.width = (int) (screenWidth * 0.9);
			getWindow().setAttributes(attributes);
			rootView = findViewById(R.id.root_view);
			titleView = findViewById(R.id.title);
			messageView = findViewById(R.id.message);
			messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
			messageView2 = findViewById(R.id.message2);
			messageView2.setMovementMethod(ScrollingMovementMethod.getInstance());
			closeButton = findViewById(R.id.iv_close);
			// Close runs no listener, so answered stays false and the dismiss listener reports
			// onCancel.
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RateDialogHelper.RateConfirmDialog.this.dismiss();
				}
			});
			okButton = findViewById(R.id.ok);
			// The confirm listener has to run before dismiss: it opens the star dialog or marks
			// the answer, and the dismiss listener reads both.
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onConfirmListener != null) {
						onConfirmListener.onClick(v);
					}
					RateDialogHelper.RateConfirmDialog.this.dismiss();
				}
			});

			// The cancel listener sets answered before dismiss, so the dismiss listener does not
			// report a second cancel.
			cancelButton = findViewById(R.id.cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onCancelListener != null) {
						onCancelListener.onClick(v);
					}
					RateDialogHelper.RateConfirmDialog.this.dismiss();
				}
			});
			ratingBar = findViewById(R.id.rate_stars);
			// Only a five-star tap counts, acting like OK; taps on one to four stars leave the
			// dialog open with no effect.
			ratingBar.setOnRatingClickListener(new RatingBar.OnRatingClickListener() {
				@Override
				public void onRate(int stars) {
					if (stars == 5 && onConfirmListener != null) {
						onConfirmListener.onClick(ratingBar);
						RateConfirmDialog.this.dismiss();
					}
				}
			});
		}
		public void setCancelListener(View.OnClickListener lis) {
			this.onCancelListener = lis;
		}
		public void setConfirmListener(View.OnClickListener lis) {
			this.onConfirmListener = lis;
		}

		/**
		 * Once shown, clears the decor view's padding and stretches the window to match its parent
		 * in both directions.
		 */
		@Override
		public void show() {
			super.show();
			Window window = getWindow();
			if (window != null) {
				View view = window.getDecorView();
				if (view != null) {
					view.setPadding(0, 0, 0, 0);
				}
				WindowManager.LayoutParams attributes = window.getAttributes();
				attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
				attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
				window.setAttributes(attributes);
			}
		}

	}
}
