package com.melrotor.songs.lasthits;

/**
 * Stream info callback bound to a single AudioItem.
 */
final class Audio592271$16
    implements StreamInfoTask.Listener
{

    Audio592271$16(Audio592271 audio592271, AudioItem audioitem)
    {
        this$0 = audio592271;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message text in lastHtml. All other codes are
        // ignored.
        if(i == -3 || i == -1)
            this$0.lastHtml = s;
    }

    @Override
    public final void onInfo(ListenerStats listenerstats)
    {
        this$0.showTrackInfo(item, listenerstats);
    }

    final Audio592271 this$0;
    final AudioItem item;
}
