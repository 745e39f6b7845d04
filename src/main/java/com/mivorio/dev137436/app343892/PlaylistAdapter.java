/*
 * Shows a Playlist as RecyclerView rows, each with a title, an optional description and a marker
 * for the current track's playback state. setPlaylist swaps the data and redraws every row.
 * onCreateViewHolder inflates a row and wraps it in a TrackViewHolder, which forwards clicks and
 * context-menu requests, with the row's adapter position, to the two listeners given to the
 * constructor. onBindViewHolder fills the row from the playlist item at that position.
 */
package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {
	private LayoutInflater inflater;
	private final int layoutRes;
	private boolean htmlEnabled;
	Playlist playlist;
	private String trackTitleFormat;
	
	public interface ItemClickListener {
		public void onItemClicked(int position);
	}

	public interface ContextMenuListener {
		public void onContextMenuRequested(ContextMenu menu, int position);
	}
	
	private ItemClickListener itemClickListener;
	private ContextMenuListener contextMenuListener;
	
	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
		inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		layoutRes = R.layout.audio_list_row_radio61384;
		// Format string with a slot for the one-based track number, used to title untitled tracks.
		trackTitleFormat = context.getResources().getString(R.string.track_n);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
	}

	public final void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public final int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// A null playlist or holder leaves the row untouched, so a recycled holder keeps whatever
		// it showed before.
		TrackViewHolder vh = (TrackViewHolder) holder;
		if (playlist == null || vh == null) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		// A null item shows an error title with its index and blanks the description, so a gap in
		// the playlist shows up in the list.
		if (item == null) {
			if (vh.titleView != null) {
				vh.titleView.setText("Error: item " + position + " is null");
			}
			if (vh.descriptionView != null) {
				vh.descriptionView.setText("");
			}
			return;
		}
		
		if (vh.titleView != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				vh.titleView.setText(title);
			} else {
				// Untitled tracks get a numbered title only when the list has more than one item:
				// position 2 in a five-item list reads as track 3, while a lone untitled item gets
				// the single-track title.
				if (getItemCount() > 1) {
					vh.titleView.setText(String.format(trackTitleFormat != null ? trackTitleFormat : "Track %d", (position + 1)));
				} else {
					vh.titleView.setText(R.string.single_track_default_title);
				}
			}
		}
		
		if (vh.descriptionView != null) {
			// With HTML enabled, markup is parsed and reduced to plain text. In both branches an
			// empty description hides the view with GONE, so the row shrinks to the title.
			if (htmlEnabled) {
				if (item.description != null && item.description.length() > 0) {
					vh.descriptionView.setText(Html.fromHtml(item.description).toString());
					vh.descriptionView.setVisibility(View.VISIBLE);
				} else {
					vh.descriptionView.setText("");
					vh.descriptionView.setVisibility(View.GONE);
				}
			} else {
				if (item.description != null && item.description.length() > 0) {
					vh.descriptionView.setText(item.description);
					vh.descriptionView.setVisibility(View.VISIBLE);
				} else {
					vh.descriptionView.setText("");
					vh.descriptionView.setVisibility(View.GONE);
				}
			}
		}
		
		if (vh.playMarker != null) {
			// Only the current row shows the marker, with a stop, pause or play icon; any state
			// other than Stopped and Paused gets the play icon. Other rows use INVISIBLE rather
			// than GONE, so the marker keeps its layout space.
			if (playlist.isCurrentIndex(position)) {
				if (playlist.playbackState == AudioService.PlaybackState.Stopped) {
					vh.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
				} else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
					vh.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
				} else {
					vh.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
				}
				vh.playMarker.setVisibility(View.VISIBLE);
			} else {
				vh.playMarker.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(layoutRes, parent, false);
		
		return new TrackViewHolder(view);
	}
	
	public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		TextView titleView = null;
		TextView descriptionView = null;
		ImageView playMarker = null;
		
		public TrackViewHolder(View itemView) {
			super(itemView);
			
			// The holder handles both clicks and context menus itself because both callbacks need
			// its adapter position.
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
			titleView = itemView.findViewById(R.id.title);
			descriptionView = itemView.findViewById(R.id.description);
			playMarker = itemView.findViewById(R.id.play_marker);
		}
		
		@Override
		public final void onClick(View v) {
			// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is being
			// removed or the data is changing, and the listener receives that value unchanged.
			int index = getAdapterPosition();
	        itemClickListener.onItemClicked(index);
		}
		
		@Override
		public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int index = getAdapterPosition();
			contextMenuListener.onContextMenuRequested(menu, index);
		}
	}
}
