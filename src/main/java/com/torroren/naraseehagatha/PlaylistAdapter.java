/*
 * Binds a Playlist to RecyclerView rows. Each row shows an AudioItem's title and description plus
 * a status line, and taps and context-menu requests go to the listeners given at construction as
 * adapter positions. setPlaylist and setCacheService swap the playlist or the cache api later, and
 * each redraws every row. The status comes first from the playlist's own playback state for its
 * current track, then from the cache api's download state for the item's uri. With no cache api,
 * only the playback state can show.
 */
package com.torroren.naraseehagatha;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: title, description, and the track's playing or download state. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Adds nothing to ItemListeners.ItemClickListener, and the constructor takes the ItemListeners
     * type itself, so either kind can be passed.
     */
    public interface ItemClickListener extends ItemListeners.ItemClickListener {
    }

    public interface ContextMenuListener extends ItemListeners.ContextMenuListener {
    }

    private final Context context;
    private final ItemListeners.ItemClickListener clickListener;
    private final ItemListeners.ContextMenuListener menuListener;
    /**
     * May be null: getItemCount is then 0 and getItem gives null, so no row is bound.
     */
    private Playlist playlist;
    /**
     * May be null, and statusOf then shows no download state.
     */
    private AudioCacheApi cacheApi;

    public PlaylistAdapter(Context context, ItemListeners.ItemClickListener clickListener,
                           ItemListeners.ContextMenuListener menuListener, Playlist playlist,
                           AudioCacheApi cacheApi) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Unlike getItem, this has no null check on playlist; it relies on getItemCount being 0
        // then, so no bind is asked for.
        AudioItem item = playlist.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.status.setText(statusOf(item, position));
    }

    /** "Playing" or "Paused" for the current track, else the download state, else nothing. */
    private String statusOf(AudioItem item, int position) {
        // A null (unknown) or Stopped playback state shows nothing here and falls through to the
        // download state, even for the current track.
        if (playlist.isCurrent(position) && playlist.playbackState != null
                && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            return context.getString(playlist.playbackState == AudioService.PlaybackState.Paused
                    ? R.string.item_status_paused : R.string.item_status_playing);
        }
        if (cacheApi == null) return "";
        CacheItem.State state = cacheApi.getState(item.uri);
        if (state == CacheItem.State.DOWNLOADING) {
            return context.getString(R.string.item_status_downloading);
        }
        if (state == CacheItem.State.QUEUED) return context.getString(R.string.item_status_queued);
        if (state == CacheItem.State.DOWNLOADED) return context.getString(R.string.item_status_downloaded);
        return "";
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
            status = (TextView) itemView.findViewById(R.id.item_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
            // removed, and the listener receives that value as it is.
            if (clickListener != null) clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
