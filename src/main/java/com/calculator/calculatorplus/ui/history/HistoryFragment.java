/*
 * Hosts the history page that slides in over the calculator. It builds the rows from the saved
 * history, plus a final current-expression row when the calculator has input, and wires swipe
 * removal, row taps, clearing and the toolbar. The lifecycle runs in order: onCreate makes the
 * adapter, onCreateView finds the DragLayout in the container's root and attaches the list,
 * onActivityCreated fills the entries, and onStart syncs the display helper with the drag layout's
 * height. As a DragListener, it forwards drag progress and decides when the drag may take over
 * from list scrolling. An ad is requested in onCreate, shown once both it and the container exist,
 * and released in onDestroy.
 */
package com.calculator.calculatorplus.ui.history;

import android.animation.Animator;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import com.b1.b2.b3.ui.view.AdViewHolder;
import com.b1.b2.b3.ui.view.BaseNativeAdView;
import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.db.ResultEntry;
import com.calculator.calculatorplus.giftbox.AdLoader;
import com.calculator.calculatorplus.ui.main.DisplayLayoutHelper;
import com.calculator.calculatorplus.ui.main.DragLayout;
import com.calculator.calculatorplus.ui.main.MainActivity;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.calculator.calculatorplus.widget.Calculator.CalculatorEditText;
import com.ox.component.AppContext;
import com.daltarel.core.util.CubicBezierInterpolator;
import com.daltarel.core.ad.AdIntentFactory;
import com.daltarel.core.ad.AdManager;
import com.daltarel.core.ad.thirdparty.ThirdPartyNativeAd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment implements HistoryAdapter.OnItemClickListener,
        DragLayout.DragListener {

  /**
   * Bundle keys for the current expression kept across a recreate; read back in onActivityCreated
   * when the activity has no input.
   */
  private final String inputStateKey = "curInputString";
  private final String resultStateKey = "curResultString";
  private final String timeStateKey = "curTimeString";

  private final DisplayLayoutHelper displayHelper = new DisplayLayoutHelper();
  private DragLayout dragLayout;
  private RecyclerView historyRecyclerView;
  private HistoryAdapter adapter;

  /**
   * True when no current-expression row is shown; handed to the display helper and the adapter.
   */
  private boolean isEmpty;
  private ArrayList<ResultEntry> entries = new ArrayList<>();
  /**
   * Singleton store whose list matches, index for index, the first rows of the adapter's list,
   * which lets a swipe remove the same position from both.
   */
  private HistoryStore historyStore;

  private AdViewHolder adView;

  //广告
  private ViewGroup adContainer;
  private AdLoader adRequest;
  private String adPlacement;

  public HistoryFragment() {
    // Built in the constructor so the store exists, loaded from the database, before SwipeCallback
    // calls getInstance(null), which only returns an instance made earlier.
    historyStore = HistoryStore.getInstance(AppContext.getContext());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adapter = new HistoryAdapter(entries);
    adapter.setOnItemClickListener(this);
    // Loading starts before any view exists; onAdLoaded shows the ad only if adContainer is set by
    // then, otherwise showAd in onCreateView picks it up.
    loadAd();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View root = inflater.inflate(R.layout.fragment_history, container, false);
    // Without a container there is no DragLayout to join, and the fragment returns no view.
    if (container != null) {
      dragLayout = (DragLayout) container.getRootView().findViewById(R.id.drag_layout);
      dragLayout.addDragListener(this);

      adContainer = root.findViewById(R.id.ad_content_layout);
      historyRecyclerView = root.findViewById(R.id.history_recycler_view);
      LinearLayoutManager manager = new LinearLayoutManager(getActivity());
      // Stacks from the end, so the list starts at the bottom with the last row, the current
      // expression when there is one, in view.
      manager.setStackFromEnd(true);
      historyRecyclerView.setLayoutManager(manager);
      historyRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
          if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            hasVisibleItems();
          }
          super.onScrollStateChanged(recyclerView, newState);
        }

      });
      historyRecyclerView.setHasFixedSize(true);
      historyRecyclerView.setAdapter(adapter);
      SwipeCallback callback = new SwipeCallback(new OnItemSwipedListener() {
        @Override
        public void onItemSwiped(int position) {
          // Safe only because SwipeCallback lets positions below the store's size swipe, where
          // both lists hold the same saved entries in the same order.
          historyStore.removeEntry(position);
          adapter.removeItem(position);
          adapter.notifyItemRemoved(position);
          // Rebinds the rows from the removed slot on, so the date header and divider of the row
          // that moved in, and the click tags of all moved rows, are recomputed.
          if (adapter.getItemCount() > position) {
            adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position);
          }
        }
      });
      ItemTouchHelper helper = new ItemTouchHelper(callback);
      helper.attachToRecyclerView(historyRecyclerView);


      //设置历史界面标题
      Toolbar titlebar = root.findViewById(R.id.history_toolbar);
      titlebar.setTitle(R.string.title_history);
      titlebar.setTitleTextColor(getActivity().getResources().getColor(R.color.history_title));
      titlebar.setNavigationIcon(R.drawable.icon_history_back);
      titlebar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getActivity().onBackPressed();
        }
      });
      titlebar.findViewById(R.id.iv_clear).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          confirmClear();
        }
      });
      // Shows an ad that finished loading before the view was built; if none is ready, this does
      // nothing.
      showAd();
    } else {
      root = null;
    }
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    MainActivity activity = (MainActivity) getActivity();
    // Saved only when there is input; the stored time becomes the restored current row's time.
    String text = activity.getInputText();
    if (!TextUtils.isEmpty(text)) {
      outState.putString(inputStateKey, text);
      outState.putString(resultStateKey, activity.getResultText());
      outState.putLong(timeStateKey, System.currentTimeMillis());
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    MainActivity activity = (MainActivity) getActivity();
    ArrayList<ResultEntry> entries = new ArrayList<>();
    entries.addAll(historyStore.getEntries());
    String curInput = activity.getInputText();
    if (!TextUtils.isEmpty(curInput)) {
      adapter.setCurrentHidden(false);
      // Live input wins over saved state; the row gets the present time and sits after every saved
      // entry, making it the last row that bindItem labels as current.
      entries.add(new ResultEntry(curInput, activity.getResultText(), System.currentTimeMillis()));
      isEmpty = false;
    } else if (savedInstanceState != null
            && !TextUtils.isEmpty(savedInstanceState.getString(inputStateKey))) {
      String outInput = savedInstanceState.getString(inputStateKey);
      adapter.setCurrentHidden(false);
      entries.add(new ResultEntry(outInput, savedInstanceState.getString(resultStateKey),
              savedInstanceState.getLong(timeStateKey)));
      isEmpty = false;
    } else {
      adapter.setCurrentHidden(true);
      isEmpty = true;
    }
    // Runs before the list is filled; updateDisplay acts only the first time it finds lly_display
    // in the activity.
    updateDisplay(false, false, isEmpty);
    if (entries.isEmpty()) {
      // An empty list gets one placeholder with an empty expression, which the adapter shows as
      // the empty-history view.
      entries.add(new ResultEntry("", ""));
    }
    this.entries = entries;
    adapter.setEntries(entries);
    adapter.setResultHidden(false);
    adapter.setEmptyState(isEmpty);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onStart() {
    super.onStart();
    MainActivity activity = (MainActivity) getActivity();
    if (dragLayout == null) {
      dragLayout = activity.getDragLayout();
      dragLayout.requestLayout();
    }
    // requestLayout only schedules a pass, so getHeight on the next line returns the size from the
    // last finished layout.
    displayHelper.setState(activity.isSidebarVisible(), activity.isHistoryVisible(), isEmpty);
    displayHelper.setDragHeight(dragLayout.getHeight());
    updateDisplay(false, false, isEmpty);
  }

  @Override
  public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
    // Fragment transitions use the DragLayout's animator for both enter and exit; dragLayout must
    // already be set by onCreateView or onStart.
    return dragLayout.createAnimator(enter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (dragLayout != null) {
      // Unhooks this listener from the DragLayout, which belongs to the activity's view tree
      // rather than this fragment's.
      dragLayout.removeDragListener(this);
    }
    releaseAd();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    try {
      // Sets the framework Fragment's private mChildFragmentManager to null by reflection after
      // detach; a missing field or denied access is rethrown as a RuntimeException.
      Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
      childFragmentManager.setAccessible(true);
      childFragmentManager.set(this, null);

    } catch (NoSuchFieldException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private void updateDisplay(boolean isFinal, boolean showTemp, boolean isEmpty) {
    // Wires the helper only once: after the layout is set, later calls skip everything, applyState
    // included, so the arguments matter only on the first successful call.
    if (displayHelper.getDisplayLayout() == null &&
            getActivity().findViewById(R.id.lly_display) != null) {
      displayHelper.setDisplayLayout((ViewGroup) getActivity().findViewById(R.id.lly_display));
      displayHelper.setInputView((CalculatorEditText) getActivity().findViewById(R.id.et_input));
      displayHelper.setResultView((CalculatorEditText) getActivity().findViewById(R.id.et_result));
      displayHelper.setTitleBar(getActivity().findViewById(R.id.title_bar));

      displayHelper.applyState(isFinal, showTemp, isEmpty);
    }
  }

  public boolean hasVisibleItems() {
    if (historyRecyclerView != null) {
      // Returns true as soon as any attached child is a history_item row; the empty-history view
      // has a null result view, so a list showing only it gives false.
      for (int i = 0, len = historyRecyclerView.getChildCount(); i < len; i++) {
        View child = historyRecyclerView.getChildAt(i);
        HistoryAdapter.HistoryViewHolder holder =
                (HistoryAdapter.HistoryViewHolder) historyRecyclerView.getChildViewHolder(child);
        if (holder != null && holder.getResultView() != null) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * MainActivity passes on each touch-down while this page is open: a fling still running stops
   * where it is, so the drag layout judges a list at rest.
   */
  public void onActivityTouch() {
    if (historyRecyclerView != null) {
      historyRecyclerView.stopScroll();
    }
  }

  @Override
  public void onDragStarted() {

  }

  @Override
  public void onDragFinished(boolean visible) {
    // The list is made visible only when a drag ends open; a closed drag leaves its visibility as
    // it is.
    if (visible) {
      historyRecyclerView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onDragProgress(float slidePercent, int left, int top) {
    // Forwards progress while the page is on screen or being removed, so the exit slide still
    // moves the list.
    if (isVisible() || isRemoving()) {
      displayHelper.onDragProgress(slidePercent, historyRecyclerView, left, top);
    }
  }

  @Override
  public boolean shouldInterceptDrag(View child, int x, int y) {
    // The drag layout may take the gesture only when the list cannot scroll any further toward its
    // end; otherwise the list scrolls.
    return !historyRecyclerView.canScrollVertically(1);
  }

  @Override
  public int getTopOffset() {
    return 0;
  }

  @Override
  public void onItemClick(ResultEntry entry) {
    MainActivity activity = (MainActivity) getActivity();
    // A null entry comes from a tag that outlived its row; such taps, and taps after detach, are
    // ignored.
    if (activity != null && entry != null) {
      // The current-expression row is no saved line: it keeps the mode the calculator is in.
      activity.restoreFromHistory(historyStore.getEntries().contains(entry) ? entry : new ResultEntry(
              entry.getExpression(), entry.getResult(), 0, entry.getTime(), activity.getCurrentType()));
    }
  }

  private void loadAd() {
    // Skips the request when AdManager already holds an ad for adPlacement.
    if (AdManager.getInstance().hasAd(adPlacement)) {
      return;
    }
    Context appContext = AppContext.getContext();
    if (adRequest == null) {
      // Created once and reused on later calls until releaseAd drops it.
      adRequest = new AdLoader("history", "13268_02912", 0);
    }
    final AdManager.RequestBuilder builder = AdManager.getInstance().newRequestBuilder();
    // Requests several ad formats under the "history" placement: a 300×50 banner, and 300×80 for
    // the native banner and express formats.
    builder.setPlacement("history")
            .addBannerAd(appContext, 300, 50)
            .addNativeAd(appContext)
            .addNativeBannerAd(appContext, 300, 80)
            .addExpressAd(appContext, 300, 80)
            .addContentAd(appContext)
            .addAppInstallAd(appContext)
            .addIconAd(appContext)
            .addMediaAd(appContext)
            .addVideoAd(appContext);
    adRequest.setListener(new AdLoader.AdLoaderListener() {
      @Override
      public void onAdLoaded(String slotId) {
        if (adRequest != null) {
          // The loader's key becomes adPlacement; without one, the request made under the
          // builder's key is released instead of shown.
          adPlacement = adRequest.getAdKey();
          if (adPlacement == null) {
            String adSlotId = builder.getKey();
            AdManager.getInstance().releaseAd(adSlotId);
          } else {
            // adContainer is null until onCreateView runs; in that case the showAd call there
            // shows the ad.
            if (adContainer != null) {
              showAd();
            }
          }
        }
      }

      @Override
      public void onAdClosed(String slotId) {

      }

      @Override
      public void onAdFailed(String slotId) {
        // Clearing the key makes showAd draw nothing.
        adPlacement = null;
      }

      @Override
      public void onAdClicked(String slotId) {

      }
    });
    adRequest.load(builder);
  }

  /**
   * 释放广告
   */
  private void releaseAd() {
    // Runs from onDestroy; with the key and loader cleared, a later loadAd starts a fresh request.
    AdManager.getInstance().releaseAd(adPlacement);
    adPlacement = null;
    if (adRequest != null) {
      adRequest.destroy();
      adRequest = null;
    }
  }

  /**
   * 显示广告
   */
  private void showAd() {
    // Needs both a placement key and a loaded ad; each caller reaches this only with adContainer
    // already set.
    if (!TextUtils.isEmpty(adPlacement)) {
      final Object ad = AdManager.getInstance().getAd(adPlacement);
      if (ad != null) {
        Intent intent = AdIntentFactory.createIntent(adPlacement, ad);
        // One AdViewHolder is reused, but each call adds a fresh view from createView to the
        // container.
        if (adView == null) {
          adView = AdViewHolder.create(R.layout.ad_banner_view, null);
        }
        adView.bind(intent);
        adContainer.addView(adView.createView(true, true));
        final BaseNativeAdView adView = this.adView.getAdView();
        if (adView.getThirdPartyAd() instanceof ThirdPartyNativeAd) {
          adView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Slides the container in from one width to the right over 800 ms; the curve's 1.06
        // control point overshoots slightly before settling.
        CubicBezierInterpolator interpolator = new CubicBezierInterpolator(0, 1.06, 0.73, 1);
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
        animation.setDuration(800);
        animation.setInterpolator(interpolator);
        adContainer.startAnimation(animation);
      }
    }
  }

  //清空历史记录
  private void confirmClear() {
    List<ResultEntry> entries = null;
    if (historyStore != null) {
      entries = historyStore.getEntries();
      // No dialog when nothing is saved.
      if (entries == null || entries.size() == 0) {
        return;
      }
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.history_dialog_clear);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        clearHistory();
        StatsLogger.logEvent("history_clean_button");
      }
    });
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.show();
  }

  private void clearHistory() {
    // Empties the store, then rebuilds the rows from scratch: just the current expression if the
    // calculator has input, else the empty placeholder.
    historyStore.clear();
    ArrayList<ResultEntry> entries = new ArrayList<>(1);
    MainActivity mainActivity = (MainActivity) getActivity();
    String text = mainActivity.getInputText();
    if (!TextUtils.isEmpty(text)) {
      adapter.setCurrentHidden(false);
      entries.add(new ResultEntry(text, mainActivity.getResultText(),
              System.currentTimeMillis()));
      isEmpty = false;
    } else {
      adapter.setCurrentHidden(true);
      isEmpty = true;
      entries.add(new ResultEntry("", ""));
    }
    // The new list replaces the adapter's, so notifyDataSetChanged must follow for the rows to
    // redraw.
    adapter.setEntries(entries);
    adapter.notifyDataSetChanged();
  }


}
