/*
 * Keeps one process-wide list of saved results, loaded from HistoryDatabase the first time
 * getInstance receives a non-null Context. Later calls, with any context or null, return that same
 * instance, while a null call made before any non-null one returns null. removeEntry, clear and
 * addEntry act on the list held here.
 */
package com.calculator.calculatorplus.ui.history;

import android.content.Context;

import com.calculator.calculatorplus.db.HistoryDatabase;
import com.calculator.calculatorplus.db.ResultEntry;

import java.util.ArrayList;

public class HistoryStore {
  private static HistoryStore instance = null;

  private static HistoryDatabase database;

  private ArrayList<ResultEntry> entries;

  private HistoryStore() {
  }

  public static HistoryStore getInstance(Context context) {
    // Creation is locked on the class, so two threads cannot each build an instance and load the
    // database.
    synchronized (HistoryStore.class) {
      if (instance == null && context != null) {
        instance = new HistoryStore();
        database = new HistoryDatabase(context);
        instance.entries = database.getAllEntries();
      }
    }
    return instance;

  }

  public ArrayList<ResultEntry> getEntries() {
    // Returns the live list, not a copy, so callers see later changes and can change it
    // themselves.
    return entries;
  }

  public void removeEntry(int position) {
    instance.entries.remove(position);
  }

  public void clear() {
    // Replaces the list with a new one, so a reference taken earlier from getEntries still holds
    // the old entries.
    instance.entries = new ArrayList<>();
  }

  public void addEntry(ResultEntry entry) {
    instance.entries.add(entry);
  }

}
