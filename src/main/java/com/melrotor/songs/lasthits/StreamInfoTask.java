package com.melrotor.songs.lasthits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the listener statistics of a live stream from its server's statistics page (the server
 * root's 7.html). A failed lookup tells the listener the stream's address and a code, then still
 * hands it the empty statistics, so the screen ends its progress dialog with the basic info.
 */
final class StreamInfoTask extends TrackInfoTask<String>
{
    interface Listener
    {
        void onInfo(ListenerStats stats);

        void onError(String streamUrl, int code);
    }

    /** The server answers, but with no statistics page: not worth asking again. */
    static final int NO_STATS_PAGE = -1;
    /** The server can't be reached: worth asking again later. */
    static final int UNREACHABLE = -2;
    /** The statistics page is short or holds no number where one belongs: not worth asking again. */
    static final int BAD_STATS = -3;

    private final Listener listener;
    private String streamUrl;

    StreamInfoTask(Listener listener)
    {
        super(null);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls)
    {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // Shoutcast servers send the page, not the stream, only to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                return status;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; page.size() < 65536 && (n = in.read(buffer)) != -1; )
                page.write(buffer, 0, n);
            return parse(page.toString("UTF-8"));
        }
        catch (java.net.MalformedURLException e)
        {
            return NO_STATS_PAGE;
        }
        catch (IOException e)
        {
            return UNREACHABLE;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Reads the page's body, "currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle" (the song title may hold commas), into ListenerStats, or
     * gives the error code of a page that holds no such line.
     */
    static Object parse(String page)
    {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start)
            return NO_STATS_PAGE;
        String[] values = page.substring(start + 6, end).split(",", 7);
        if (values.length < 7)
            return BAD_STATS;
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(values[i].trim());
        }
        catch (NumberFormatException e)
        {
            return BAD_STATS;
        }
        return new ListenerStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values[6]);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if (result instanceof ListenerStats)
        {
            listener.onInfo((ListenerStats) result);
            return;
        }
        listener.onError(streamUrl, (Integer) result);
        listener.onInfo(ListenerStats.empty());
    }
}
