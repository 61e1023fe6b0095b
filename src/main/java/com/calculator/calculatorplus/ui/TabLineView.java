/*
 * Draws one rounded bar under four tab slots and slides it as a SwipeViewPager changes page. In
 * click mode, switched on through setIsClickState, onPageSelected records origin, target,
 * direction and page count, and handleScroll folds the pager's per-page progress into one 0 to 1
 * offset for the whole jump. Otherwise updateCurrentOnScrollEnd tracks page and direction during
 * swipes and the raw page offset is used. onDraw picks drawScrollingLine or drawStaticLine from
 * that mode; both move the bar's leading edge toward the target tab in one half of the offset and
 * its trailing edge in the other. Tab edges come from onSizeChanged or layoutIndicator.
 */
package com.calculator.calculatorplus.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calculator.calculatorplus.widget.SwipeViewPager;
import com.ox.component.log.Logger;
import com.ox.component.utils.DebugUtil;
import com.ox.component.utils.DensityUtils;

/**
 * Indicator line drawn under four tabs, following the pages of a {@link SwipeViewPager}.
 */
public class TabLineView extends View
        implements SwipeViewPager.OnPageChangeListener {

    private Paint paint;

    /**
     * The current Position
     */
    private int currentPosition;

    /**
     * The selecting Position
     */
    private int selectedPosition;

    /**
     * The position the line starts from when a tab is clicked
     */
    private int fromPosition;

    /**
     * When click the tab,{@code offset} meaning the proportion of the remaining distance to the target position
     * When scroll the ViewPager,{@code offset} meaning the proportion of the starting distance to the target distance
     */
    private float offset;

    /**
     * The last {@code scrollState} and current {@code scrollState} of ViewPager
     */
    private int lastScrollState = 0;
    private int scrollState = 0;

    /**
     * The flag of whether the page change was started by clicking a tab
     */
    private boolean clickState;

    /**
     * The flag of whether is {@code selecting} relative to the tab
     */
    private boolean selecting;

    /**
     * The flag of whether is {@code moving} to the right, the default value is true
     */
    private boolean movingRight = true;

    /**
     * How many pages does the {@code moving} across
     */
    private int pageDistance;

    private SwipeViewPager viewPager;

    private int quarterWidth;
    /**
     * Stays -1 until the first onSizeChanged, and layoutIndicator does nothing while it is -1.
     */
    private int viewWidth = -1;

    /**
     * 66dp in pixels, the width of every bar in the quarter layout set by onSizeChanged.
     */
    private int tabWidth;

    /**
     * Pixel x-range of the bar under each tab, read by index 0 to 3 in getTabBounds and
     * getOffsets.
     */
    private int tab0Start;
    private int tab0End;
    private int tab1Start;
    private int tab1End;
    private int tab2Start;
    private int tab2End;
    private int tab3Start;
    private int tab3End;

    private int lineY;

    public TabLineView(Context context) {
        super(context, null);
        initPaint();
    }

    public TabLineView(Context context, AttributeSet attr) {
        super(context, attr);
        initPaint();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // A click jump may cross several pages, so handleScroll rescales progress over the whole
        // jump; a swipe first updates the current page and direction, which drawStaticLine reads
        // along with the raw progress.
        if (clickState) {
            handleScroll(position, positionOffset);
        } else {
            updateCurrentOnScrollEnd(position, positionOffset);
            offset = positionOffset;
        }
        invalidate();
        if (DebugUtil.isDebug()) {
            Logger.debug("TabLineView", "onPageScrolled: position:" + position + " ,positionOffset:" + positionOffset + " ,mOffset:" + offset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only a click jump records its target here; during a swipe the selection changes nothing
        // and the bar follows the scroll progress instead.
        if (clickState) {
            selecting = true;
            selectedPosition = position;
            // Equal positions take the else branch, a leftward move with pageDistance 0, for which
            // neither offset updater changes the offset.
            if (selectedPosition > currentPosition) {
                movingRight = true;
                pageDistance = selectedPosition - currentPosition;
                fromPosition = currentPosition;
            } else {
                movingRight = false;
                pageDistance = currentPosition - selectedPosition;
                fromPosition = currentPosition;
            }
        }
        invalidate();
        if (DebugUtil.isDebug()) {
            Logger.debug("TabLineView", "onPageSelected: position:" + position);
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        // Keeping the previous state lets updateCurrentOnScrollEnd spot a drag that interrupts
        // settling.
        lastScrollState = scrollState;
        scrollState = state;
        if (DebugUtil.isDebug()) {
            Logger.debug("TabLineView", "onPageScrollStateChanged: state:" + state);
        }
    }

    public void setViewpager(SwipeViewPager viewPager) {
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(this);
    }

    /**
     * Packs tabs of the given widths from the left edge to the right with three equal gaps: for
     * viewWidth 1080 and four widths of 200 the gap is 280/3 truncated to 93, so tab1 spans 293 to
     * 493, tab2 586 to 786 and tab3 879 to 1080, tab3 taking the rounding. Ignored before the
     * first size change; a later onSizeChanged restores the quarter layout.
     */
    public void layoutIndicator(int tab0Width, int tab1Width, int tab2Width, int tab3Width) {
        if (viewWidth != -1) {
            int padding =
                    (int) ((viewWidth - tab0Width - tab1Width - tab2Width - tab3Width) * 1f / 3f);
            tab0Start = 0;
            tab0End = tab0Start + tab0Width;

            tab1Start = tab0End + padding;
            tab1End = tab1Start + tab1Width;

            tab2Start = tab1End + padding;
            tab2End = tab2Start + tab2Width;

            tab3Start = tab2End + padding;
            tab3End = viewWidth;
            invalidate();
        }
    }

    /**
     * Set true before a tab click moves the pager, since onPageSelected records the jump only
     * while it is set; onDraw clears it when the jump completes.
     */
    public void setIsClickState(boolean flag) {
        clickState = flag;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        tabWidth = DensityUtils.dpToPx(66.0F);

        // Each bar is centred in its quarter: for w 1080 and tabWidth 198 a quarter is 270, so the
        // tabs span 36 to 234, 306 to 504, 576 to 774 and 846 to 1044.
        tab0Start = ((w / 4) - tabWidth) / 2;
        tab0End = tab0Start + tabWidth;

        tab1Start = w / 4 + tab0Start;
        tab1End = tab1Start + tabWidth;

        tab2Start = w / 2 + tab0Start;
        tab2End = tab2Start + tabWidth;

        tab3Start = w / 4 * 3 + tab0Start;
        tab3End = tab3Start + tabWidth;

        // With the stroke half the view height and centred vertically, the bar covers the middle
        // half of the height.
        lineY = h / 2;

        paint.setStrokeWidth(h / 2);

        quarterWidth = w / 4;

        viewWidth = w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (clickState) {
            drawScrollingLine(canvas);
            // Once handleScroll marks the jump complete, this frame draws the bar on the target
            // and then returns to swipe mode with the default rightward direction.
            if (!selecting) {
                //If is not selecting, set {@code clickState} false
                clickState = false;
                movingRight = true;
            }
        } else {
            drawStaticLine(canvas);
        }
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void drawScrollingLine(Canvas canvas) {
        int start, end;

        // Moving right, offsets below 0.5 push the end edge out to the target and higher ones
        // bring the start edge after it: from tab0 36 to 234 to tab2 576 to 774 both offsets are
        // 540, so 0.25 draws 36 to 504 and 0.75 draws 306 to 774. Moving left, offset 1 sits on
        // the origin and 0 on the target.
        int[] fromLinePosition = getTabBounds(fromPosition);
        int[] offsets = getOffsets(fromLinePosition[0], fromLinePosition[1], selectedPosition);

        if (movingRight) {
            if (offset < 0.5f) {
                start = fromLinePosition[0];
                end = fromLinePosition[1] + (int) (offsets[1] * offset * 2);
            } else {
                start = fromLinePosition[0] + (int) (offsets[0] * (offset - 0.5f) * 2);
                end = fromLinePosition[1] + offsets[1];
            }
        } else {
            if (offset < 0.5f) {
                start = fromLinePosition[0] - offsets[0];
                end = fromLinePosition[1] - (int) (offsets[1] * (0.5f - offset) * 2);
            } else {
                start = fromLinePosition[0] - (int) (offsets[0] * (1 - offset) * 2);
                end = fromLinePosition[1];
            }
        }
        // After completion the bar is drawn straight from the target bounds rather than from the
        // interpolation.
        if (selecting) {
            canvas.drawLine(start, lineY, end, lineY, paint);
        } else {
            int[] pos = getTabBounds(selectedPosition);
            canvas.drawLine(pos[0], lineY, pos[1], lineY, paint);
        }
    }

    private void drawStaticLine(Canvas canvas) {
        int start = 0, end = 0;
        // Same stretch between the current tab and its neighbour in the move direction; beyond tab
        // 3 or before tab 0 getOffsets returns zeros, so the bar holds still.
        if (movingRight) {
            int[] linePosition = getTabBounds(currentPosition);
            int[] offsets = getOffsets(linePosition[0], linePosition[1],
                    currentPosition + 1);
            if (offset < 0.5f) {
                start = linePosition[0];
                end = linePosition[1] + (int) (offsets[1] * offset * 2);
            } else {
                start = linePosition[0] + (int) (offsets[0] * (offset - 0.5f) * 2);
                end = linePosition[1] + offsets[1];
            }
        } else {
            int[] linePosition = getTabBounds(currentPosition);
            int[] offsets = getOffsets(linePosition[0], linePosition[1],
                    currentPosition - 1);
            // Dragging left, the pager reports the page to the left with offset falling from 1, so
            // the bar first extends its left edge and then pulls its right edge in.
            if (offset < 0.5f) {
                start = linePosition[0] - offsets[0];
                end = linePosition[1] - (int) (offsets[1] * (0.5f - offset) * 2);
            } else {
                start = linePosition[0] - (int) (offsets[0] * (1 - offset) * 2);
                end = linePosition[1];
            }
        }
        canvas.drawLine(start, lineY, end, lineY, paint);
    }

    private int[] getTabBounds(int position) {
        int[] bounds = new int[2];
        switch (position) {
            case 0:
                bounds[0] = tab0Start;
                bounds[1] = tab0End;
                break;
            case 1:
                bounds[0] = tab1Start;
                bounds[1] = tab1End;
                break;
            case 2:
                bounds[0] = tab2Start;
                bounds[1] = tab2End;
                break;
            case 3:
                bounds[0] = tab3Start;
                bounds[1] = tab3End;
                break;
            default:
                break;
        }
        return bounds;
    }

    /**
     * Edge distances are always non-negative, so callers add or subtract them by direction; a
     * position outside 0 to 3 gives zeros here, as it does in getTabBounds.
     */
    private int[] getOffsets(int start, int end, int position) {
        int[] offsets = new int[2];
        switch (position) {
            case 0:
                offsets[0] = Math.abs(start - tab0Start);
                offsets[1] = Math.abs(end - tab0End);
                break;
            case 1:
                offsets[0] = Math.abs(start - tab1Start);
                offsets[1] = Math.abs(end - tab1End);
                break;
            case 2:
                offsets[0] = Math.abs(start - tab2Start);
                offsets[1] = Math.abs(end - tab2End);
                break;
            case 3:
                offsets[0] = Math.abs(start - tab3Start);
                offsets[1] = Math.abs(end - tab3End);
                break;
            default:
                break;
        }
        return offsets;
    }

    /**
     * currentPosition follows the pager's reported page so the offset updaters can tell how far
     * through the jump it is.
     */
    private void handleScroll(int position, float positionOffset) {
        currentPosition = position;
        // The jump ends only when the pager reports the target page with offset exactly 0; the
        // progress goes back to 0 so a later static draw rests on the selected tab.
        if (position == selectedPosition && positionOffset == 0) {
            //complete the scrolling
            selecting = false;
            offset = 0;
        } else {
            if (movingRight) {
                updateOffsetForward(positionOffset);
            } else {
                updateOffsetBackward(positionOffset);
            }
        }
    }

    private void updateOffsetForward(float positionOffset) {
        // The pager reports each page from the origin up to one before the target with progress 0
        // to 1, so the offset is about (pages passed + progress) / pageDistance, capped at 1:
        // crossing three pages, the middle one at progress 0.5 gives 0.333 + 0.5/3, about 0.5.
        if (pageDistance == 1) {
            offset = positionOffset;
        } else if (pageDistance == 2) {
            if (Math.abs(currentPosition - selectedPosition) == 2) {
                offset = positionOffset / 2;
            } else if (Math.abs(currentPosition - selectedPosition) == 1) {
                offset = 0.5f + positionOffset / 2;
                if (offset > 1f) {
                    offset = 1f;
                }
            }
        } else if (pageDistance == 3) {
            if (Math.abs(currentPosition - selectedPosition) == 3) {
                offset = positionOffset / 3;
            } else if (Math.abs(currentPosition - selectedPosition) == 2) {
                offset = 0.333f + positionOffset / 3;
            } else {
                offset = 0.666f + positionOffset / 3;
                if (offset > 1f) {
                    offset = 1f;
                }
            }
        }
    }

    private void updateOffsetBackward(float positionOffset) {
        // Moving left the reported page lies left of the view and progress falls from 1 to 0, so
        // the offset falls from 1 at the origin to 0 at the target: across two pages it runs 1 to
        // 0.5 while one page above the target, then 0.5 to 0 on it; a negative last-third value
        // becomes 0.0001.
        if (pageDistance == 1) {
            offset = positionOffset;
        } else if (pageDistance == 2) {
            if (Math.abs(currentPosition - selectedPosition) == 1) {
                offset = 1f - (1f - positionOffset) / 2;
            } else if (Math.abs(currentPosition - selectedPosition) == 0) {
                offset = 0.5f - (1f - positionOffset) / 2;
            }
        } else if (pageDistance == 3) {
            if (Math.abs(currentPosition - selectedPosition) == 2) {
                offset = 1f - (1f - positionOffset) / 3;
            } else if (Math.abs(currentPosition - selectedPosition) == 1) {
                offset = 0.66f - (1f - positionOffset) / 3;
            } else if (Math.abs(currentPosition - selectedPosition) == 0) {
                offset = 0.33f - (1f - positionOffset) / 3;
                if (offset < 0f) {
                    offset = 0.0001f;
                }
            }
        }
    }

    private void updateCurrentOnScrollEnd(int position, float positionOffset) {
        // scroll state 1: dragging, 2: settling
        if (scrollState == 1) {
            // A drag that interrupts settling re-anchors currentPosition: rightward it takes the
            // reported page; leftward it steps back one only when the reported page is two below,
            // so current 2 with reported 0 becomes 1.
            if (lastScrollState == 2) {
                if (movingRight) {
                    currentPosition = position;
                } else {
                    if (currentPosition - position == 2) {
                        currentPosition = currentPosition - 1;
                    }
                }
            }
            // The pager reports the current page while pulling toward the next and the page to the
            // left while pulling back, which fixes the direction.
            if (currentPosition == position) {
                movingRight = true;
            } else {
                movingRight = false;
            }
        } else if (scrollState == 2) {
            // Settling commits a page only when the pager lands exactly on it.
            if (positionOffset == 0f) {
                currentPosition = position;
                movingRight = true;
            }
        }
    }

}
