package com.melrotor.songs.lasthits;

/**
 * Stream info callback bound to a single AudioItem.
 */
final class StreamStatsListener
    implements StreamInfoTask.Listener
{

    StreamStatsListener(Audio592271 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String streamUrl, int code)
    {
        // Only BAD_STATS and NO_STATS_PAGE keep the stream's address in lastBadStatsUrl. All
        // other codes are ignored.
        if(code == StreamInfoTask.BAD_STATS || code == StreamInfoTask.NO_STATS_PAGE)
            activity.lastBadStatsUrl = streamUrl;
    }

    @Override
    public final void onInfo(ListenerStats stats)
    {
        activity.showTrackInfo(item, stats);
    }

    final Audio592271 activity;
    final AudioItem item;
}
