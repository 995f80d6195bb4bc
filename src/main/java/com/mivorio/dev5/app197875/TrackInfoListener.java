/*
 * ShoutcastInfoTask calls these from onPostExecute, so both run on the main thread and never after
 * the task is cancelled.
 */
package com.mivorio.dev5.app197875;

/**
 * Receives a live stream's server statistics on the main thread. After an error (-1: the server
 * gave no statistics page, -3: the page could not be read, -2: the stream address is not usable)
 * onInfoLoaded follows with ShoutcastInfo.empty().
 */
public interface TrackInfoListener
{
 void onInfoLoaded(ShoutcastInfo info);

 void onError(String streamUri, int code);
}
