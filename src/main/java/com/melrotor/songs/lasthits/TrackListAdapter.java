/*
 * The playlist is read again on every bind, so a change to it, to its current index or to its
 * playerState shows only once the adapter is notified. setPlaylist swaps the playlist and rebinds
 * every row. Each view holder keeps its row's three views and forwards taps and context menus to
 * the listeners by adapter position, not by the position it was bound at.
 */
package com.melrotor.songs.lasthits;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist: title and description, and on the current track an icon
 * for the player's state. A tap selects the track; a long press opens the row's context menu,
 * which the menu listener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * The field is public and may be null, which gives an empty list.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the row count and the current track may both have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With a null playlist the count is 0, so onBindViewHolder never runs against a null
        // playlist.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title shows the no-title string instead of a blank row.
        if (item.title != null && item.title.length() > 0) {
            holder.title.setText(item.title);
        } else {
            holder.title.setText(R.string.track_has_no_title);
        }
        boolean hasDescription = item.description != null && item.description.length() > 0;
        // The text is cleared and the view set to GONE, so a recycled row keeps no earlier
        // description and takes no space for one.
        holder.description.setText(hasDescription ? item.description : null);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // The current row is marked activated, so a state-list background can show it.
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playerState;
        holder.itemView.setActivated(current);
        // Preparing shows the play icon, the same as Playing. Any other state, and every row that
        // isn't current, gets no icon.
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // The drawable is cleared as well as hidden, so a recycled holder never carries an old
            // play or pause icon to another row.
            holder.state.setImageDrawable(null);
            holder.state.setVisibility(View.GONE);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            state = (ImageView) itemView.findViewById(R.id.track_row_state);
            itemView.setOnClickListener(this);
            // A view with a context menu listener opens its context menu on a long press.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position is NO_POSITION while the row's data is changing or after the
            // row has been removed, and such a tap is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The same check applies to long presses. The menu listener is only asked to fill the
            // menu for a row that still has a position.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && menuListener != null) {
                menuListener.onCreateTrackMenu(menu, position);
            }
        }
    }
}
