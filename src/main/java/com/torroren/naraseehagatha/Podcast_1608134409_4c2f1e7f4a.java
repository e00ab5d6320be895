/*
 * Shows an audio playlist in a RecyclerView and drives playback and downloads through two bound
 * services, AudioService and AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves the playlist, unbinds the services and unregisters
 * the receivers. The playlist is either built at once from array resources or, when expandable,
 * loaded or expanded by the playlist manager service, which hands the result back through its
 * current-playlist slot and a broadcast. Per-track context menus use their group id to pick an
 * action and their item id to carry the track position. A background CacheSyncTask brings cache
 * states in line with the playlist and the track now playing.
 */
package com.torroren.naraseehagatha;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Listens both for item callbacks and for the playlist adapter's callbacks; refreshPlaylistView
 * passes this activity as the adapter's two listener arguments, so taps and long-presses on rows
 * arrive at onItemClick and onCreateContextMenu.
 */
public class Podcast_1608134409_4c2f1e7f4a extends AndromoActivity implements
    View.OnClickListener,
    ItemListeners.ItemClickListener,
    ItemListeners.ContextMenuListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Bundle key under which showingTrackInfo is saved and restored, so the track info dialog state
   * survives recreation.
   */
  private static final String TRACK_INFO_DIALOG_ID = "ShowingTrackInfo";

  /**
   * Dialog ids handed to showDialog and dispatched in onCreateDialog and onPrepareDialog; they are
   * separate from the menu group ids below even where the numbers coincide.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

  /**
   * Context-menu group ids for cache and playback actions. onCreateContextMenu adds each entry
   * with one of these as its group and the track position as its item id, and
   * onContextItemSelected switches on the group and uses the item id as the playlist index.
   */
  private static final int DOWNLOAD_AND_PLAY = 11;
  private static final int DOWNLOAD = 12;
  private static final int CANCEL_DOWNLOAD = 13;

  private static final int STREAM = 14;
  private static final int PLAY = 15;
  private static final int PAUSE = 16;
  private static final int STOP = 17;

  private static final int REWIND = 18;
  private static final int DELETE = 19;

  /**
   * Group ids for the ringtone, notification, alarm and share entries. setRingtoneWithPermission
   * also passes the group as the permission request code.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;

  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  /**
   * These request codes equal the CONTEXT_MENU_RINGTONE, NOTIFICATION and ALARM group ids, so the
   * group passed as the request code in setRingtoneWithPermission maps straight back to the
   * matching case in onRequestPermissionsResult.
   */
  private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM = 3;
  /**
   * When false, onCreateContextMenu leaves out the "download" and "download and play" entries; the
   * cancel, stream and rewind entries do not depend on it.
   */
  private static boolean downloadOptionsEnabled = true;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Track info dialog state. The fields are filled by applyTrackInfo, shown by onPrepareDialog and
   * saved in onSaveInstanceState, so an open dialog can be rebuilt with the same text and scroll
   * offset after a configuration change.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * -1 means not yet known; onCreate fills it from the theme. It is later turned into a color name
   * for the fallback share message.
   */
  int accentColor = -1;
  /**
   * Track whose info is being fetched. It is set before the progress dialog is shown, read by
   * onPrepareDialog to start the fetch, and saved as a parcelable so that a recreated activity
   * shows the progress dialog again and restarts the fetch.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Marked volatile because it is written while restoring state and read from dialog code that may
   * run after background callbacks. isNewBadHtml compares a stream uri against it to decide
   * whether to query the stream for info.
   */
  volatile String lastBadHtml;
  /**
   * View inflated for the track info dialog, kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  View trackInfoView;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the main thread. onTrackInfoReady relies on this to touch dialogs from task callbacks.
   */
  private final Handler handler = new Handler();
  /**
   * Ringtone request waiting for a permission prompt: the menu group and the track index, or -1
   * when nothing is waiting. They survive the trip through the settings screen or the permission
   * dialog and are cleared on every outcome.
   */
  private int pendingPermissionGroup = -1;
  private int pendingPermissionItem = -1;
  private boolean playlistExpandable;
  private boolean autoPlayFirst;
  /**
   * Set true when the framework asks for a non-configuration instance and cleared again in
   * onPause.
   */
  private boolean retainingInstance;
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner should run but the refresh menu item did not exist yet;
   * onCreateOptionsMenu starts it once the item is available.
   */
  private boolean refreshAnimating;
  /**
   * Whether the refresh menu item is kept. It is true for expandable playlists and is saved across
   * recreation.
   */
  private boolean needRefreshAction;
  private Playlist playlist;
  private AudioCacheApi cacheApi;
  private AudioCacheService cacheService;
  /**
   * Bound flags become true in the connection callbacks. Requested flags are set before
   * bindService, so onStart does not bind twice while a connection is still pending, and onStop
   * unbinds when either flag is set.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioService audioService;
  private boolean audioBound;
  private boolean audioBindRequested;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Last text given to setTrackTitle, saved in the instance state and shown again in onCreate.
   */
  private String statusText;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  private LocalBroadcastManager localBroadcastManager;
  private int toolbarColor;
  /**
   * Read from the podcast preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int defaultFlags = -536870913;
  private int defaultFlagsCopy = -536870913;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareActionVisible = false;


  /**
   * The blink runnable flips currentTimeView between visible and invisible on each run, using this
   * flag to remember which state comes next.
   */
  private boolean blinkVisible = false;
  private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Static helper, shared by every instance of this screen, that answers isParentReachable.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
  /**
   * Display rotation captured at the end of onCreate; it stays -1 if no display was returned.
   */
  private int displayRotation = -1;

  /**
   * Track position requested through the "AutoPlayTrack" intent extra, or -1. It is consumed once,
   * either in refreshPlaylistView when the service is already bound or in onServiceConnected, and
   * reset to -1 after use.
   */
  private int autoPlayTrack = -1;

  /**
   * Handles the connection to AudioService. On connect it makes the service and the activity agree
   * on one playlist, then starts a cache sync and any requested auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is a ServiceBinder whose serviceRef yields the running service. If it yields
      // null, the playlist handling below is skipped.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      audioBound = true;

      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // Three cases. If the service has no tracks, it takes this activity's list. If it holds
        // the same list, the activity adopts the service's instance so both share one current
        // index and playback state. If the service plays a different list, neither side changes.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          // Copy the activity's playlist to the service
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.refreshNotification(true);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // Copy the service's playlist to the main activity
          playlist = servicePlaylist;

          audioService.playerType = 2;
          audioService.refreshNotification(true);

          // Have to update the adapter with the new Playlist instance
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Run after the playlists are settled so the sync compares the cache against the list the
        // service actually plays.
        startCacheSync();

        // If requested, play the selected track
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }

      // The "go to current track" item depends on audioService, which was null while the menu was
      // last prepared.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; onStart checks it before binding again.
      audioBound = false;
    }
  };

  /**
   * Wraps the play intent in a service PendingIntent. With flags 0, an existing PendingIntent for
   * an equal intent and the same request code would be reused with its old extras, so callers pass
   * a fresh code from RequestCodeGenerator.
   */
  static PendingIntent getPlayPendingIntent(Context context, Playlist playlist,
      int trackIndex, String title, int requestCode) {
    Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
    return PendingIntent.getService(context, requestCode,
        playIntent, 0);
  }

  /**
   * Builds a PLAY intent for AudioService that carries everything the service needs to start a
   * track without this activity: track index, player type 2, playlist id when a playlist is given,
   * the manager's action prefix, an optional title, and a PendingIntent that makes the manager
   * load the saved playlist file.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist,
      int trackIndex, String title) {
    Intent intent = new Intent("com.torroren.naraseehagatha.audio.action.PLAY", null, context,
        AudioService.class);

    intent.putExtra("com.torroren.naraseehagatha.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.torroren.naraseehagatha.extra.PLAYER_TYPE", 2);

    if (playlist != null) {
      intent.putExtra("com.torroren.naraseehagatha.extra.PLAYLIST_ID", playlist.id);
    }

    intent.putExtra("com.torroren.naraseehagatha.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast_1608134409_4c2f1e7f4a_PlaylistManager.getActionPrefix());

    // The title extra is left out when the title is null or empty, so receivers see it as absent
    // rather than blank.
    if ((title != null) && (!title.isEmpty())) {
      intent.putExtra("com.torroren.naraseehagatha.extra.TITLE", title);
    }

    // A fresh request code keeps this load PendingIntent from being merged with the ones created
    // on earlier calls.
    Intent playlistLoadIntent = Podcast_1608134409_4c2f1e7f4a_PlaylistManager.createLoadIntent(context,
        "Podcast_1608134409_4c2f1e7f4a_playlist.json");
    PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context,
        RequestCodeGenerator.next(), playlistLoadIntent, 0);

    intent.putExtra("com.torroren.naraseehagatha.extra.PLAYLIST_LOAD_INTENT",
        playlistLoadPendingIntent);

    return intent;
  }

  /**
   * Builds the share line "title (artist, album, date) uri" and passes it through the listening_to
   * string. Example: title "Ep 1", artist "Ann", no album, year set, uri "u" gives "Ep 1 (Ann,
   * <abbreviated date>) u". An item with no title but a uri gives just the uri; a null item, or
   * one with neither, gives an empty title.
   */
  private String buildShareText(AudioItem item) {
    String title = "";

    if ((item != null) && ((item.title != null) && (item.title.length() > 0))) {
      title = item.title;

      String artist = item.artist;
      String album = item.album;
      String year = item.year;

      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);

      // The parentheses appear only when at least one of artist, album or year is present, and
      // each part after the first is preceded by ", ".
      if (hasArtist || hasAlbum || hasYear) {
        title += " (";

        if (hasArtist) {
          title += artist;

          if (hasAlbum) {
            title += ", " + album;
          }

          if (hasYear) {
            // The year text is parsed into a Date and formatted as an abbreviated date in the
            // device locale.
            Date date = DateParser.parse(year);
            title += ", " + DateUtils.formatDateTime(this,
                date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
        } else if (hasAlbum) {
          title += album;

          if (hasYear) {
            Date date = DateParser.parse(year);
            title += ", " + DateUtils.formatDateTime(this,
                date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
        } else if (hasYear) {
          Date date = DateParser.parse(year);
          title += DateUtils.formatDateTime(this,
              date.getTime(),
              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        }

        title += ")";
      }

      // The title is non-empty here because this branch starts from a non-empty item.title, so the
      // uri is always separated from it by a space.
      if (title.length() > 0) {
        title += " ";
      }

      title += item.uri;
    } else if ((item != null) && ((item.uri != null) && (item.uri.length() > 0))) {
      title = item.uri;
    }

    return getString(R.string.listening_to, title);
  }

  /**
   * Sets a track as a ringtone, notification or alarm sound once external storage may be written.
   * The pending group and item are stored first so that the rationale dialog and
   * onRequestPermissionsResult can find them later. When the permission is already granted the
   * request is carried out at once and cleared.
   */
  private void setRingtoneWithPermission(int group, int item) {
    pendingPermissionGroup = group;
    pendingPermissionItem = item;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) {
      switch (group) {
        case CONTEXT_MENU_RINGTONE:
          setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
          break;
        case CONTEXT_MENU_NOTIFICATION:
          setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case CONTEXT_MENU_ALARM:
          setAsRingtone(item, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingPermissionGroup = -1;
      pendingPermissionItem = -1;
    } else {
      // Shows the explanation first when the platform says the user declined before. Otherwise the
      // system prompt is requested directly with the group as its request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialogInterface, int buttonPushed) {
                switch (buttonPushed) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Podcast_1608134409_4c2f1e7f4a.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionGroup);
                    break;
                  // Declining or dismissing in any other way drops the pending request, so a later
                  // permission result cannot act on it.
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                    break;
                  default:
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
      }
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist JSON file. The result arrives
   * later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
   * PlaylistManagerReceiver. The maximum age is passed on unchanged; onCreate passes one day
   * unless track info is showing or being fetched, in which case it passes 0.
   */
  private void loadPlaylist(final long maxAgeMilliSecs) {
    final Intent loadIntent = new Intent(
        "com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.action.LOAD",
        null, Podcast_1608134409_4c2f1e7f4a.this, Podcast_1608134409_4c2f1e7f4a_PlaylistManager.class);

    loadIntent.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME",
        "Podcast_1608134409_4c2f1e7f4a_playlist.json");
    loadIntent.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliSecs);
    startService(loadIntent);
  }

  /**
   * Receives track info from a fetch task. The task and pending item are cleared at once so the
   * cancel listener and onSaveInstanceState no longer see a fetch in flight. The dialog work is
   * posted to the main-thread handler.
   */
  private void onTrackInfoReady(final AudioItem item, final PlaylistResult result) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          // Order matters here. The progress dialog is removed, the fields are filled and the
          // scroll offset is reset, and showingTrackInfo is set before showDialog, because
          // onPrepareDialog fills the view only while that flag is true.
          removeDialog(TRACK_INFO_PROGRESS_DIALOG);

          applyTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies a repeat mode to the service and to the local playlist, then saves its enum name under
   * REPEAT_MODE in a private preferences file. A null or empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getSharedPreferences(
        "com.torroren.naraseehagatha.SoundBoardActivity", Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      // One Toast is created and reused, so repeated taps replace the text instead of queuing
      // several toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Fills the track info fields. With no result, or the empty result, only the item's title is
   * used. Otherwise the now-playing text is added after a blank line, and the stream status is
   * built as five lines: online or offline, current and unique listeners, peak listeners, max
   * listeners and bitrate.
   */
  private void applyTrackInfo(AudioItem item, PlaylistResult result) {
    String shoutcastInfo = "";

    if ((result == null) || (result == PlaylistResult.empty())) {
      trackInfoTitle = item.title;
    } else {
      String newLine = System.getProperty("line.separator");

      trackInfoTitle = item.title;

      if (result.getNowPlaying().length() > 0) {
        trackInfoTitle += newLine + newLine + result.getNowPlaying();
      }

      // An online value of 0 selects the offline text; any other value selects the online text.
      shoutcastInfo += getString(result.online == 0 ? R.string.metadata_status_offline
          : R.string.metadata_status_online);
      shoutcastInfo += newLine;
      shoutcastInfo += getString(R.string.metadata_current_listeners, result.currentListeners,
          result.uniqueListeners);
      shoutcastInfo += newLine;
      shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners);
      shoutcastInfo += newLine;
      shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners);
      shoutcastInfo += newLine;
      shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
    }

    trackInfoShoutcast = shoutcastInfo;
    // Artist, album and year are always blanked here, so onPrepareDialog hides those three
    // sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Both buttons share one click listener, which tells them apart by the button constant. The
   * cancel listener covers back presses and taps outside the dialog, which do not reach the click
   * listener.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * A path counts as available only when the cache service is bound and the local file at that path
   * exists on disk. A null or empty path, or an unbound cache, gives false.
   */
  private boolean isFileAvailable(String path) {
    boolean fileAvailable = false;

    if ((cacheService != null) && (path != null) && (path.length() > 0)) {
      File file = new File(path);
      fileAvailable = file.exists();
    }

    return fileAvailable;
  }

  /**
   * True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
   * non-null uri counts as new.
   */
  private boolean isNewBadHtml(String html) {
    return ((html != null)
        && (!html.equals(lastBadHtml)));
  }

  /**
   * The view is looked up lazily and cached; onStop does not clear this one, unlike
   * trackTitleView.
   */
  private void setCurrentTime(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * From Android M on, WRITE_SETTINGS cannot be granted through the normal permission prompt.
   * After the user agrees, this opens the system settings page for this package with request code
   * 50, and onActivityResult continues the pending request from there.
   */
  private void requestWriteSettingsPermission(int group, int item) {
    pendingPermissionGroup = group;
    pendingPermissionItem = item;

    // we must direct the user to request the permission
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int buttonPushed) {
            switch (buttonPushed) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + "com.torroren.naraseehagatha"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
                break;
              default:
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
          }
        });
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping its place. If the service already
   * plays a different list that matches neither the old nor the loaded one, the method returns and
   * leaves the service alone. Otherwise the loaded list gets the service's current index and
   * playback state before it replaces the service's list. When the service has no playlist, the
   * loaded list is handed over as it is.
   */
  private void mergePlaylist(Playlist loadedPlaylist) {
    if ((audioService != null) && (loadedPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.prepare();

        // Called from PlaylistManagerReceiver after the field playlist was already set to
        // loadedPlaylist, so both checks compare the service's list against the newly loaded one.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(loadedPlaylist)) {
            return;
          }

          // Keep the index of the currently playing track if possible
          int currentIndex = servicePlaylist.getCurrentIndex();
          boolean isValidIndex = (currentIndex != -1)
              && AudioItem.isSameTrack(servicePlaylist.get(currentIndex),
              audioService.getCurrentItem());

          if (!isValidIndex) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              currentIndex = loadedPlaylist.indexOf(currentItem);

              if (currentIndex == -1) {
                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }

          if (loadedPlaylist.isValidIndex(currentIndex)) {
            loadedPlaylist.setCurrentIndex(currentIndex);
          }
        }

        loadedPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Request code 50 is the return from the write-settings screen. If writing is now allowed and a
   * request is pending, the flow moves on to the storage permission step; otherwise the pending
   * request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1)) {
            setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
          }
        } else {
          pendingPermissionGroup = -1;
          pendingPermissionItem = -1;
        }

        break;
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the player buttons. Play, pause and stop go to the service as start intents. Previous
   * and next go to the service only while it plays this playlist; otherwise they move the local
   * playlist and redraw the rows. With no playlist at all, an error toast is shown.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      if (id == R.id.play) {
        // Play the current track
        if (audioService != null) {
          // The service is given this activity's playlist before the PLAY intent, so the index
          // below refers to this list. A null playlist sends index 0.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;

          Intent intent = new Intent(audioService.getPlayAction(), null,
              Podcast_1608134409_4c2f1e7f4a.this, audioService.getClass());

          intent.putExtra("com.torroren.naraseehagatha.extra.TRACK_INDEX",
              (playlist != null ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.torroren.naraseehagatha.extra.PLAYER_TYPE", 2);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        // Pause playback
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null,
              Podcast_1608134409_4c2f1e7f4a.this, audioService.getClass());

          startService(intent);
        }
      } else if (id == R.id.stop) {
        // Stop playback
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              Podcast_1608134409_4c2f1e7f4a.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Previous track
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null,
              Podcast_1608134409_4c2f1e7f4a.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.moveToPrevious();
          // Update adapter
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        // Next track
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null,
              Podcast_1608134409_4c2f1e7f4a.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          // Update adapter
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between sequential and shuffle on the activity's playlist. The toast is shown
        // even when there is no playlist to change.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        String message = "";

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          message = getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          message = getString(R.string.audio_shuffle_is_off);
        }

        if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
      } else if (id == R.id.indicator_repeat) {
        // A missing playlist counts as OFF. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back
        // to OFF, with a toast for each.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  /**
   * Runs the action picked in a track's context menu. The item id is the track position added by
   * onCreateContextMenu, and the group id chooses the action. Item id -1 and unknown groups go to
   * the base class; every other case reports the item as handled, even when a disabled feature did
   * nothing.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int id = item.getItemId();

    if (id == -1) {
      return super.onContextItemSelected(item);
    } else {
      final int group = item.getGroupId();
      Intent intent = null;

      switch (group) {
        // Ringtone-type actions need the write-settings permission first. Only when it is already
        // held does the flow move to the storage permission step.
        case CONTEXT_MENU_RINGTONE: {
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, id);
            } else {
              requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, id);
            }
          }

          break;
        }
        case CONTEXT_MENU_NOTIFICATION: {
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION, id);
            } else {
              requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, id);
            }
          }

          break;
        }
        case CONTEXT_MENU_ALARM: {
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(CONTEXT_MENU_ALARM, id);
            } else {
              requestWriteSettingsPermission(CONTEXT_MENU_ALARM, id);
            }
          }

          break;
        }
        case CONTEXT_MENU_SHARE: {
          if (shareEnabled) {
            if (playlist != null) {
              final AudioItem audioItem = playlist.get(id);

              if (audioItem != null) {
                String description = buildShareText(audioItem);
                // Falls back to a listening_to message built from the accent color's name when the
                // share text is empty.
                String message = description.length() == 0
                    ? getString(R.string.listening_to, ThemeUtils.getColorName(
                    Podcast_1608134409_4c2f1e7f4a.this, accentColor))
                    : description;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }


          break;
        }
        // Only records the item and shows the progress dialog; the fetch itself starts in
        // onPrepareDialog, so it also restarts when the dialog is shown again after recreation.
        case CONTEXT_MENU_TRACK_INFO: {
          if (playlist != null) {
            AudioItem audioItem = playlist.get(id);

            if (audioItem != null) {
              pendingTrackInfoItem = audioItem;
              showDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          }

          break;
        }
        case DOWNLOAD_AND_PLAY: {
          if (playlist != null) {
            AudioItem audioItem = playlist.get(id);

            // Offered only for remote, non-stream items. The play PendingIntent is given to the
            // cache service so that playback can start when the download finishes.
            if ((audioItem != null)
                && (audioItem.isRemote() && (!audioItem.source.isShoutcast()))) {
              int requestCode = RequestCodeGenerator.next();
              PendingIntent playIntent = getPlayPendingIntent(this, playlist,
                  id, audioItem.title, requestCode);

              if (playIntent != null) {
                // A bound cache service is called directly. Otherwise the same request is sent as
                // a DOWNLOAD intent with the AUTOPLAY flag and play intent as extras.
                if (cacheService != null) {
                  cacheService.downloadFile(audioItem.uri, false, true, playIntent);
                } else {
                  intent = new Intent("com.torroren.naraseehagatha.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);

                  intent.putExtra("com.torroren.naraseehagatha.extra.FROM_URI", audioItem
                      .uri);
                  intent.putExtra("com.torroren.naraseehagatha.extra.AUTOPLAY", true);
                  intent.putExtra("com.torroren.naraseehagatha.extra.AUTOPLAY_INTENT",
                      playIntent);
                  startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }

          break;
        }
        case DOWNLOAD: {
          if (playlist != null) {
            AudioItem audioItem = playlist.get(id);

            if ((audioItem != null)
                && (audioItem.isRemote() && (!audioItem.source.isShoutcast()))) {
              // Without a bound cache service the download is requested through an intent with
              // auto-play off.
              if (cacheService == null) {
                intent = new Intent("com.torroren.naraseehagatha.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.torroren.naraseehagatha.extra.FROM_URI", audioItem
                    .uri);
                intent.putExtra("com.torroren.naraseehagatha.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                cacheService.download(audioItem.uri, false);
              }
            }
          }

          break;
        }
        case CANCEL_DOWNLOAD: {
          // Cancelling needs the bound cache service; without it nothing happens.
          if ((playlist != null) && (cacheService != null)) {
            AudioItem audioItem = playlist.get(id);

            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }

          break;
        }
        // Streaming and playing both go through playTrack; whether the track streams or plays from
        // cache is left to the service.
        case STREAM:
        case PLAY: {
          playTrack(id);
          getEventName();
          getActivityTitleForAnalytics();

          break;
        }
        case PAUSE: {
          // Pause and stop act only when the service plays this same playlist and the chosen row
          // is its current track. The service notification is refreshed first.
          if ((audioService != null) && (playlist != null)) {
            boolean isSameAsService = playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrentTrack = isSameAsService && playlist.isCurrent(id);

            if (isSameAsService && isCurrentTrack) {
              audioService.playerType = 2;
              audioService.refreshNotification(true);

              intent = new Intent(audioService.getPauseAction(), null,
                  Podcast_1608134409_4c2f1e7f4a.this, audioService.getClass());
              startService(intent);
            }
          }

          break;
        }
        case STOP: {
          if ((audioService != null) && (playlist != null)) {
            boolean isSameAsService = playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrentTrack = isSameAsService && playlist.isCurrent(id);

            if (isSameAsService && isCurrentTrack) {
              audioService.playerType = 2;
              audioService.refreshNotification(true);

              intent = new Intent(audioService.getStopAction(), null,
                  Podcast_1608134409_4c2f1e7f4a.this, audioService.getClass());
              startService(intent);
            }
          }

          break;
        }
        // Rewinding the current track seeks the service to 0 and also resets the cached progress.
        // For any other track only the cached progress is reset, so a later playTrack sends
        // SEEK_TO 0. The rows are redrawn only if something changed.
        case REWIND: {
          boolean needsUpdate = false;

          if ((audioService != null) && (playlist != null)) {
            boolean isSameAsService = playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrentTrack = isSameAsService && playlist.isCurrent(id);

            if (isSameAsService && isCurrentTrack) {
              audioService.playerType = 2;
              audioService.refreshNotification(true);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(id), 0);
              }

              needsUpdate = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(id), 0);
              needsUpdate = true;
            }

            if (needsUpdate) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;
        }
        case DELETE: {
          if (playlist != null) {
            AudioItem audioItem = playlist.get(id);

            if (audioItem != null) {
              // Without a bound cache service the file is deleted through a DELETE intent, and the
              // resulting DELETED broadcast lets this screen report it.
              if (cacheService == null) {
                // Delete the file and send a broadcast enabling this activity to
                // update its display
                intent = new Intent("com.torroren.naraseehagatha.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.torroren.naraseehagatha.extra.FROM_URI", audioItem
                    .uri);
                startService(intent);
              } else {
                cacheService.deleteFile(audioItem.uri);
              }
            }
          }

          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }
    }

    return true;
  }

  /**
   * Builds the list screen. It restores dialog and refresh state, reads any auto-play request, and
   * then either builds the fixed playlist at once or asks the manager to load an expandable one.
   * The same work is skipped while the manager is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast_1608134409_4c2f1e7f4a_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The accent color is read only once; -1 marks it as not yet read.
    if (accentColor == -1) {
      accentColor = ThemeUtils.getAccentColor(this);
    }

    boolean needFreshData = false;

    // Restore the state saved with the instance
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_ID);
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was running when the activity was destroyed forces the load below to ask for
      // fresh data with a maximum age of 0.
      needFreshData = ((pendingTrackInfoItem != null));
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      // Shows the last status text again; setTrackTitle also keeps it in statusText for the next
      // save.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // Unless the manager is already loading or expanding it, an expandable list (for example a
    // feed) is loaded through the manager service and arrives by broadcast. A fixed list is built
    // at once from the array resources.
    if (!Podcast_1608134409_4c2f1e7f4a_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1608134409_4c2f1e7f4a_track_types,
          R.array.Podcast_1608134409_4c2f1e7f4a_track_files);

      if (playlistExpandable) {
        // Make sure the refresh action is enabled
        needRefreshAction = true;

        // Allows a cached playlist up to one day old unless the track info dialog is showing or a
        // fetch is pending, in which case 0 is passed.
        loadPlaylist(!showingTrackInfo && !needFreshData ? DateUtils.DAY_IN_MILLIS : 0);
      } else {
        // Initialize the static playlist from the array resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The fixed list is built on the calling thread from four parallel string arrays, with
        // manual expansion, the current shuffle mode and repeat off. Each item is built as the
        // episode class named here.
        expander.path = "Podcast_1608134409_4c2f1e7f4a/podcast_playlist_0";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
            R.array.Podcast_1608134409_4c2f1e7f4a_track_files,
            R.array.Podcast_1608134409_4c2f1e7f4a_track_titles,
            R.array.Podcast_1608134409_4c2f1e7f4a_track_descriptions,
            R.array.Podcast_1608134409_4c2f1e7f4a_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.itemClassName = Podcast_1608134409_4c2f1e7f4a_Episode.class.getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, a fresh start works out whether the list is expandable; after
      // recreation the saved flags are kept instead.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1608134409_4c2f1e7f4a_track_types,
            R.array.Podcast_1608134409_4c2f1e7f4a_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Check whether the saved playlist is being expanded and if so, continue
      // to show the progress wheel
      if (Podcast_1608134409_4c2f1e7f4a_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadInto(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    // Captures the display rotation; a null display leaves it at -1.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
        getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Creates the dialogs shown through showDialog. The track info view is stored in trackInfoView
   * so onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Closing the
   * dialog with OK or by cancelling clears showingTrackInfo, so it is not reopened after
   * recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case TRACK_INFO_DIALOG: {
        LayoutInflater inflater = LayoutInflater.from(this);

        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
            this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();

        break;
      }


      case TRACK_INFO_PROGRESS_DIALOG: {
        ProgressDialog progressDialog = new ProgressDialog(this);

        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running fetch and forgets the pending item, so
        // onTrackInfoReady is not reached for it. If no task has started yet, nothing is cleared.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          }
        });

        break;
      }

      default: {
        dialog = super.onCreateDialog(id);

        break;
      }

    }

    return dialog;
  }

  /**
   * Keeps the share item as an always-shown action only when shareActionVisible is set, and keeps
   * the refresh item only when needRefreshAction is set. The refresh item is stored so the spinner
   * can be attached to it, and a spinner requested earlier is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareActionVisible) {
      MenuItem menuItem = menu.findItem(R.id.share);

      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      // Clearing the reference makes startRefreshAnimation fall back to setting refreshAnimating,
      // and stopRefreshAnimation only clears the flag.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running fetch and drops the pending item and service reference before the base
   * class tears down.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu. The shuffle and repeat items report handled only when a playlist
   * exists. Stop, go to current track, refresh, share and preferences are always reported as
   * handled. Other items fall through to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

        if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
          handled = true;
        }

        break;
      }

      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
          handled = true;
        }

        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              Podcast_1608134409_4c2f1e7f4a.this, audioService.getClass());

          startService(stopIntent);
        }

        handled = true;
        break;
      }

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }

        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }

        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }

        break;
      }

      case R.id.goto_current_track: {
        boolean visible = false;

        // Uses the same visibility rule as onPrepareOptionsMenu. The episode screen gets the track
        // index and receives the playlist through the manager's current-playlist slot. When the
        // rule fails, a toast says there is no current track.
        if ((playlist != null) && (audioService != null)) {
          boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
          int currentIndex = playlist.getCurrentIndex();

          visible = sameAsService && (currentIndex != -1);

          if (visible) {
            Intent intent = new Intent(this, Podcast_1608134409_4c2f1e7f4a_Episode.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentIndex);
            Podcast_1608134409_4c2f1e7f4a_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
          }
        }

        if (!visible) {
          Toast.makeText(this,
              R.string.no_current_track, Toast.LENGTH_LONG)
              .show();
        }

        handled = true;
        break;
      }

      case R.id.refresh: {
        // Save the scroll position of the list in case
        // it changes after the data is updated
        saveScrollPosition();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      }

      case R.id.share: {
        String description = "";
        String message = "";

        // Prefers the service's current track. Its title is used unless it is empty or equals the
        // no_track string, and its uri is appended. Without a service track, the local playlist's
        // current item is used instead.
        if ((audioService != null) && audioService.hasTrack()) {
          String title = audioService.getTrackTitle();

          if ((title != null) && (title.length() > 0)
              && (!title.equals(getString(R.string.no_track)))) {
            description = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null) {
            if (description.length() > 0) {
              description += " ";
            }

            description += currentItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          description = buildShareText(playlist.getCurrent());
        }

        message = description.length() == 0
            ? getString(R.string.listening_to, ThemeUtils
            .getColorName(Podcast_1608134409_4c2f1e7f4a.this, accentColor))
            : description;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(intent);

        handled = true;
        break;
      }

      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        handled = true;
        break;
      }

      default: {
        break;
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The list position is saved on every pause, so it can be restored when the playlist view is
   * rebuilt.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveScrollPosition();
    retainingInstance = false;
  }

  /**
   * Runs each time a dialog is about to be shown, including the automatic re-show after
   * recreation. For the info dialog it fills the view from the saved fields. For the progress
   * dialog it starts the fetch that matches the pending item's kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG) {
      // Each section (artist, album, year, stream status, description) is hidden as a whole,
      // heading, rule and text, when its text is null or empty. An empty title shows the
      // track_has_no_title string instead.
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (titleText != null) {
          titleText.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString
              (R.string.track_has_no_title)
              : trackInfoTitle);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

        if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out; scrolling
              // right away would use the old content height.
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
      final AudioItem item = pendingTrackInfoItem;

      if (item != null) {
        // For a stream, the status is queried only when isNewBadHtml says the uri is new.
        // Otherwise the dialog opens at once with the empty result, showing just the title.
        if (item.source.isShoutcast()) {
          if (isNewBadHtml(item.uri)) {
            pendingTrackInfoItem = item;

            ShoutcastInfoHandler infoHandler = new ShoutcastInfoHandler() {
              public void onResult(PlaylistResult result) {
                onTrackInfoReady(item, result);
              }
            };

            ShoutcastTrackInfoTask shoutcastTask = new ShoutcastTrackInfoTask(infoHandler);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
          } else {
            onTrackInfoReady(item, PlaylistResult.empty());
          }
        } else {
          pendingTrackInfoItem = item;

          ShoutcastInfoHandler infoHandler = new ShoutcastInfoHandler() {
            public void onResult(PlaylistResult result) {
              onTrackInfoReady(item, result);
            }
          };

          // Asset tracks are read through a file descriptor on the app's assets. Everything else
          // is fetched remotely by uri.
          if (item.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoHandler);
            trackInfoTask = assetTask;

            try {
              String filePath = item.uri;
              String folder = playlist.folder;

              // The playlist folder, when set, is prefixed to the uri. Example: folder "casts" and
              // uri "ep1.mp3" open "casts/ep1.mp3"; with no folder, "ep1.mp3" is opened.
              if ((folder != null) && (!"".equals(folder))) {
                filePath = folder + "/" + item.uri;
              }

              AssetFileDescriptor afd = getAssets().openFd(filePath);

              assetTask.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    applyTrackInfo(item, PlaylistResult.empty());
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                  }
                });
              }
            }
          } else {
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoHandler);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
          }
        }
      } else {
        // With nothing to fetch the progress dialog is closed again, posted so the removal happens
        // after the framework has finished showing it.
        if (handler != null) {
          handler.post(new Runnable() {
            public void run() {
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          });
        }
      }
    }
  }

  /**
   * Shows "go to current track" only when the service plays this same playlist and the playlist
   * has a current index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);

    if (gotoMenuItem != null) {
      boolean visible = false;

      if ((playlist != null) && (audioService != null)) {
        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();

        visible = sameAsService && (currentIndex != -1);
      }

      gotoMenuItem.setVisible(visible);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request codes are the ringtone groups passed by setRingtoneWithPermission. A grant carries
   * out the stored request with the matching ringtone type. The pending request is cleared on
   * every outcome, including codes handled by the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      case PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      case PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }

        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingPermissionGroup = -1;
    pendingPermissionItem = -1;
  }

  /**
   * Coming back to an expandable list: a manager status of EXPANDED triggers a new expansion, and
   * SAVED reloads the file, allowing data up to one day old. Any other status leaves the list as
   * it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Podcast_1608134409_4c2f1e7f4a_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog and refresh state that onCreate restores. The dialog's scroll offset is read
   * from the live view only while the dialog is showing; otherwise the stored trackInfoScrollY is
   * not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean(TRACK_INFO_DIALOG_ID, showingTrackInfo);

    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with a START intent and player type 2, unless it is already bound or
   * being bound. The cache service is started as well as bound, so it keeps running after this
   * screen unbinds. Each receiver is registered once, guarded by its null field, and onStop clears
   * it again.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;

      Intent intent = new Intent("com.torroren.naraseehagatha.audio.action.START", null, this,
          AudioService.class);

      intent.putExtra("com.torroren.naraseehagatha.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;

      Intent intent = new Intent("com.torroren.naraseehagatha.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);

      startService(intent);
      bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    } else if (cacheBound && cacheService != null) {
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Podcast_1608134409_4c2f1e7f4a_cache.dat");
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.torroren.naraseehagatha.AudioCache.broadcast.DOWNLOADED");

      filter.addAction("com.torroren.naraseehagatha.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.torroren.naraseehagatha.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.torroren.naraseehagatha.AudioCache.broadcast.DELETED");
      filter.addAction("com.torroren.naraseehagatha.AudioCache.broadcast.LOADED");
      filter.addAction("com.torroren.naraseehagatha.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.torroren.naraseehagatha.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();

      localBroadcastManager.registerReceiver(cacheReceiver, filter);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.torroren.naraseehagatha.broadcast.STATE_CHANGED");

      filter.addAction("com.torroren.naraseehagatha.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.torroren.naraseehagatha.broadcast.POSITION_CHANGED");
      filter.addAction("com.torroren.naraseehagatha.broadcast.TRACK_CHANGED");
      filter.addAction("com.torroren.naraseehagatha.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.torroren.naraseehagatha.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.torroren.naraseehagatha.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction(
          "com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }
  }

  /**
   * Tears down in order. An expandable playlist is saved unless the manager is already saving or
   * expanding, and the cache sync is cancelled. The audio service is unbound, the cache service is
   * detached from the adapter, asked to save and unbound, and all four receivers are unregistered.
   * Finally the cached views are dropped and the spinner stops.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Save the playlist if it has not been saved yet
    if (playlistExpandable && !Podcast_1608134409_4c2f1e7f4a_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // If the cache sync task is currently running, cancel it
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind still connecting is unbound too, so the next start binds again.
    if (audioBound || audioBindRequested) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    // The adapter is detached from the cache service before the unbind, so rows do not query a
    // service this screen has let go.
    if (adapter != null) {
      adapter.setCacheService(null);
    }

    AudioCacheService.requestSave(this, cacheService);

    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }

    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Both views are looked up again lazily; the seek bar being null also stops position updates
    // from AudioServiceReceiver and progressRunnable.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1608134409_4c2f1e7f4a_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Opens the episode screen for the tapped row. The playlist goes through the manager's
   * current-playlist slot and the index goes as an extra. The launch may wait behind an
   * interstitial, which IntentLauncher starts afterwards. Negative positions are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position >= 0) {
      Intent intent = new Intent(this, Podcast_1608134409_4c2f1e7f4a_Episode.class);

      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", position);
      Podcast_1608134409_4c2f1e7f4a_PlaylistManager.setCurrentPlaylist(playlist);
      AdManager.showInterstitial(Podcast_1608134409_4c2f1e7f4a.this, new IntentLauncher(this, intent));
    }
  }

  /**
   * Builds the context menu for one row, adding each entry with its action group and the row
   * position as item id. Remote items that are not local and not yet cached get download, cancel
   * and stream choices based on their cache state. Local or cached items get play, pause, stop and
   * delete based on the playlist's playback state. Without a bound cache service only the title
   * and share appear.
   */
  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem audioItem = playlist.get(position);

        if (audioItem != null) {
          contextMenu.setHeaderTitle(audioItem.title);
        } else {
          contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
          if ((audioItem != null)
              && (audioItem.isRemote()) && (!audioItem.isLocal())
              && !cacheService.isCached(audioItem.uri)) {
            if (downloadOptionsEnabled) {
              CacheItem.State downloadState = cacheService.getState(audioItem.uri);
              // Example: a remote item in state NONE gets "download and play", "download" and
              // "stream". A DOWNLOADING item gets only "cancel download". A STREAMING item gets
              // "download" but neither "download and play" nor "stream".
              boolean canDownload = (downloadState != CacheItem.State.QUEUED)
                  && (downloadState != CacheItem.State.DOWNLOADING)
                  && (downloadState != CacheItem.State.DOWNLOADED)
                  && (downloadState != CacheItem.State.PLAYING);

              if (canDownload) {
                if (cacheService.getState(audioItem.uri) != CacheItem.State.STREAMING) {
                  contextMenu.add(DOWNLOAD_AND_PLAY, position, 0,
                      R.string.audio_context_menu_download_and_play);
                }

                contextMenu.add(DOWNLOAD, position, 0,
                    R.string.audio_context_menu_download);
              }
            }

            boolean canCancelDownload = (cacheService.getState(audioItem.uri)
                == CacheItem.State.DOWNLOADING);

            if (canCancelDownload) {
              contextMenu.add(CANCEL_DOWNLOAD, position, 0,
                  R.string.audio_context_menu_cancel_download);
            }

            CacheItem.State streamState = cacheService.getState(audioItem.uri);
            boolean canStream = (streamState != CacheItem.State.STREAMING)
                && (streamState != CacheItem.State.DOWNLOADING)
                && (streamState != CacheItem.State.DOWNLOADED)
                && (streamState != CacheItem.State.PLAYING);

            if (canStream) {
              contextMenu.add(STREAM, position, 0,
                  R.string.audio_context_menu_stream);
            }

            boolean isSameAsService = false;

            if (audioService != null) {
              isSameAsService = playlist.isSameAs(audioService.getPlaylist());
            }

            boolean isCurrent = isSameAsService && playlist.isCurrent(position);

            // isCurrent can be true only when audioService was non-null, so the service calls in
            // these checks run only with a bound service.
            if (isCurrent && audioService.isPlaying()) {
              contextMenu.add(PAUSE, position, 0,
                  R.string.audio_context_menu_pause);
            }

            if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
              contextMenu.add(STOP, position, 0,
                  R.string.audio_context_menu_stop);

              if ((audioService != null) && (audioService.getPosition() > 0)) {
                contextMenu.add(REWIND, position, 0,
                    R.string.audio_context_menu_rewind);
              }
            } else {
              // A track that is not current offers rewind only when the cache holds a saved
              // position greater than 0.
              if (cacheService.getProgress(audioItem.uri) > 0) {
                contextMenu.add(REWIND, position, 0,
                    R.string.audio_context_menu_rewind);
              }
            }
          } else {
            boolean isSameAsService = false;

            if (audioService != null) {
              isSameAsService = playlist.isSameAs(audioService.getPlaylist());
            }

            boolean isCurrent = isSameAsService && playlist.isCurrent(position);
            // Uses the playback state copied onto the playlist, for example by mergePlaylist,
            // rather than asking the service.
            AudioService.PlaybackState playbackState = playlist.playbackState;

            // Play is offered unless this row is the current track and already Playing. Pause
            // needs Playing or Preparing, and stop needs any state but Stopped.
            if (!isCurrent || (playbackState != AudioService.PlaybackState.Playing)) {
              contextMenu.add(PLAY, position, 0,
                  R.string.audio_context_menu_play);
            }

            if (isCurrent) {
              if ((playbackState == AudioService.PlaybackState.Playing)
                  || (playbackState == AudioService.PlaybackState.Preparing)) {
                contextMenu.add(PAUSE, position, 0,
                    R.string.audio_context_menu_pause);
              }

              if (playbackState != AudioService.PlaybackState.Stopped) {
                contextMenu.add(STOP, position, 0,
                    R.string.audio_context_menu_stop);
              }

              if ((audioService != null) && (audioService.getPosition() > 0)) {
                contextMenu.add(REWIND, position, 0,
                    R.string.audio_context_menu_rewind);
              }
            } else {
              if (cacheService.getProgress(audioItem.uri) > 0) {
                contextMenu.add(REWIND, position, 0,
                    R.string.audio_context_menu_rewind);
              }
            }

            if (audioItem != null
                && cacheService.isCached(audioItem.uri)) {
              contextMenu.add(DELETE, position, 0,
                  R.string.audio_context_menu_delete);
            }
          }
        }

        // Share is added for any valid row, whether or not the cache service is bound.
        if (shareEnabled) {
          contextMenu.add(CONTEXT_MENU_SHARE, position, 0,
              R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A color of -1 leaves the stored toolbar color unchanged.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int i) {
    if (color != -1) {
      toolbarColor = color;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Handles the connection to AudioCacheService. It makes the shared cache file current and merges
   * this screen's file into it, refreshes the audio notification when the service plays this list,
   * gives the adapter the service and starts a cache sync.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
        IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Podcast_1608134409_4c2f1e7f4a_cache.dat");

      if ((audioService != null) && (playlist != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (playlist.isSameAs(servicePlaylist)) {
          // Make sure the service notification is updated
          audioService.refreshNotification(true);
        }
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setCacheService(cacheService);
      }

      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // The adapter loses its cache service so rows stop reading cache state until the next
      // connection.
      cacheBound = false;
      cacheApi = null;

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setCacheService(null);
      }
    }
  };

  /**
   * Runs off the main thread to bring each playlist item's cache entry in line with Wi-Fi, file
   * presence and what the service is playing. doInBackground returns whether anything changed, and
   * onPostExecute then redraws the rows on the main thread.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    public CacheSyncTask() {
    }

    @Override
    protected Boolean doInBackground(Void... args) {
      boolean notify = false;
      // Read once: onStop and onDestroy set these fields to null while this runs.
      final AudioCacheService cacheService = Podcast_1608134409_4c2f1e7f4a.this.cacheService;
      final AudioService audioService = Podcast_1608134409_4c2f1e7f4a.this.audioService;

      // Wi-Fi and online status are read once for the whole pass. Pinned entries stay pinned only
      // on Wi-Fi with their file present. Unpinned DOWNLOADED entries become pinned under the same
      // test, and otherwise are reset to NONE.
      if ((playlist != null) && (cacheService != null)) {
        boolean useWifi = ConnectivityUtils.isWifiConnected();
        boolean online = ConnectivityUtils.isOnline();

        if (audioService != null) {
          boolean isSameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // When the service plays a different list, AudioItem.empty() is compared against
          // instead. isCurrent is only used together with isSameAsPlaylist, so it cannot mark a
          // row current in that case.
          AudioItem currentItem = (isSameAsPlaylist ? audioService.getCurrentItem()
              : AudioItem.empty());
          int trackCount = playlist.size();

          // isCancelled is checked on every item, so cancel from startCacheSync or onStop ends the
          // pass early.
          for (int i = 0; ((i < trackCount) && (!isCancelled())); i++) {
            AudioItem item = playlist.get(i);

            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);

              if (cacheService.contains(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);

                if (cacheItem.pinned) {
                  boolean canRetain = (useWifi && isFileAvailable(cacheItem.path));

                  if (!canRetain) {
                    cacheService.setPinned(uri, false);
                    notify = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                    boolean canPin = (useWifi && isFileAvailable(cacheItem.path));

                    if (canPin) {
                      cacheService.setPinned(uri, true);
                    } else {
                      cacheService.setState(uri, CacheItem.State.NONE);
                    }

                    notify = true;
                  }
                }

                CacheItem.State state = cacheItem.state;

                // Offline, or for any state but QUEUED, PLAYING and STREAMING entries that are not
                // the service's current track are set to STOPPED. Online QUEUED entries start
                // downloading, but only for remote non-stream items.
                if ((!online) || (state != CacheItem.State.QUEUED)) {
                  if (((state == CacheItem.State.PLAYING)
                      || (state == CacheItem.State.STREAMING))
                      && (!isSameAsPlaylist || !isCurrent)) {
                    cacheService.setState(uri, CacheItem.State.STOPPED);
                    notify = true;
                  }
                } else {
                  // Start downloading queued items, but only if they are remote
                  if (item.isRemote() && ((!item.source.isShoutcast()))) {
                    cacheService.download(item.uri, false);
                  }
                }
              }

              // Explicitly update the state of the current track in a separate step
              if (isSameAsPlaylist && (isCurrent)) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setState(uri, CacheItem.State.STREAMING);
                  } else {
                    cacheService.setState(uri, CacheItem.State.PLAYING);
                  }

                  notify = true;
                } else if (audioService.isPaused()) {
                  cacheService.setState(uri, CacheItem.State.PAUSED);
                  notify = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the pinning rules run. The continue statements skip
          // the change flag for entries that stay as they are.
          int trackCount = playlist.size();

          for (int i = 0; ((i < trackCount) && (!isCancelled())); i++) {
            AudioItem item = playlist.get(i);

            if (item != null) {
              String uri = item.uri;

              if (cacheService.contains(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);

                if (cacheItem.pinned) {
                  boolean canRetain = (useWifi && isFileAvailable(cacheItem.path));

                  if (canRetain) {
                    continue;
                  }

                  cacheService.setPinned(uri, false);
                } else {
                  if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                    boolean canPin = (useWifi && isFileAvailable(cacheItem.path));

                    if (canPin) {
                      cacheService.setPinned(uri, true);
                    } else {
                      cacheService.setState(uri, CacheItem.State.NONE);
                    }
                  } else {
                    continue;
                  }
                }

                notify = true;
              }
            }
          }
        }
      }

      return notify;
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * A cancelled task leaves the rows alone, even if it changed cache entries before it was
     * stopped.
     */
    @Override
    protected void onPostExecute(Boolean notify) {
      super.onPostExecute(notify);

      if ((!isCancelled()) && (notify)) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Reacts to the playlist manager service. LOADED and EXPANDED broadcasts bring in a new list
   * through the manager's current-playlist slot, NOT_LOADED starts an expansion, and an
   * ERROR_EXPANDING status stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Decided before the playlist field is replaced, because it compares the service's list
        // with the old one. A service with no playlist also counts as playing this list; no
        // service does not.
        boolean wasPlayingCurrentPlaylist = true;

        if ((audioService == null)
            || ((audioService.getPlaylist() != null)
            && (!audioService.getPlaylist().isSameAs(playlist)))) {
          wasPlayingCurrentPlaylist = false;
        }

        // Apply the default repeat mode and the shuffle mode to the loaded playlist
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        // Read before the playlist field is replaced, so the shuffle mode in use on the old list
        // carries over to the new one. Repeat is reset to the default OFF.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The loaded list is handed over through the manager's current-playlist slot. When the slot
        // is empty, the broadcast is ignored.
        Playlist managerPlaylist = Podcast_1608134409_4c2f1e7f4a_PlaylistManager.getCurrentPlaylist();

        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergePlaylist(playlist);

          refreshPlaylistView();
          // A freshly loaded list is saved back through the manager. The expanded branch skips
          // this because expandPlaylist already asked the manager to save after expanding.
          savePlaylist();

          if (wasPlayingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean wasPlayingCurrentPlaylist = true;

        if ((audioService == null)
            || ((audioService.getPlaylist() != null)
            && (!audioService.getPlaylist().isSameAs(playlist)))) {
          wasPlayingCurrentPlaylist = false;
        }

        // Apply the default repeat mode and the shuffle mode to the loaded playlist
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist managerPlaylist = Podcast_1608134409_4c2f1e7f4a_PlaylistManager.getCurrentPlaylist();

        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergePlaylist(playlist);

          refreshPlaylistView();

          if (wasPlayingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        stopRefreshAnimation();
      } else if ("com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {

      } else if ("com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String errorMessage = intent.getStringExtra(
            "com.torroren.naraseehagatha.PlaylistManager.extra.STATUS");

        if (errorMessage != null) {
          // The status extra holds a PlaylistStatus name. Enum valueOf throws
          // IllegalArgumentException for a name that is not in the enum.
          PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);

          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();

              break;
            }

            default: {
              break;
            }
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.torroren.naraseehagatha.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.torroren.naraseehagatha.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to cache service broadcasts. Status changes and loaded cache files redraw the rows. A
   * deletion toasts only when the uri belongs to this playlist, and an error shows its non-empty
   * message.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.torroren.naraseehagatha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // Make sure the adapter is told to update the UI.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.torroren.naraseehagatha.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.torroren.naraseehagatha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.torroren.naraseehagatha.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (playlist != null) {
            playlist.indexOfUri(fromUri);
          }
        }
      } else if ("com.torroren.naraseehagatha.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.torroren.naraseehagatha.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (playlist != null) {
            int index = playlist.indexOfUri(fromUri);

            if (index != -1) {
              Toast.makeText(Podcast_1608134409_4c2f1e7f4a.this,
                  R.string.downloaded_file_deleted,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
      } else if ("com.torroren.naraseehagatha.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.torroren.naraseehagatha.extra.FILENAME");

        // Only the shared cache file and this screen's own file trigger a sync; files loaded for
        // other screens are ignored.
        if ((filename != null)
            && ((filename.equals("audio_cache.dat")
            || (filename.equals("Podcast_1608134409_4c2f1e7f4a_cache.dat"))))) {
          // Only start a sync if the cache stored data for the current playlist
          startCacheSync();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.torroren.naraseehagatha.AudioCache.broadcast.CANCELLED".equals(action)) {

      } else if ("com.torroren.naraseehagatha.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra(
            "com.torroren.naraseehagatha.extra.ERROR_MESSAGE");

        if ((errorMessage != null) && (errorMessage.length() > 0)) {
          Toast.makeText(Podcast_1608134409_4c2f1e7f4a.this, errorMessage, Toast.LENGTH_LONG)
              .show();
        }
      }
    }
  }

  // Get notified when playback state, position and errors change
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // If playback was not started from this activity, the playlist might be
      // different. If so, none of the current data is applicable and the updates
      // should be ignored.

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      // A state change only redraws the rows; the state and player type extras are read but not
      // used here.
      if ("com.torroren.naraseehagatha.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.torroren.naraseehagatha.extra.STATE");
        intent.getIntExtra("com.torroren.naraseehagatha.extra.PLAYER_TYPE", 0);

        // Update the adapter
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.torroren.naraseehagatha.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are applied only while the seek bar exists; onStop sets it to null.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra(
              "com.torroren.naraseehagatha.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.torroren.naraseehagatha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.torroren.naraseehagatha.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.torroren.naraseehagatha.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra(
            "com.torroren.naraseehagatha.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          // The error text replaces the track title and, through setTrackTitle, is saved as
          // statusText.
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * True only when both the service and the playlist exist and the service is playing this same
   * list.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null) && (playlist != null) &&
        (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Before Android M, WRITE_SETTINGS is granted at install, so it counts as held.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return (Settings.System.canWrite(this));
    }

    return true;
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, a device without
   * a voice radio, gives false.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * statusText is stored before the view lookup, so the text is saved even when the view is
   * missing.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Starts a track on the service. The item is taken from the adapter, so nothing plays before
   * refreshPlaylistView has created one. The service receives this playlist and a PLAY intent with
   * the index, plus SEEK_TO when the cache knows a position: 0 after a rewind, omitted when the
   * cache service is unbound and -1 is used.
   */
  private void playTrack(int position) {
    // Don't really need to update the activity's version
    // of the playlist, but for the sake of consistency
    // and paranoia, do it ...
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = null;

    if (adapter != null) {
      item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
    }

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.refreshNotification(true);

        Intent intent = new Intent(audioService.getPlayAction(), null,
            Podcast_1608134409_4c2f1e7f4a.this, audioService.getClass());

        intent.putExtra("com.torroren.naraseehagatha.extra.TRACK_INDEX", position);
        int progress = (cacheService != null ? cacheService.getProgress(item
            .uri) : -1);

        if (progress >= 0) {
          intent.putExtra("com.torroren.naraseehagatha.extra.SEEK_TO", progress);
        }

        startService(intent);

        // Dropping the cached view makes the next setTrackTitle look it up again.
        trackTitleView = null;

        // Playing can happen before the audio service is bound; the PLAY intent is then reused to
        // bind, and onServiceConnected finishes the setup.
        if (!audioBound) {
          audioBindRequested = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * Checks in order: storage is mounted, a playlist exists, the index is valid, the item is not a
   * live stream, and for TYPE_RINGTONE the device has telephony. Each failure shows its own toast.
   * When all pass, SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.get(trackIndex);
        }

        if (item != null) {
          if (item.source.isShoutcast()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if ((!hasTelephony()) &&
              (ringtoneType == RingtoneManager.TYPE_RINGTONE)
              ) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this,
                SetRingtoneService.class);

            intent.putExtra("com.torroren.naraseehagatha.SetRingtoneService.AUDIO_ITEM",
                item);
            intent.putExtra("com.torroren.naraseehagatha.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra("com.torroren.naraseehagatha.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(
          R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
   * any other value. Callers here pass only those three types.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int stringId;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(stringId);
  }

  /**
   * Lower-cases the type name and appends "_event", giving "podcast_event".
   */
  private static String getEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Starts a manager-driven expansion of the playlist. It seeds the manager's current-playlist
   * slot with an empty list built from the same path and modes that onCreate uses, but without
   * resources. The intent supplies the four resource array ids and the file name, and asks for a
   * save afterwards. The spinner starts now and stops on the EXPANDED or ERROR_EXPANDING
   * broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.action.EXPAND",
        null, getApplicationContext(),
        Podcast_1608134409_4c2f1e7f4a_PlaylistManager.class);
    Playlist.PlaylistExpander builder =
        new Playlist.PlaylistExpander(this);

    builder.path = "Podcast_1608134409_4c2f1e7f4a/podcast_playlist_0";
    builder.expandMode = Playlist.ExpandMode.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.itemClassName = Podcast_1608134409_4c2f1e7f4a_Episode.class.getName();
    Podcast_1608134409_4c2f1e7f4a_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast_1608134409_4c2f1e7f4a_track_files);
    intent.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast_1608134409_4c2f1e7f4a_track_titles);
    intent
        .putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast_1608134409_4c2f1e7f4a_track_descriptions);
    intent.putExtra(
        "com.torroren.naraseehagatha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast_1608134409_4c2f1e7f4a_track_types);
    intent.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME",
        "Podcast_1608134409_4c2f1e7f4a_playlist.json");
    intent.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Shows the current playlist. The adapter is created on first use and given the new list after
   * that, with the cache service attached when bound. The saved scroll position is then restored
   * and a pending auto-play request is handled.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            cacheService));
      } else {
        ((PlaylistAdapter) adapter).setPlaylist(playlist);

        if (cacheService != null) {
          ((PlaylistAdapter) adapter).setCacheService(cacheService);
        }
      }

      restoreScrollPosition();

      // Auto-play runs only when the service is active, or paused on a different list. The request
      // is cleared either way, so it is not retried. With no service bound yet, the request waits
      // for onServiceConnected.
      if ((playlist != null) && (audioService != null)) {
        // If requested, play the selected track
        if (autoPlayTrack >= 0) {
          boolean isSameAsService = playlist.isSameAs(audioService.getPlaylist());

          if ((audioService.isActive()) || (audioService.isPaused() && !isSameAsService)) {
            playTrack(autoPlayTrack);
          }

          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          boolean isSameAsService = playlist.isSameAs(audioService.getPlaylist());

          if ((audioService.isActive()) || (audioService.isPaused() && !isSameAsService)) {
            playTrack(0);
          }

          autoPlayFirst = false;
        }
      }
    }
  }

  /**
   * Takes the mode from the local playlist first, then from the service, and defaults to
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode;

    if (playlist != null) {
      shuffleMode = playlist.shuffleMode;
    } else if (audioService != null) {
      shuffleMode = audioService.getShuffleMode();
    } else {
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Reads the row saved by saveScrollPosition from this activity's private preferences, starting
   * at 0 when none was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void startCacheSync() {
    // A sync still running is cancelled, so only the newest one runs and onStop can stop it.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }

    cacheSyncTask = new CacheSyncTask();

    cacheSyncTask.execute();

  }

  /**
   * Saves the first fully visible row to this activity's preferences, together with the playlist's
   * playback state name and current index. A result of -1, meaning no row is fully visible, is
   * stored as row 0.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (position == -1) {
        position = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", position);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Shows the progress view in the refresh item. If the menu is not built yet, it sets
   * refreshAnimating so onCreateOptionsMenu starts the spinner later.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshAnimating = false;
    } else {
      refreshAnimating = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    refreshAnimating = false;
  }

  /**
   * The SAVE intent carries only the file name. The playlist itself goes through the manager's
   * current-playlist slot, which is set just before the service is started.
   */
  private void savePlaylist() {
    Intent saveIntent =
        new Intent("com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.action.SAVE",
            null, this, Podcast_1608134409_4c2f1e7f4a_PlaylistManager.class);

    saveIntent.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME",
        "Podcast_1608134409_4c2f1e7f4a_playlist.json");
    Podcast_1608134409_4c2f1e7f4a_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  // Used to update the progress bar and current time
  // while the audio is playing.
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPos = audioService.getPosition();

          if (currentPos != -1) {
            seekBar.setProgress(currentPos);
            setCurrentTime(TimeFormatter.format(currentPos));
          } else {
            seekBar.setProgress(currentPos);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            // View is visible; continue processing
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };
}
