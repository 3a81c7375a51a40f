/*
 * Shows a Playlist as RecyclerView rows and passes taps and context-menu requests back as adapter
 * positions. Each row is inflated from the layout id given at construction and must hold views
 * with the ids title and description. Rows are bound from whatever playlist the adapter holds at
 * the time: setPlaylist swaps it and redraws every row, and a null playlist yields an empty list.
 * Both listeners are called on every row event, so neither may be null.
 */
package com.mivorio.dev842139.app1005919;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track in bold. A tap
 * plays the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener menuListener;
    private final int layoutResId;
    /**
     * Not final, because setPlaylist replaces it; null means no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuCreateListener menuListener,
                           Playlist playlist, int layoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutResId = layoutResId;
    }

    static final class Row extends RecyclerView.ViewHolder {
        final TextView title, description;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the new playlist may differ in size, order
        // and active track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Null when no playlist is set; otherwise whatever the playlist returns for that position.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        final Row row = new Row(LayoutInflater.from(context).inflate(layoutResId, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not when the holder is created,
                // because a recycled holder serves many positions over its life.
                clickListener.onItemClick(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateContextMenu(menu, row.getAdapterPosition());
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = playlist.getItem(position);
        // A track without a title shows its url instead.
        row.title.setText(item.title != null ? item.title : item.url);
        row.title.setTypeface(null, playlist.isActiveIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        row.description.setText(item.description);
        // A null or empty description hides its view with GONE, so the title takes the whole row
        // instead of sitting above a blank line.
        row.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
