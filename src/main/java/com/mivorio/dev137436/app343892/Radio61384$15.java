package com.mivorio.dev137436.app343892;

final class Radio61384$15 implements TrackResolver.Callback
{
	final Radio61384 radio;
	final AudioItem item;

    Radio61384$15(final Radio61384 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(TrackSource mediaLink)
    {
    	radio.handleResolvedTrack(item, mediaLink);
    }

    @Override
	public final void onResolveError(String message, int errorCode)
	{
    	// Only codes -3 and -1 keep the message; other codes are dropped silently.
    	switch (errorCode)
    	{
    		case -3:
    		case -1:						
    			radio.resolveErrorMessage = message;
    			break;
    	}		
	}
}
