package com.mivorio.dev137436.app343892;

final class Radio61384$17 implements Runnable
{
	final Radio61384 radio;
	final AudioItem item;

	Radio61384$17(final Radio61384 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{	
		// Used when no track info is available, so all metadata fields are blank.
		radio.removeDialog(3);
		radio.onPrepareFinished();
		radio.updateDetailViews();

		// Fields are filled before updateDetailFields and dialog 2.
		radio.detailName = item.name;
		radio.detailArtist = "";
		radio.detailTitle = "";
		radio.detailAlbum = "";
		radio.detailInfo = "";
		radio.detailDescription = item.description;

		radio.updateDetailFields();		

		radio.showingDetails = true;
		radio.showDialog(2);
	}
}
