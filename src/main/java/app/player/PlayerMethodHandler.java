/*
 * Dispatches Flutter method-channel calls to the player held by the shared MainActivity. A handler
 * built with kind 0 answers only getInstallerSource. Any other kind routes player commands by
 * method name: initialize builds the player, its listeners and a video surface and replies with a
 * texture id; prepare loads a url with optional subtitles; the rest play, pause, seek, choose
 * tracks or read positions. All state (player, event sink, texture entry, surface) lives on the
 * activity, and initialize is the command here that assigns activity.exoPlayer. While it is null,
 * player commands skip the player work but still reply with success.
 */
package app.player;

import media.MediaItem;
import media.MediaMetadata;
import media.MimeTypes;
import media.SubtitleConfiguration;
import media.MediaSourceFactoryConfig;
import media.TrackGroupData;
import media.TrackSelectionOverride;
import media.TrackGroupInfo;
import media.Format;
import media.MediaSourceFactoryBuilder;
import media.HttpDataSourceFactory;
import media.TrackSelectorFactory;
import media.MediaItemSpec;
import media.MediaItemProperties;

import playback.ExoPlayerImpl;
import playback.PlaybackInfo;
import playback.PlayerMessage;
import playback.Timeline;
import playback.RendererFactory;
import playback.RenderersFactoryAdapter;
import playback.ExoPlayerBuilder;
import playback.LoadControlImpl;
import playback.PlaylistEntry;
import playback.PlaylistUpdate;
import playback.MediaSourceHolder;

import messaging.MethodCall;

import results.MethodResult;

import channels.EventSink;
import channels.MethodCallHandler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import source.ShuffleOrder;
import source.MediaSource;
import source.DefaultMediaSourceFactory;

import trackselection.TrackSelectionParametersBuilder;
import trackselection.TrackSelectionParameters;

import collections.EmptyList;
import collections.EventMap;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.f_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import collect.ImmutableTrackGroups;
import collect.ImmutableList;
import collect.ImmutableMap;

import ma.digivibes.hotplayer.MainActivity;

import config.SubtitleBuilder;
import datasource.MediaSourceOptions;
import baseplayer.PlayerSeeker;
import text.CueGroup;
import util.Assertions;
import util.Util;
import util.HandlerWrapper;
import util.MessageWrapper;
import analytics.AnalyticsCollector;
import binding.PluginBinding;
import allocation.DefaultAllocator;
import extractor.DefaultExtractorsFactory;
import lang.EventArgs;
import intrinsics.Intrinsics;
import errors.IllegalSeekPositionException;

/**
 * One instance serves one channel, chosen by kind. It keeps no state of its own and reads and
 * writes everything through activity.
 */
public final class PlayerMethodHandler implements MethodCallHandler {
  public final MainActivity activity;
  /**
   * 0 selects the installer-source handler, and every other value selects the player command
   * handler.
   */
  public final int kind;

  public PlayerMethodHandler(MainActivity paramMainActivity, int paramInt) {
    kind = paramInt;
    activity = paramMainActivity;
  }

  @Override
  public final void onMethodCall(MethodCall paramMethodCall, MethodResult paramResult) {
    switch (kind) {
      default:
        // the read only makes sure MainActivity's static initialisation has run
        int initTrigger = MainActivity.initTrigger;
        // The switch runs on the hash code first, and each case then calls equals, so a different
        // name with the same hash cannot enter the wrong branch. A null or unknown method falls
        // through to notImplemented.
        String str = (String) paramMethodCall.method;
        if (str != null)
          switch (str.hashCode()) {
            default:
              break;
            case -1757019252:
              if (str.equals("getCurrentPosition")) {
                ExoPlayerImpl playerSeeker1 = activity.exoPlayer;
                long l = 0L;
                if (playerSeeker1 != null)
                  l = playerSeeker1.getCurrentPosition();
                // The position is clamped to the range 0 to duration: a reported -40 becomes 0,
                // and 12000 with a duration of 10000 becomes 10000. Without a player the value
                // stays 0.
                long l1 = activity.getDuration();
                if (l < 0L)
                  l = 0L;
                else
                  l = Math.min(l, l1);
                paramResult.success(l);
                return;
              }
              break;
            case -1904236847:
              if (str.equals("setSubtitleTrack")) {
                // trackIndex is a string compared against a text group's id, not a numeric
                // position in the track list.
                String str1 = (String) paramMethodCall.argument("trackIndex");
                if (str1 != null) {
                  ExoPlayerImpl playerSeeker1 = activity.exoPlayer;
                  if (playerSeeker1 != null)
                    if (str1.equals("-1")) {
                      // "-1" switches subtitles off
                      TrackSelectionParameters trackSelectionParameters = (TrackSelectionParameters) playerSeeker1.getTrackSelectionParameters();
                      TrackSelectionParametersBuilder trackSelectionParametersBuilder = new TrackSelectionParametersBuilder(trackSelectionParameters);
                      // Type 3 overrides are cleared first, so any earlier setSubtitleTrack choice
                      // is dropped before text is turned off.
                      trackSelectionParametersBuilder.clearOverridesOfType(3);
                      trackSelectionParametersBuilder.disableTrackType();
                      playerSeeker1.setTrackSelectionParameters(trackSelectionParametersBuilder.build());
                    } else {
                      Iterable groups = playerSeeker1.getCurrentTracks().groups;
                      Iterator iterator = groups.iterator();
                      while (true) {
                        // If no group of type 3 has this id, the loop throws
                        // NoSuchElementException, and no result is sent through paramResult.
                        if (!iterator.hasNext())
                          throw new NoSuchElementException("Collection contains no element matching the predicate.");
                        Object object = iterator.next();
                        TrackGroupInfo trackGroupInfo = (TrackGroupInfo)object;
                        if (trackGroupInfo.mediaTrackGroup.type == 3 && Intrinsics.areEqual(trackGroupInfo.mediaTrackGroup.id, str1)) {
                          // The override always selects the first track, index 0, of the matching
                          // group, and text is enabled again after a "-1".
                          TrackSelectionOverride trackSelectionOverride = new TrackSelectionOverride(trackGroupInfo.mediaTrackGroup, 0);
                          TrackSelectionParameters trackSelectionParameters1 = (TrackSelectionParameters) playerSeeker1.getTrackSelectionParameters();
                          TrackSelectionParametersBuilder trackSelectionParametersBuilder1 = new TrackSelectionParametersBuilder(trackSelectionParameters1);
                          trackSelectionParametersBuilder1.setTrackTypeDisabled(3, false);
                          trackSelectionParametersBuilder1.setOverrideForType(trackSelectionOverride);
                          playerSeeker1.setTrackSelectionParameters(trackSelectionParametersBuilder1.build());
                          break;
                        }
                      }
                    }
                  paramResult.success(null);
                  return;
                }
                paramResult.error("INVALID_ARGUMENT", "Track index cannot be null", null);
                return;
              }
              break;
            case 1671767583:
              if (str.equals("dispose")) {
                activity.dispose();
                paramResult.success(null);
                return;
              }
              break;
            case -1315367247:
              if (str.equals("defaultVideoTrack")) {
                ExoPlayerImpl playerSeeker1 = activity.exoPlayer;
                if (playerSeeker1 != null) {
                  TrackSelectionParameters trackSelectionParameters = (TrackSelectionParameters) playerSeeker1.getTrackSelectionParameters();
                  TrackSelectionParametersBuilder trackSelectionParametersBuilder = new TrackSelectionParametersBuilder(trackSelectionParameters);
                  // Removing the type 2 overrides undoes a setVideoTrack choice, leaving video
                  // selection to the remaining parameters.
                  trackSelectionParametersBuilder.clearOverridesOfType(2);
                  playerSeeker1.setTrackSelectionParameters(trackSelectionParametersBuilder.build());
                }
                paramResult.success(null);
                return;
              }
              break;
            case -1151694958:
              if (str.equals("setVideoTrack")) {
                // Both sizes must be present; if either is null, the call replies INVALID_ARGUMENT
                // without touching the player.
                Integer trackWidth = (Integer) paramMethodCall.argument("trackWidth");
                Integer trackHeight = (Integer) paramMethodCall.argument("trackHeight");
                if (trackWidth != null && trackHeight != null) {
                  int width = trackWidth;
                  int height = trackHeight;
                  ExoPlayerImpl playerSeeker1 = activity.exoPlayer;
                  if (playerSeeker1 != null) {
                    Iterable groups = playerSeeker1.getCurrentTracks().groups;
                    Iterator iterator = groups.iterator();
                    TrackGroupInfo trackGroupInfo = null;
                    // Only the first group of type 2 is searched, so later video groups are never
                    // considered.
                    while (true) {
                      if (!iterator.hasNext()) {
                        break;
                      } 
                      Object object = iterator.next();
                      if (((TrackGroupInfo)object).mediaTrackGroup.type == 2) {
                        trackGroupInfo = (TrackGroupInfo) object;
                        break;
                      } 
                    } 
                    found: {
                      if (trackGroupInfo != null) {
                        TrackGroupData trackGroup = trackGroupInfo.mediaTrackGroup;
                        int length = trackGroup.length;
                        for (int i = 0; i < length; i++) {
                          Format format = trackGroup.formats[i];
                          // A format must match width and height exactly. For example, a 1280x720
                          // format found at index 2 gives an override for track 2 of that group.
                          if (format.width == width && format.height == height) {
                            TrackSelectionOverride trackSelectionOverride = new TrackSelectionOverride(trackGroup, i);
                            TrackSelectionParameters trackSelectionParameters = (TrackSelectionParameters) playerSeeker1.getTrackSelectionParameters();
                            TrackSelectionParametersBuilder trackSelectionParametersBuilder = new TrackSelectionParametersBuilder(trackSelectionParameters);
                            trackSelectionParametersBuilder.setOverrideForType(trackSelectionOverride);
                            playerSeeker1.setTrackSelectionParameters(trackSelectionParametersBuilder.build());
                            break found;
                          }
                        } 
                      } 
                      // Reached when there is no video group or no format of that size. It logs a
                      // warning and the call still replies with success.
                      Assertions.warn("setVideoTrack", "Video track with resolution " + width + "x" + height + " not found.");
                    }
                  } 
                  paramResult.success(null);
                  return;
                } 
                paramResult.error("INVALID_ARGUMENT", "Track index cannot be null", null);
                return;
              } 
              break;
            case -906224877:
              if (str.equals("seekTo")) {
                Integer integer = (Integer) paramMethodCall.argument("position");
                if (integer != null) {
                  // The position arrives as an Integer and is widened to long for seekTo.
                  long l = integer.intValue();
                  PlayerSeeker playerSeeker1 = activity.exoPlayer;
                  if (playerSeeker1 != null)
                    playerSeeker1.seekTo(l);
                  // After the seek, play-when-ready is set, so seeking from a paused state also
                  // resumes playback. Position tracking restarts and a seeking event goes to the
                  // sink.
                  ExoPlayerImpl exoPlayer1 = activity.exoPlayer;
                  if (exoPlayer1 != null) {
                    exoPlayer1.verifyApplicationThread();
                    exoPlayer1.updatePlayWhenReady(1, true);
                  } 
                  activity.startPositionTracking();
                  EventSink eventSink = activity.eventSink;
                  if (eventSink != null)
                    eventSink.success(EventMap.mapOf(new EventArgs("eventType", "seeking"))); 
                  paramResult.success(null);
                  return;
                } 
                paramResult.error("INVALID_ARGUMENT", "Position cannot be null", null);
                return;
              } 
              break;
            case -325474658:
              // This uses the same clamp as getCurrentPosition, applied to the buffered position
              // against the activity's duration.
              if (str.equals("getBufferedPosition")) {
                ExoPlayerImpl playerSeeker1 = activity.exoPlayer;
                long l = 0L;
                if (playerSeeker1 != null)
                  l = playerSeeker1.getBufferedPosition();
                long l1 = activity.getDuration();
                if (l < 0L)
                  l = 0L;
                else
                  l = Math.min(l, l1);
                paramResult.success(l);
                return;
              } 
              break;
            case -318370553:
              if (str.equals("prepare")) {
                Collection collection;
                String str1 = (String) paramMethodCall.argument("url");
                // position may arrive as any Number, and longValue accepts both Integer and Long.
                // A missing position becomes 0 below, and only a value above 0 leads to a seek.
                Number number = (Number) paramMethodCall.argument("position");
                Long long_;
                if (number != null)
                  long_ = number.longValue();
                else
                  long_ = null;
                Map map1 = (Map) paramMethodCall.argument("subtitles");
                String str2 = (String) paramMethodCall.argument("userAgent");
                // Everything is built only when url is present. Otherwise the call replies
                // INVALID_ARGUMENT and the player keeps its current playlist.
                if (str1 != null) {
                  long l;
                  if (long_ != null)
                    l = long_;
                  else
                    l = 0L;
                  if (map1 != null && !map1.isEmpty()) {
                    // each entry is a subtitle url mapped to its language
                    Map map3 = map1;
                    ArrayList collection1 = new ArrayList(map3.size());
                    collection = collection1;
                    for (Iterator iterator = map3.entrySet().iterator(); iterator.hasNext(); ) {
                      Map.Entry entry = (Map.Entry) iterator.next();
                      String str4 = (String)entry.getKey();
                      String str3 = (String)entry.getValue();
                      Uri uri = Uri.parse(str4);
                      // Each external subtitle is marked as SubRip with the label External. For
                      // example, one entry mapping an .srt url to "en" gives one configuration
                      // with language en.
                      SubtitleBuilder subtitleBuilder = new SubtitleBuilder(2, false);
                      subtitleBuilder.uri = uri;
                      subtitleBuilder.mimeType = MimeTypes.normalize("application/x-subrip");
                      subtitleBuilder.language = str3;
                      subtitleBuilder.label = "External";
                      SubtitleConfiguration subtitleConfiguration = new SubtitleConfiguration(subtitleBuilder);
                      collection1.add(subtitleConfiguration);
                    } 
                  } else {
                    // A missing or empty subtitles map gives an empty list, so the media item
                    // carries no side-loaded subtitles.
                    collection = EmptyList.INSTANCE;
                  } 
                  MediaSourceFactoryBuilder mediaSourceFactoryBuilder = new MediaSourceFactoryBuilder();
                  ImmutableTrackGroups immutableTrackGroups = ImmutableList.EMPTY_GROUPS;
                  ImmutableMap immutableMap = ImmutableMap.EMPTY;
                  List list = Collections.emptyList();
                  ImmutableMap immutableMap2 = ImmutableMap.EMPTY;
                  HttpDataSourceFactory httpDataSourceFactory = new HttpDataSourceFactory();
                  MediaItemProperties mediaItemProperties = MediaItemProperties.EMPTY;
                  Uri uri = Uri.parse(str1);
                  ImmutableList immutableList1 = ImmutableList.copyOf(collection);
                  MediaItemSpec mediaItemSpec1 = null;
                  // If no Uri is parsed, the spec stays null and the media item is built without
                  // one.
                  if (uri != null)
                    mediaItemSpec1 = new MediaItemSpec(uri, null, null, list, immutableList1, -9223372036854775807L); 
                  MediaSourceFactoryConfig mediaSourceFactoryConfig = new MediaSourceFactoryConfig(mediaSourceFactoryBuilder);
                  TrackSelectorFactory trackSelectorFactory = new TrackSelectorFactory(httpDataSourceFactory);
                  MediaMetadata mediaMetadata = MediaMetadata.EMPTY;
                  MediaItem mediaItem = new MediaItem("", mediaSourceFactoryConfig, mediaItemSpec1, trackSelectorFactory, mediaMetadata, mediaItemProperties);
                  // The user agent, which may be null, and the redirect flag are handed to the
                  // media source factory together with the default extractors.
                  MediaSourceOptions mediaSourceOptions = new MediaSourceOptions(1);
                  mediaSourceOptions.userAgent = str2;
                  mediaSourceOptions.allowRedirects = true;
                  DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                  DefaultMediaSourceFactory defaultMediaSourceFactory = new DefaultMediaSourceFactory(mediaSourceOptions, extractorsFactory);
                  MediaSource mediaSource = defaultMediaSourceFactory.createMediaSource(mediaItem);
                  ExoPlayerImpl playerSeeker2 = activity.exoPlayer;
                  if (playerSeeker2 != null) {
                    // replaces the whole playlist with the new media source
                    playerSeeker2.verifyApplicationThread();
                    List collection3 = Collections.singletonList(mediaSource);
                    playerSeeker2.verifyApplicationThread();
                    playerSeeker2.verifyApplicationThread();
                    playerSeeker2.getWindowIndex(playerSeeker2.playbackInfo);
                    playerSeeker2.getCurrentPosition();
                    // pendingOperationCount is raised once for this playlist change before the
                    // internal player is messaged.
                    playerSeeker2.pendingOperationCount++;
                    ArrayList arrayList1 = playerSeeker2.mediaSourceHolders;
                    // Existing holders are removed first, so the new source becomes the only
                    // entry, at index 0.
                    if (!arrayList1.isEmpty())
                      playerSeeker2.removeMediaSourceHolders(arrayList1.size()); 
                    ArrayList<MediaSourceHolder> arrayList = new ArrayList<>();
                    for (int i = 0; i < collection3.size(); i++) {
                      MediaSource mediaSource1 = (MediaSource)collection3.get(i);
                      MediaSourceHolder mediaSourceHolder = new MediaSourceHolder(mediaSource1, playerSeeker2.lazyPreparation);
                      arrayList.add(mediaSourceHolder);
                      arrayList1.add(i, new PlaylistEntry(mediaSourceHolder.uid, mediaSourceHolder.mediaSource));
                    } 
                    // The shuffle order gains as many slots as sources were added, which here is
                    // one.
                    playerSeeker2.shuffleOrder = playerSeeker2.shuffleOrder.cloneAndInsert(arrayList.size());
                    ArrayList list1 = playerSeeker2.mediaSourceHolders;
                    ShuffleOrder shuffleOrder = playerSeeker2.shuffleOrder;
                    Timeline timeline = new Timeline(list1, shuffleOrder);
                    if (!timeline.isEmpty() && -1 >= timeline.windowCount)
                      throw new IllegalSeekPositionException(); 
                    // Playback is resolved at the first window of the new timeline.
                    int i = timeline.getFirstWindowIndex(false);
                    PlaybackInfo playbackInfo = playerSeeker2.resolvePlaybackInfo(playerSeeker2.playbackInfo, timeline, playerSeeker2.getPeriodPosition(timeline, i, -9223372036854775807L));
                    int state = playbackInfo.playbackState;
                    // The state is recomputed unless the index is -1 or the state is 1. A
                    // non-empty timeline that holds the index gives 2, otherwise 4. For example,
                    // index 0 in a one-window timeline gives 2, and an empty timeline gives 4.
                    if (i != -1 && state != 1) {
                      if (!timeline.isEmpty() && i < timeline.windowCount) {
                        state = 2;
                      } else {
                        state = 4;
                      }
                    } 
                    PlaybackInfo playbackInfo1 = ExoPlayerImpl.copyWithPlaybackState(playbackInfo, state);
                    long l3 = Util.msToUs(-9223372036854775807L);
                    ShuffleOrder shuffleOrder1 = playerSeeker2.shuffleOrder;
                    // Message 17 hands the new holders, the shuffle order and the start index to
                    // the internal player. The outward playback info is updated right after, with
                    // a discontinuity flagged only when the period uid changed and the old
                    // timeline was not empty.
                    playerSeeker2.internalPlayer.handler.obtainMessage(17, new PlaylistUpdate(arrayList, shuffleOrder1, i, l3)).sendToTarget();
                    playerSeeker2.updatePlaybackInfo(playbackInfo1, 0, !playerSeeker2.playbackInfo.periodId.periodUid.equals(playbackInfo1.periodId.periodUid) && !playerSeeker2.playbackInfo.timeline.isEmpty(), 4, playerSeeker2.getPositionUs(playbackInfo1), -1);
                  } 
                  ExoPlayerImpl exoPlayer3 = activity.exoPlayer;
                  if (exoPlayer3 != null) {
                    exoPlayer3.verifyApplicationThread();
                    PlaybackInfo playbackInfo = exoPlayer3.playbackInfo;
                    // Only a player in state 1 is prepared here. Its error is cleared, the state
                    // becomes 4 for an empty timeline or 2 otherwise, and message 29 is posted to
                    // the internal player. A player in any other state is left as it is.
                    if (playbackInfo.playbackState == 1) {
                      PlaybackInfo playbackInfo1 = playbackInfo.copyWithPlaybackError(null);
                      PlaybackInfo playbackInfo2 = ExoPlayerImpl.copyWithPlaybackState(playbackInfo1, playbackInfo1.timeline.isEmpty() ? 4 : 2);
                      exoPlayer3.pendingOperationCount++;
                      HandlerWrapper handlerWrapper = exoPlayer3.internalPlayer.handler;
                      MessageWrapper messageWrapper = HandlerWrapper.obtainMessageWrapper();
                      messageWrapper.message = handlerWrapper.handler.obtainMessage(29);
                      messageWrapper.sendToTarget();
                      exoPlayer3.updatePlaybackInfo(playbackInfo2, 1, false, 5, -9223372036854775807L, -1);
                    } 
                  } 
                  // The seek runs after the playlist is replaced, so it applies to the new item. A
                  // position of 0 or less skips it.
                  if (l > 0L) {
                    PlayerSeeker exoPlayer4 = activity.exoPlayer;
                    if (exoPlayer4 != null)
                      exoPlayer4.seekTo(l);
                  } 
                  // prepare ends with play-when-ready set and tracking started, so playback begins
                  // without a separate play call.
                  ExoPlayerImpl playerSeeker3 = activity.exoPlayer;
                  if (playerSeeker3 != null) {
                    playerSeeker3.verifyApplicationThread();
                    playerSeeker3.updatePlayWhenReady(1, true);
                  } 
                  activity.startPositionTracking();
                  paramResult.success(null);
                  return;
                } 
                paramResult.error("INVALID_ARGUMENT", "URL cannot be null", null);
                return;
              } 
              break;
            case 3443508:
              if (str.equals("play")) {
                ExoPlayerImpl playerSeeker1 = activity.exoPlayer;
                // updatePlayWhenReady(1, true) starts playback; pause makes the same call with
                // false. Tracking starts before the resume event is sent.
                if (playerSeeker1 != null) {
                  playerSeeker1.verifyApplicationThread();
                  playerSeeker1.updatePlayWhenReady(1, true);
                } 
                activity.startPositionTracking();
                EventSink eventSink = activity.eventSink;
                if (eventSink != null)
                  eventSink.success(EventMap.mapOf(new EventArgs("eventType", "resume"))); 
                paramResult.success(null);
                return;
              } 
              break;
            case 3540994:
              if (str.equals("stop")) {
                ExoPlayerImpl playerSeeker1 = activity.exoPlayer;
                if (playerSeeker1 != null) {
                  playerSeeker1.verifyApplicationThread();
                  playerSeeker1.stop(null);
                  Object emptyCues = CueGroup.EMPTY;
                  ImmutableMap immutableMap = ImmutableMap.EMPTY;
                  long positionUs = playerSeeker1.playbackInfo.positionUs;
                  new CueGroup(immutableMap);
                } 
                // Tracking stops whether or not a player exists, and the stop event is still sent.
                activity.stopPositionTracking();
                EventSink eventSink = activity.eventSink;
                if (eventSink != null)
                  eventSink.success(EventMap.mapOf(new EventArgs("eventType", "stop"))); 
                paramResult.success(null);
                return;
              } 
              break;
            case 106440182:
              if (str.equals("pause")) {
                ExoPlayerImpl playerSeeker1 = activity.exoPlayer;
                if (playerSeeker1 != null) {
                  playerSeeker1.verifyApplicationThread();
                  playerSeeker1.updatePlayWhenReady(1, false);
                } 
                // Pausing also halts position tracking, which play, seekTo and prepare start
                // again.
                activity.stopPositionTracking();
                EventSink eventSink = activity.eventSink;
                if (eventSink != null)
                  eventSink.success(EventMap.mapOf(new EventArgs("eventType", "pause"))); 
                paramResult.success(null);
                return;
              } 
              break;
            case 85887754:
              if (str.equals("getDuration")) {
                // The activity's duration is returned as a Long; the same value is the upper bound
                // in both position clamps.
                paramResult.success(Long.valueOf(activity.getDuration()));
                return;
              } 
              break;
            case 871091088:
              if (str.equals("initialize")) {
                // Each buffer size falls back to a default when absent: minBuffer 5000, maxBuffer
                // 15000, bufferForPlayback 2500, bufferForPlaybackAfterRebuffer 1000.
                Integer integer1 = (Integer) paramMethodCall.argument("minBuffer");
                int j;
                if (integer1 != null)
                  j = integer1;
                else
                  j = 5000; 
                Integer integer2 = (Integer) paramMethodCall.argument("maxBuffer");
                int m;
                if (integer2 != null)
                  m = integer2;
                else
                  m = 15000; 
                Integer integer3 = (Integer) paramMethodCall.argument("bufferForPlayback");
                int i1;
                if (integer3 != null)
                  i1 = integer3;
                else
                  i1 = 2500; 
                Integer integer4 = (Integer) paramMethodCall.argument("bufferForPlaybackAfterRebuffer");
                int i3;
                if (integer4 != null)
                  i3 = integer4;
                else
                  i3 = 1000; 
                // Each check requires its first value to be at least its second: both playback
                // buffers at least 0, minBuffer at least each of them, and maxBuffer at least
                // minBuffer. The defaults pass, but minBuffer 2000 with the default
                // bufferForPlayback 2500 breaks the third pair.
                LoadControlImpl.checkAtLeast(i1, 0, "bufferForPlaybackMs", "0");
                LoadControlImpl.checkAtLeast(i3, 0, "bufferForPlaybackAfterRebufferMs", "0");
                LoadControlImpl.checkAtLeast(j, i1, "minBufferMs", "bufferForPlaybackMs");
                LoadControlImpl.checkAtLeast(j, i3, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
                LoadControlImpl.checkAtLeast(m, j, "maxBufferMs", "minBufferMs");
                // The initialized event is sent once the buffer values have passed, before the
                // player exists.
                EventSink eventSink = activity.eventSink;
                if (eventSink != null)
                  eventSink.success(EventMap.mapOf(new EventArgs("eventType", "initialized"))); 
                DefaultAllocator allocator = new DefaultAllocator();
                LoadControlImpl loadControlImpl = new LoadControlImpl(allocator, j, m, i1, i3);
                Context context1 = (Context)activity;
                ExoPlayerBuilder exoPlayerBuilder = new ExoPlayerBuilder(context1);
                // Each setter is guarded by checkState on buildCalled, and buildCalled is set
                // before the player is built, so the builder produces one player.
                Assertions.checkState(!exoPlayerBuilder.buildCalled);
                exoPlayerBuilder.loadControlSupplier = new RenderersFactoryAdapter(loadControlImpl, 0);
                RendererFactory rendererFactory = new f_2(context1);
                rendererFactory.decoderFallbackEnabled = true;
                rendererFactory.extensionRendererMode = 1;
                Assertions.checkState(!exoPlayerBuilder.buildCalled);
                exoPlayerBuilder.renderersFactorySupplier = new RenderersFactoryAdapter(rendererFactory, 1);
                Assertions.checkState(!exoPlayerBuilder.buildCalled);
                exoPlayerBuilder.buildCalled = true;
                ExoPlayerImpl playerSeeker1 = new ExoPlayerImpl(exoPlayerBuilder);
                // The player is stored on the activity before listeners are attached, because each
                // following step reads it back from there.
                activity.exoPlayer = playerSeeker1;
                VideoFormatListener videoFormatListener = new VideoFormatListener(activity);
                playerSeeker1.verifyApplicationThread();
                // A message of type 7 carries VideoFormatListener as payload to the video
                // renderer. The checkState calls require that type and payload are set before
                // send.
                PlayerMessage playerMessage = playerSeeker1.createMessage(playerSeeker1.videoRendererIndex);
                Assertions.checkState(!playerMessage.isSent);
                playerMessage.type = 7;
                Assertions.checkState(!playerMessage.isSent);
                playerMessage.payload = videoFormatListener;
                playerMessage.send();
                playerSeeker1 = activity.exoPlayer;
                if (playerSeeker1 != null) {
                  // PlaybackEventListener joins the player's listeners and AnalyticsEventListener
                  // joins the analytics collector, both bound to the same activity.
                  PlaybackEventListener playbackEventListener = new PlaybackEventListener(activity);
                  playerSeeker1.listeners.add(playbackEventListener);
                } 
                playerSeeker1 = activity.exoPlayer;
                if (playerSeeker1 != null) {
                  AnalyticsEventListener analyticsEventListener = new AnalyticsEventListener(activity);
                  AnalyticsCollector analyticsCollector = playerSeeker1.analyticsCollector;
                  analyticsCollector.listeners.add(analyticsEventListener);
                } 
                PluginBinding pluginBinding = activity.flutterBinding.binding;
                io.flutter.embedding.engine.renderer.j_2 renderer;
                io.flutter.embedding.engine.renderer.h_2 textureEntry;
                // A texture entry is requested only when the binding and its renderer both exist;
                // otherwise textureEntry stays null.
                if (pluginBinding != null && (renderer = pluginBinding.renderer) != null) {
                  textureEntry = renderer.d();
                } else {
                  textureEntry = null;
                } 
                activity.textureEntry = textureEntry;
                SurfaceTexture surfaceTexture = null;
                if (textureEntry != null)
                  surfaceTexture = textureEntry.b.surfaceTexture(); 
                // The surface is kept on the activity and handed to the player, with the size -1,
                // -1 passed along.
                Surface surface = activity.surface = new Surface(surfaceTexture);
                ExoPlayerImpl playerSeeker2 = activity.exoPlayer;
                if (playerSeeker2 != null) {
                  playerSeeker2.verifyApplicationThread();
                  playerSeeker2.setVideoSurface(surface);
                  playerSeeker2.setVideoSurfaceSize(-1, -1);
                } 
                io.flutter.embedding.engine.renderer.h_2 textureEntry1 = activity.textureEntry;
                // The reply is the entry's a value as a Long, or Integer 0 when no texture entry
                // was obtained.
                paramResult.success(textureEntry1 != null ? (Object) Long.valueOf(textureEntry1.a) : Integer.valueOf(0));
                return;
              } 
              break;
            case 2015518999:
              if (str.equals("setAudioTrack")) {
                // Audio works like subtitles: trackIndex is matched against the id of a group of
                // type 1, and track 0 of that group is selected. There is no "-1" value and no
                // enabling step, and an unmatched id throws NoSuchElementException.
                String str1 = (String) paramMethodCall.argument("trackIndex");
                if (str1 != null) {
                  ExoPlayerImpl playerSeeker1 = activity.exoPlayer;
                  if (playerSeeker1 != null) {
                    Iterable groups = playerSeeker1.getCurrentTracks().groups;
                    Iterator iterator = groups.iterator();
                    while (true) {
                      if (!iterator.hasNext())
                        throw new NoSuchElementException("Collection contains no element matching the predicate.");
                      Object object = iterator.next();
                      TrackGroupInfo trackGroupInfo = (TrackGroupInfo)object;
                      if (trackGroupInfo.mediaTrackGroup.type == 1 && Intrinsics.areEqual(trackGroupInfo.mediaTrackGroup.id, str1)) {
                        TrackSelectionParameters trackSelectionParameters = (TrackSelectionParameters) playerSeeker1.getTrackSelectionParameters();
                        TrackSelectionParametersBuilder trackSelectionParametersBuilder = new TrackSelectionParametersBuilder(trackSelectionParameters);
                        TrackSelectionOverride trackSelectionOverride = new TrackSelectionOverride(trackGroupInfo.mediaTrackGroup, 0);
                        trackSelectionParametersBuilder.setOverrideForType(trackSelectionOverride);
                        playerSeeker1.setTrackSelectionParameters(trackSelectionParametersBuilder.build());
                        break;
                      } 
                    } 
                  } 
                  paramResult.success(null);
                  return;
                } 
                paramResult.error("INVALID_ARGUMENT", "Track index cannot be null", null);
                return;
              } 
              break;
          }  
        // Reached for a null method name, an unknown name, or a hash match whose name differs.
        paramResult.notImplemented();
        return;
      case 0:
        // the read only makes sure MainActivity's static initialisation has run
        int classInit = MainActivity.initTrigger;
        // Only getInstallerSource is answered here. The installer package name comes from
        // PackageManager, and "unknown" is sent when it returns null.
        if (Intrinsics.areEqual((String)paramMethodCall.method, "getInstallerSource")) {
          PackageManager packageManager = activity.getPackageManager();
          String packageName = activity.getPackageName();
          String installerPackageName = packageManager.getInstallerPackageName(packageName);
          paramResult.success((installerPackageName != null) ? installerPackageName : "unknown");
        } else {
          paramResult.notImplemented();
        } 
        return;
    } 
  }
}
