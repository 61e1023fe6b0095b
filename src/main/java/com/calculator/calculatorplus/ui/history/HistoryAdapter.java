/*
 * Feeds history rows to a RecyclerView. Each ResultEntry becomes a row with formula, result and a
 * date line, except when the list holds exactly one entry with an empty expression, which is drawn
 * as the empty-history view (type 0). bindItem fills each row and picks what its date line shows:
 * the current-expression label, a day header, or nothing. It also tags the formula and result
 * views with the position, so onClick can look the entry back up and pass it to the
 * OnItemClickListener. The list is held by reference and swapped by setEntries, so callers must
 * notify the adapter after any change.
 */
package com.calculator.calculatorplus.ui.history;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.db.ResultEntry;
import com.calculator.calculatorplus.util.FontHelper;
import com.calculator.calculatorplus.util.text.TextUtil;
import com.ox.component.AppContext;
import com.ox.component.utils.DensityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
  /**
   * Held by reference, not copied, so a removal here changes the very list the fragment passed in.
   */
  private List<ResultEntry> entries;
  /**
   * When false, the last row is the live current expression and gets the current-expression label
   * instead of a date.
   */
  private boolean isCurrentHidden;
  private boolean isNotCurrent;
  /**
   * Read only for the current-expression row, where true hides its result view.
   */
  private boolean isResultHidden;
  private boolean isEmptyState;
  private OnItemClickListener onItemClickListener;
  /**
   * One Calendar reused by isNewDay for every comparison; it uses the default time zone, so day
   * boundaries follow the device's zone.
   */
  private final Calendar calendar = Calendar.getInstance();

  public HistoryAdapter(ArrayList<ResultEntry> entries)
  {
    this.entries = entries;
    // With stable ids off, RecyclerView does not use getItemId to track rows.
    setHasStableIds(false);
  }

  public void setCurrentHidden(boolean isCurrentHidden)
  {
    this.isCurrentHidden = isCurrentHidden;
  }

  /**
   * Holds the four views of a history_item row; for the empty-history view (type 0) every field
   * stays null, so callers check the view type or a field before use.
   */
  public static class HistoryViewHolder extends RecyclerView.ViewHolder
  {

    private TextView dateView;
    private TextView formulaView;
    private TextView resultView;
    private View dividerView;

    public HistoryViewHolder(View itemView, int viewType)
    {
      super(itemView);
      if (viewType != 0)
      {
        dateView = itemView.findViewById(R.id.history_date);
        formulaView = itemView.findViewById(R.id.history_formula);
        resultView = itemView.findViewById(R.id.history_result);
        dividerView = itemView.findViewById(R.id.history_divider);
      }
    }

    public TextView getFormulaView()
    {
      return formulaView;
    }

    public TextView getResultView()
    {
      return resultView;
    }

    public TextView getDateView()
    {
      return dateView;
    }

    public View getDividerView()
    {
      return dividerView;
    }

  }

  @Override
  public long getItemId(int position)
  {
    // Returns the position itself, so a row's id changes whenever a row above it is removed.
    return position;
  }

  @Override
  public int getItemViewType(int position)
  {
    // Example: a list holding only the placeholder ResultEntry("", "") gives type 0; once a second
    // entry exists, every row is type 1, empty expressions included.
    ResultEntry entry = getEntry(position);
    // a single empty entry is shown as the empty-history view
    return (getItemCount() == 1 && TextUtils.isEmpty(entry.getExpression())) ? 0 : 1;
  }

  public HistoryViewHolder createItemView(ViewGroup parent, int viewType)
  {
    // Type 1 inflates history_item and any other type the empty-history layout; attachToRoot is
    // false because RecyclerView adds the view itself.
    View root = viewType == 1 ? LayoutInflater.from(parent.getContext())
            .inflate(R.layout.history_item, parent, false)
            : LayoutInflater.from(parent.getContext())
            .inflate(R.layout.empty_history_view, parent, false);
    return new HistoryViewHolder(root, viewType);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    return createItemView(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    // Every holder this adapter creates is a HistoryViewHolder, so the cast holds.
    bindItem((HistoryViewHolder) holder, position);
  }

  @Override
  public int getItemCount()
  {
    // Counts every entry, including an appended current expression or the empty placeholder.
    return entries.size();
  }

  public void setEntries(ArrayList<ResultEntry> entries)
  {
    // Only swaps the reference; the caller must then call a notify method, as the fragment does.
    this.entries = entries;
  }

  public void bindItem(HistoryViewHolder holder, int position)
  {
    ResultEntry entry = getEntry(position);

    // Same test as getItemViewType: the empty view has no child views to fill, so binding stops
    // here.
    if (getItemCount() != 1 || !TextUtils.isEmpty(entry.getExpression()))
    {
      // The tag is the position at bind time; onClick reads it back, so rows shifted by a removal
      // must be rebound to refresh it.
      holder.formulaView.setTag(position);
      holder.formulaView.setOnClickListener(this);

      holder.resultView.setTag(position);
      holder.resultView.setOnClickListener(this);

      holder.formulaView.setText(TextUtil.reformatNumber(entry.getExpression()));
      holder.resultView.setText(TextUtil.normalizeInput(entry.getResult()));

      FontHelper.applyLcdFont(holder.formulaView, holder.dateView, holder.resultView);
      holder.formulaView.setShadowLayer(DensityUtils.dpToPx(2.0F), DensityUtils.dpToPx(2.0F),
              0, 0x00000000);
      holder.resultView.setShadowLayer(DensityUtils.dpToPx(2.0F), DensityUtils.dpToPx(2.0F),
              0, 0x00000000);

      // The last row is labelled as the current expression. isResultHidden hides its result when
      // true.
      if (position == getItemCount() - 1 && !isCurrentHidden)
      {
        holder.dateView.setText(R.string.title_current_expression);
        holder.resultView.setVisibility(isResultHidden ? View.GONE : View.VISIBLE);
        holder.dividerView.setVisibility(View.VISIBLE);
      } else if (isNewDay(position, entry))
      {
        // First row of a calendar day: the date line shows that day's date, and the divider
        // separates it from the day above except on the top row.
        holder.dateView.setText(formatTime(entry.getTime()));
        holder.dividerView
                .setVisibility(position == 0 ? View.GONE : View.VISIBLE);
      } else
      {
        // Same day as the row above: the date is hidden and the divider is INVISIBLE, which keeps
        // its space, unlike GONE. Only recycleItem sets these back to VISIBLE.
        holder.dateView.setVisibility(View.GONE);
        holder.dividerView.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder)
  {
    recycleItem((HistoryViewHolder) holder);
  }

  public void recycleItem(HistoryViewHolder holder)
  {
    // Only history_item holders have views to clear; resetting visibility undoes the GONE and
    // INVISIBLE that bindItem sets on same-day rows.
    if (holder.getItemViewType() != 0) {
      holder.dateView.setVisibility(View.VISIBLE);
      holder.dividerView.setVisibility(View.VISIBLE);
      holder.dateView.setText(null);
      holder.formulaView.setText(null);
      holder.resultView.setText(null);
      super.onViewRecycled(holder);
    }
  }

  public void setResultHidden(boolean hidden)
  {
    isResultHidden = hidden;
  }

  public void removeItem(int position)
  {
    // An out-of-range position is ignored rather than throwing; the caller still sends
    // notifyItemRemoved itself.
    if (entries != null && entries.size() > position)
    {
      entries.remove(position);
    }
  }

  public void setEmptyState(boolean state)
  {
    isEmptyState = state;
  }

  /**
   * Compares the year and day of year of this entry and the one above. Example: 23:59 on day 40
   * and 00:01 on day 41 of the same year differ, so the later row gets a header; row 0 always gets
   * one.
   */
  private boolean isNewDay(int position, ResultEntry entry)
  {
    boolean isNew = true;
    if (position != 0)
    {
      ResultEntry prevEntry = getEntry(position - 1);
      calendar.setTimeInMillis(entry.getTime());
      int entryYear = calendar.get(Calendar.YEAR);
      int entryDay = calendar.get(Calendar.DAY_OF_YEAR);
      calendar.setTimeInMillis(prevEntry.getTime());
      int prevEntryYear = calendar.get(Calendar.YEAR);
      int prevEntryDay = calendar.get(Calendar.DAY_OF_YEAR);
      isNew = !(entryYear == prevEntryYear && entryDay == prevEntryDay);
    }
    return isNew;
  }

  /**
   * Returns null when the position is at or past the end of the list.
   */
  private ResultEntry getEntry(int position)
  {
    ResultEntry entry = null;
    if (position < entries.size())
    {
      entry = entries.get(position);
    }
    return entry;
  }

  public void setOnItemClickListener(OnItemClickListener listener)
  {
    this.onItemClickListener = listener;
  }

  @Override
  public void onClick(View v)
  {
    // The tag was set in bindItem; the entry is null if the list has shrunk below that position
    // since, and the listener receives it as is.
    ResultEntry entry = getEntry((Integer) v.getTag());
    if (onItemClickListener != null)
    {
      onItemClickListener.onItemClick(entry);
    }
  }

  public CharSequence formatTime(long time)
  {
    // Shows the date with its year and no time of day, formatted for the device locale through the
    // application context.
    return DateUtils.formatDateTime(AppContext.getContext(), time,
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
  }

  public interface OnItemClickListener
  {
    void onItemClick(ResultEntry entry);
  }
}
