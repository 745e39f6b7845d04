package com.mivorio.dev137436.app343892;

final class Radio61384$16 implements TrackInfoCallback
{
	final Radio61384 radio;
	final AudioItem item;

	Radio61384$16(final Radio61384 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata)
	{	
		// Dialog 3 is removed before the details dialog is shown.
		radio.removeDialog(3);
		radio.onPrepareFinished();

		radio.detailName = item.name;
		// Null metadata blanks the fields so the previous item's values don't remain.
		if (metadata != null)
		{
			radio.detailArtist = metadata.artist;
			radio.detailTitle = metadata.title;
			radio.detailAlbum = metadata.album;
		}
		else
		{
			radio.detailArtist = "";
			radio.detailTitle = "";
			radio.detailAlbum = "";
		}
		radio.detailInfo = "";
		radio.detailDescription = item.description;
		
		// Fields must be set before this and before dialog 2 is shown.
		radio.updateDetailFields();		

		radio.showingDetails = true;
		radio.updateDetailViews();
		radio.showDialog(2);
	}
}
