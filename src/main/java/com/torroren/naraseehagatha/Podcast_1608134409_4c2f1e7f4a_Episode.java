/*
 * Shows one episode of the podcast manager's current playlist, chosen by the TRACK_INDEX intent
 * extra, and plays it through AudioService. While the screen is started it binds to the service,
 * and the connection stores the service in audioService; onStop unbinds and clears it. A tap on
 * play hands the service this playlist with player type 2, then starts the service with the track
 * index. Until the binding has connected, a tap does nothing. A missing playlist or item closes
 * the screen with a toast.
 */
package com.torroren.naraseehagatha;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * One episode of the Podcast screen's playlist (the manager's current one), at the "TRACK_INDEX"
 * extra: its title, date and description, and a button that plays it.
 */
public class Podcast_1608134409_4c2f1e7f4a_Episode extends AndromoActivity implements View.OnClickListener {

    private Playlist playlist;
    private int trackIndex;
    private AudioService audioService;
    private boolean audioBound;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's ServiceBinder; its weak reference can yield null, which
            // leaves audioService null and the play button inactive.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playlist = Podcast_1608134409_4c2f1e7f4a_PlaylistManager.getCurrentPlaylist();
        trackIndex = getIntent().getIntExtra("TRACK_INDEX", -1);
        AudioItem item = playlist != null ? playlist.get(trackIndex) : null;
        // Covers both no current playlist and no item at the index; the return keeps the views
        // below from being filled for a screen that is closing.
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.episode_title)).setText(item.title);
        // When DateParser cannot read item.year, the raw string is shown instead of a formatted
        // date.
        Date date = DateParser.parse(item.year);
        ((TextView) findViewById(R.id.episode_date)).setText(date != null
                ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)
                : item.year);
        ((TextView) findViewById(R.id.episode_description)).setText(item.description);
        findViewById(R.id.episode_play).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
        // Player type 2 is also set on the service and on the play intent in onClick.
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only when the connection reported a bind, and clears the flag so a second onStop
        // does not unbind again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
        }
        audioService = null;
    }

    /** Plays the episode: the service is given this playlist, then asked to play the episode's index. */
    @Override
    public void onClick(View v) {
        if (audioService != null) {
            // The playlist is set before the play intent is sent, so EXTRA_TRACK_INDEX refers to
            // this playlist's items.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.refreshNotification(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }
}
