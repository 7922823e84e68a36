/*
 * Robolectric tests of the event store upkeep run through PlayerDispatcher, whose first argument
 * picks the task, and of how PlayerDispatcher forwards analytics callbacks. Each test instance
 * gets its own in-memory SQLite database, closed after the test, which an EventStore built with
 * Config(3) works on. Helpers write rows straight into the events and event_metadata tables and
 * read events and dropped_events back, so the assertions check table contents. Kinds 14 and 13 run
 * through apply(db), kinds 12 and 0 through execute() on an EventStoreHolder, and kind 1 through
 * invoke on an AnalyticsListener.
 */
package ma.digivibes.hotplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.media3.common.FlagSet;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import app.player.PlayerDispatcher;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.EventStore;
import upload.EventStoreHolder;

/** Event store upkeep and analytics forwarding. */
@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    /**
     * create(null) opens a database with no file behind it, so no test sees rows from another.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);
    private final EventStore store = new EventStore(db, new EventStore.Config(3));

    @After
    public void close() {
        db.close();
    }

    private List<String> payloads() {
        List<String> payloads = new ArrayList<>();
        // Payloads in insertion order, since _id grows with each insert; the blobs are decoded
        // with the platform charset.
        try (android.database.Cursor cursor = db.rawQuery("SELECT payload FROM events ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                payloads.add(new String(cursor.getBlob(0)));
            }
        }
        return payloads;
    }

    /**
     * Priority is stored as its ordinal and the payload as bytes; the new row id is read on the
     * same connection, so metadata rows can point at it.
     */
    private long insert(String transport, Priority priority, int attempts, String payload) {
        db.execSQL("INSERT INTO events (transport_name, priority, num_attempts, payload) VALUES (?, ?, ?, ?)",
                new Object[] {transport, priority.ordinal(), attempts, payload.getBytes()});
        return DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null);
    }

    private void metadata(long eventId, String name, String value) {
        db.execSQL("INSERT INTO event_metadata (event_id, name, value) VALUES (?, ?, ?)", new Object[] {eventId, name, value});
    }

    /**
     * longForQuery fails when no row matches, so each call expects the dropped row for that
     * transport and reason to exist.
     */
    private long dropped(LogEventDropped.Reason reason, String transport) {
        return DatabaseUtils.longForQuery(db, "SELECT count FROM dropped_events WHERE transport_name = ? AND reason = ?",
                new String[] {transport, reason.name()});
    }

    @Test
    public void applyPrunesRetriedEventsAndLoadsABatchAcrossPriorities() {
        // Attempt counts 15, 16 and 17: only the row at 15 survives kind 14, and the removed rows
        // are counted per transport.
        insert("cct", Priority.DEFAULT, 15, "kept");
        insert("cct", Priority.DEFAULT, 16, "cct16");
        insert("cct", Priority.DEFAULT, 17, "cct17");
        insert("fll", Priority.DEFAULT, 17, "fll17");
        // The change made by the SQL string shows on the one surviving payload as a trailing !.
        new PlayerDispatcher(14, store, "UPDATE events SET payload = CAST(payload || '!' AS BLOB)").apply(db);
        // cct lost two rows (16 and 17 attempts) and fll lost one, each recorded under
        // MAX_RETRIES_REACHED.
        assertEquals(2, dropped(LogEventDropped.Reason.MAX_RETRIES_REACHED, "cct"));
        assertEquals(1, dropped(LogEventDropped.Reason.MAX_RETRIES_REACHED, "fll"));
        assertEquals(List.of("kept!"), payloads());

        db.execSQL("DELETE FROM events");
        // Rows alternate in priority, so the batch order shows grouping by priority and not by id.
        long low1 = insert("cct", Priority.VERY_LOW, 0, "low1");
        long first = insert("cct", Priority.DEFAULT, 0, "default1");
        insert("cct", Priority.DEFAULT, 0, "default2");
        long low2 = insert("cct", Priority.VERY_LOW, 0, "low2");
        metadata(low1, "net", "wifi");
        metadata(first, "net", "cell");
        metadata(first, "app", "1.0");
        // Kind 13 loads for backend cct at VERY_LOW and returns three events: both VERY_LOW rows
        // in id order, then the first DEFAULT row, with default2 left out.
        @SuppressWarnings("unchecked")
        List<PersistedEvent> batch = (List<PersistedEvent>) new PlayerDispatcher(13, store,
                TransportContext.builder().setBackendName("cct").setPriority(Priority.VERY_LOW).build()).apply(db);
        assertEquals(List.of(low1, low2, first), batch.stream().map(PersistedEvent::getId).toList());
        // The event taken from the other priority keeps DEFAULT in its transport context.
        assertEquals(Priority.DEFAULT, batch.get(2).getTransportContext().getPriority());
        assertEquals(List.of("low1", "low2", "default1"), batch.stream().map(e -> new String(e.getEvent().getPayload())).toList());
        // Metadata is gathered per event, and low2, which has no metadata rows, gets an empty map.
        assertEquals(List.of(Map.of("net", "wifi"), Map.of(), Map.of("net", "cell", "app", "1.0")),
                batch.stream().map(e -> e.getEvent().getMetadata()).toList());
    }

    @Test
    public void executeDeletesEventsByIdAndRecordsInvalidPayloads() {
        long a = insert("cct", Priority.DEFAULT, 0, "a");
        long b = insert("cct", Priority.DEFAULT, 0, "b");
        insert("cct", Priority.DEFAULT, 0, "c");
        EventStoreHolder holder = new EventStoreHolder(store, store);
        // Deletes rows a and b by id and leaves c.
        new PlayerDispatcher(12, holder, List.of(a, b)).execute();
        assertEquals(List.of("c"), payloads());
        // An empty id list deletes nothing.
        new PlayerDispatcher(12, holder, List.of()).execute();
        assertEquals(List.of("c"), payloads());

        // Counts for the same transport add up across calls: cct 2 + 1 = 3, while fll stays at 5.
        new PlayerDispatcher(0, holder, new HashMap<>(Map.of("cct", 2, "fll", 5))).execute();
        new PlayerDispatcher(0, holder, new HashMap<>(Map.of("cct", 1))).execute();
        assertEquals(3, dropped(LogEventDropped.Reason.INVALID_PAYLOD, "cct"));
        assertEquals(5, dropped(LogEventDropped.Reason.INVALID_PAYLOD, "fll"));
    }

    @Test
    public void invokeForwardsOneEventAndTheIterationsFlags() {
        // A player with an empty default state, so that the collector below has a player to attach
        // to.
        Player player = new SimpleBasePlayer(Looper.getMainLooper()) {
            @Override
            protected State getState() {
                return new State.Builder().build();
            }
        };
        List<Object> seen = new ArrayList<>();
        // Records what each callback receives, in call order, so the two forms of invoke can be
        // told apart.
        AnalyticsListener listener = new AnalyticsListener() {
            @Override
            public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters parameters) {
                seen.add(eventTime);
                seen.add(parameters);
            }

            @Override
            public void onEvents(Player eventPlayer, Events events) {
                seen.add(eventPlayer);
                seen.add(events.getEventTime(AnalyticsListener.EVENT_PLAYBACK_PARAMETERS_CHANGED));
            }
        };
        AnalyticsListener.EventTime eventTime = new AnalyticsListener.EventTime(5, Timeline.EMPTY, 0, null, 0,
                Timeline.EMPTY, 0, null, 0, 0);
        PlaybackParameters parameters = new PlaybackParameters(1.5f);
        // Kind 1 with an event time and parameters calls onPlaybackParametersChanged with exactly
        // those objects.
        new PlayerDispatcher(1, eventTime, parameters).invoke(listener);
        assertEquals(List.of(eventTime, parameters), seen);

        // The collector that raised the event keeps its time; the flags of the iteration are handed on.
        DefaultAnalyticsCollector collector = new DefaultAnalyticsCollector(Clock.DEFAULT);
        collector.setPlayer(player, Looper.getMainLooper());
        collector.onPlaybackParametersChanged(parameters);
        seen.clear();
        // With a collector and a player, invoke with a flag set calls onEvents instead and passes
        // the player.
        new PlayerDispatcher(1, collector, player).invoke(listener,
                new FlagSet.Builder().add(AnalyticsListener.EVENT_PLAYBACK_PARAMETERS_CHANGED).build());
        assertSame(player, seen.get(0));
        // The event time comes from the collector, which recorded one for the parameters change
        // raised on it just above.
        assertTrue(seen.get(1) instanceof AnalyticsListener.EventTime);
    }
}
