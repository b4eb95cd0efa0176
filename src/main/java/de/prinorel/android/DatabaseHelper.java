package de.prinorel.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.obvetec.util.IntArraySet;
import de.obvetec.util.IntSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers common methods for accessing a database and reading the values.
 */
public class DatabaseHelper {

  public static final FirstStringCreator FIRST_STRING_SELECTOR = new FirstStringCreator();

  /**
   * Selects one object for a select statement which should return at most one value, null is returned if no value 
   * was found. Only the first row is used.
   */
  public static <O> O selectOneObject(SQLiteDatabase database, String sql, ObjectCreator<O> creator) {
    // No bind arguments are passed. readOneObject closes the cursor.
    Cursor cursor = database.rawQuery(sql, null);
    return readOneObject(cursor, creator);
  }

  /**
   * Reads one object from cursor. Will automatically close the cursor.
   */
  public static <O> O readOneObject(Cursor cursor, ObjectCreator<O> creator) {
    try {
      // An empty result gives null. With several rows, only the first is read.
      if (cursor.getCount() <= 0) return null;
      cursor.moveToFirst();
      return creator.createObject(cursor);
    }
    finally {
      cursor.close();
    }
  }

  /**
   * Reads list of objects from cursor. Will automatically close the cursor.
   */
  public static <O> List<O> readObjectList(Cursor cursor, ObjectCreator<O> creator) {
    List<O> result;
    try {
      result = new ArrayList<O>(cursor.getCount());
      if (cursor.getCount() > 0) { 
        cursor.moveToFirst();
        // The loop is entered only after moveToFirst on a non-empty cursor, so the creator sees
        // each row exactly once, in cursor order.
        do {
          result.add(creator.createObject(cursor));
        }
        while (cursor.moveToNext());
      }
    }
    finally {
      cursor.close();
    }
    return result;
  }
  
  /**
   * Reads column 0 of each row of cursor into an IntSet. Will automatically close the cursor.
   */
  public static IntSet readIntSet(Cursor cursor) {
    IntSet result;
    try {
      result = new IntArraySet(cursor.getCount());
      if (cursor.getCount() > 0) { 
        cursor.moveToFirst();
        do {
          result.add(cursor.getInt(0));
        }
        while (cursor.moveToNext());
      }
    }
    finally {
      cursor.close();
    }
    return result;
  }

  /**
   * Calls the processor once per row, in order. The cursor is closed even if the processor throws.
   */
  public static void processCursor(Cursor cursor, CursorProcessor processor) {
    try {
      if (cursor.getCount() > 0) { 
        cursor.moveToFirst();
        do {
          processor.processRow(cursor);
        }
        while (cursor.moveToNext());
      }
    }
    finally {
      // The cursor is closed here, so processors must not keep the row reference.
      cursor.close();
    }
  }

  public interface CursorProcessor {
    public void processRow(Cursor row);
  }

  public interface ObjectCreator<O> {
    public O createObject(Cursor cursor);
  }

  public static class FirstStringCreator implements ObjectCreator<String> {
    @Override
    public String createObject(Cursor cursor) {
      // Reads column 0 of the current row, whatever the query selected.
      return cursor.getString(0);
    }
  }
}
