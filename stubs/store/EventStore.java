// Stand-in for the obfuscated SQLite event store that PlayerDispatcher works on (datatransport's SQLiteEventStore keeps
// the members used here private); it does its work for real on SQLite.
package store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps events in the "events" table, their metadata in "event_metadata" and dropped-event counts
 * in "dropped_events" of the database it wraps, creating the tables if they are missing.
 */
public class EventStore {

  /** Settings of a store. */
  public static final class Config {
    private final int loadBatchSize;

    public Config(int loadBatchSize) {
      this.loadBatchSize = loadBatchSize;
    }

    /** How many events one load gathers at most. */
    public int getLoadBatchSize() {
      return loadBatchSize;
    }
  }

  private final SQLiteDatabase database;
  private final Config config;

  public EventStore(SQLiteDatabase database, Config config) {
    this.database = database;
    this.config = config;
    database.execSQL(
        "CREATE TABLE IF NOT EXISTS events ("
            + "_id INTEGER PRIMARY KEY, "
            + "transport_name TEXT NOT NULL, "
            + "priority INTEGER NOT NULL, "
            + "timestamp_ms INTEGER NOT NULL DEFAULT 0, "
            + "uptime_ms INTEGER NOT NULL DEFAULT 0, "
            + "num_attempts INTEGER NOT NULL DEFAULT 0, "
            + "payload_encoding TEXT NOT NULL DEFAULT 'proto', "
            + "payload BLOB NOT NULL)");
    database.execSQL(
        "CREATE TABLE IF NOT EXISTS event_metadata ("
            + "event_id INTEGER NOT NULL, "
            + "name TEXT NOT NULL, "
            + "value TEXT)");
    database.execSQL(
        "CREATE TABLE IF NOT EXISTS dropped_events ("
            + "transport_name TEXT NOT NULL, "
            + "reason TEXT NOT NULL, "
            + "count INTEGER NOT NULL, "
            + "PRIMARY KEY (transport_name, reason))");
  }

  public SQLiteDatabase getDatabase() {
    return database;
  }

  public Config getConfig() {
    return config;
  }

  /** The ids as an SQL list: [1, 2, 3] gives "(1,2,3)" and no ids give "()". */
  public static String toInClause(Iterable<?> ids) {
    StringBuilder sql = new StringBuilder("(");
    Iterator<?> iterator = ids.iterator();
    while (iterator.hasNext()) {
      sql.append(iterator.next());
      if (iterator.hasNext()) {
        sql.append(',');
      }
    }
    return sql.append(')').toString();
  }

  /** Adds count to the number of events of transportName dropped for reason. */
  public void recordDropped(long count, LogEventDropped.Reason reason, String transportName) {
    SQLiteStatement update =
        database.compileStatement(
            "UPDATE dropped_events SET count = count + ? WHERE transport_name = ? AND reason = ?");
    try {
      update.bindLong(1, count);
      update.bindString(2, transportName);
      update.bindString(3, reason.name());
      if (update.executeUpdateDelete() > 0) {
        return;
      }
    } finally {
      update.close();
    }
    SQLiteStatement insert =
        database.compileStatement(
            "INSERT INTO dropped_events (transport_name, reason, count) VALUES (?, ?, ?)");
    try {
      insert.bindString(1, transportName);
      insert.bindString(2, reason.name());
      insert.bindLong(3, count);
      insert.executeInsert();
    } finally {
      insert.close();
    }
  }

  /**
   * Up to limit events of the query's priority and transport, in _id
   * order, without metadata. Each event's context is a TransportContext of its own transport and
   * priority. The list is a new ArrayList, so the caller may add to it or replace entries.
   */
  public List<PersistedEvent> loadEvents(SQLiteDatabase db, TransportContext query, int limit) {
    List<PersistedEvent> events = new ArrayList<>();
    if (limit <= 0) {
      // SQLite reads a negative LIMIT as no limit, so an empty batch is answered here.
      return events;
    }
    Priority priority = query.getPriority();
    String sql =
        "SELECT _id, transport_name, timestamp_ms, uptime_ms, payload_encoding, payload FROM events "
            + "WHERE priority = ? AND transport_name = ? ORDER BY _id LIMIT ?";
    String[] args = {
      String.valueOf(priority.ordinal()), query.getBackendName(), String.valueOf(limit)
    };
    try (Cursor cursor = db.rawQuery(sql, args)) {
      while (cursor.moveToNext()) {
        String transportName = cursor.getString(1);
        EventInternal event =
            EventInternal.builder()
                .setTransportName(transportName)
                .setEventMillis(cursor.getLong(2))
                .setUptimeMillis(cursor.getLong(3))
                .setEncodedPayload(
                    new EncodedPayload(Encoding.of(cursor.getString(4)), cursor.getBlob(5)))
                .build();
        TransportContext context =
            TransportContext.builder().setBackendName(transportName).setPriority(priority).build();
        events.add(PersistedEvent.create(cursor.getLong(0), context, event));
      }
    }
    return events;
  }
}
