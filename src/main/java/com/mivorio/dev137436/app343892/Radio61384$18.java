package com.mivorio.dev137436.app343892;

import android.widget.Toast;

final class Radio61384$18 implements Runnable
{
	final Radio61384 radio;

	Radio61384$18(final Radio61384 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Only dialog 3 is dismissed here; no details dialog is shown.
		radio.removeDialog(3);					
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
