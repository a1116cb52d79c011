/*
 * Binds each track of a shared Playlist to a row by asking the playlist for the item at the row's
 * position and whether that position is the current index, so the adapter holds only a reference
 * to the playlist, not its own copy of the tracks. Rows report their adapter position back through
 * the two listener interfaces, and setPlaylist swaps the source and redraws every row.
 */
package com.mivorio.dev513556.app519050;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a Playlist's tracks in a RecyclerView, one row per item from the station's row layout.
 * A tap on a row goes to the ItemClickListener; a long press opens the activity's context menu,
 * whose items the ContextMenuListener adds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; then the list has no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is redrawn because the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        // Also null for a position out of range, since Playlist.getItem checks the index first.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // The item may be null, so each field falls back: the title becomes empty and the
        // description is hidden.
        AudioItem item = (AudioItem)getItem(position);
        if (holder.title != null)
        {
            holder.title.setText(item != null ? item.title : "");
        }
        if (holder.description != null)
        {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // A null or empty description is set to GONE so the row keeps no space for it.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.nowPlaying != null)
        {
            boolean current = playlist != null && playlist.isCurrentIndex(position);
            // INVISIBLE rather than GONE keeps the marker's space, so the other views stay in
            // place whether or not the row is current.
            holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        ViewHolder(View row)
        {
            super(row);
            // Any of the three views may be absent from the row layout; onBindViewHolder checks
            // each one for null.
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            nowPlaying = row.findViewById(R.id.now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (clickListener != null)
            {
                // The listener gets the position as returned, which is RecyclerView.NO_POSITION
                // (-1) while the row has no adapter position.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (menuListener != null)
            {
                menuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
