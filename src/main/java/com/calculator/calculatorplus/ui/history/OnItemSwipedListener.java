/*
 * Callback that SwipeCallback invokes with the adapter position of a row swiped away.
 */
package com.calculator.calculatorplus.ui.history;

public interface OnItemSwipedListener{
  void onItemSwiped(int position);
}
