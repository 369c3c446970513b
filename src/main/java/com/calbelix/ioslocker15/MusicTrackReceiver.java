/*
 * Listens for track and playback broadcasts from several music players and turns each one it can
 * read into a NotificationMessage, with the song name as body and the artist as title. It keeps
 * that message as the current track and passes it to every listener added through addListener.
 * register and unregister set the period in which broadcasts arrive. The static helpers control
 * playback by broadcasting media-button key events, and check through AudioManager whether any
 * music is active.
 */
package com.calbelix.ioslocker15;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.calbelix.ioslocker15.listeners.NotificationCallback;
import com.calbelix.ioslocker15.models.NotificationMessage;

import java.util.ArrayList;

public class MusicTrackReceiver extends BroadcastReceiver {
    /**
     * Set to an empty message in the constructor and replaced only by a non-null parse result, so
     * getTrack never returns null.
     */
    private NotificationMessage track = null;
    /**
     * Listeners are called in the order added; a listener added twice is called twice for each
     * track.
     */
    private ArrayList<NotificationCallback> listeners = null;

    public MusicTrackReceiver()
    {
        super();
        listeners = new ArrayList<NotificationCallback>();
        track = new NotificationMessage();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(action!=null)
        {
            // A broadcast that yields no track, e.g. the musicPlayer.service actions, which match
            // no parseTrack branch, keeps the last track and tells no listener.
            NotificationMessage parsed = parseTrack(intent);
            if(parsed==null){
                return;
            }
            track = parsed;

            // Every listener receives the same NotificationMessage instance that getTrack returns.
            for(int i = 0;i<listeners.size(); i++)
            {
                listeners.get(i).onNotificationSelected(track);
            }
        }
    }

    public void addListener(NotificationCallback listener){
        listeners.add(listener);
    }

    public NotificationMessage getTrack(){
        return track;
    }

    //register receiver
    public void register(Context context)
    {
        // Only these actions reach onReceive; parseTrack tells players apart by substring of the
        // action, so a new player needs both an entry here and a branch there.
        IntentFilter iF = new IntentFilter();
        iF.addAction("com.android.music.metachanged");
        iF.addAction("com.android.music.queuechanged");
        iF.addAction("com.android.music.playbackcomplete");
        iF.addAction("com.android.music.playstatechanged");

        iF.addAction("com.kugou.android.music.metachanged");
        iF.addAction("com.kugou.android.music.queuechanged");
        iF.addAction("com.kugou.android.music.playbackcomplete");
        iF.addAction("com.kugou.android.music.playstatechanged");

        iF.addAction("musicPlayer.service.updateMediaInfo");
        iF.addAction("musicPlayer.service.updatePlayInfo");
        iF.addAction("musicPlayer.service.startUpdateStatus");

        iF.addAction("com.sds.android.ttpod.playstatechanged");
        iF.addAction("com.sds.android.ttpod.metachanged");

        iF.addAction("com.maxmpz.audioplayer.TRACK_CHANGED");
        iF.addAction("com.maxmpz.audioplayer.AA_CHANGED");
        iF.addAction("com.maxmpz.audioplayer.STATUS_CHANGED");
        iF.addAction("com.maxmpz.audioplayer.PLAYING_MODE_CHANGED");

        iF.addAction("com.skysoft.kkbox.android.ACTION_PLAYER_WIDGET_UPDATE");

        try
        {
            // Any failure to register is ignored here, leaving the receiver silent.
            context.registerReceiver(this, iF);
        }
        catch (Exception err)
        {
        }

    }

    //unregister receiver
    public void unregister(Context context)
    {
        // Android throws IllegalArgumentException if this receiver is not currently registered on
        // this Context.
        context.unregisterReceiver(this);
    }

    /**
     * Each public helper passes a fixed code to sendMediaKey: 0 toggle, 1 pause, 2 next, 3
     * previous.
     */
    public static void sendTogglePause(Context context){
        sendMediaKey(context, 0);
    }

    public static void sendPause(Context context){
        sendMediaKey(context, 1);
    }

    public static void sendNext(Context context){
        sendMediaKey(context, 2);
    }

    public static void sendPrevious(Context context){
        sendMediaKey(context, 3);
    }

    //
    // check music player is active?
    //
    public static boolean isMusicPlaying(Context context)
    {
        boolean isPlaying = false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // True whenever any app is playing music, not just one whose broadcasts this receiver
        // reads.
        isPlaying = am.isMusicActive();
        return isPlaying;

    }

    /**
     * Maps a control code to a command word and key code; a code outside 0 to 3 leaves ctrl null,
     * and nothing is sent.
     */
    private static void sendMediaKey(Context context, int aCtrl)
    {
        String ctrl = null;
        int keycode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;

        //
        // Select command
        //
        switch(aCtrl)
        {
            case 0:
            {
                ctrl = "togglepause";
                keycode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            } break;
            case 1:
            {
                ctrl = "pause";
                // Pause uses the same play/pause key as toggle and differs only in the "command"
                // extra.
                keycode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            } break;
            case 2:
            {
                ctrl = "next";
                keycode = KeyEvent.KEYCODE_MEDIA_NEXT;
            } break;
            case 3:
            {
                ctrl = "previous";
                keycode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            } break;
            default:
            {
                ctrl = null;
            } break;
        }

        if(ctrl!=null)
        {
            Log.i("musicplay",ctrl);
            //
            // send media key event
            //
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
            // Sends a key down and then a key up for the same key code, each as an ordered
            // ACTION_MEDIA_BUTTON broadcast, with the command word also attached under "command".
            KeyEvent keyEvent = new KeyEvent(65535L, 67535L, KeyEvent.ACTION_DOWN, keycode, 0, 0, 248, 226, KeyEvent.FLAG_FROM_SYSTEM);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            intent.putExtra("command", ctrl);
            context.sendOrderedBroadcast(intent, null);
            keyEvent = new KeyEvent(65535L, 67535L, KeyEvent.ACTION_UP, keycode, 0, 0, 248, 0, KeyEvent.FLAG_FROM_SYSTEM);
            // Reuses the same intent; this putExtra replaces the down event with the up event
            // under the same key.
            intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            intent.putExtra("command", ctrl);
            context.sendOrderedBroadcast(intent, null);
        }
    }

    /**
     * Chooses the extras from the action: the stock and Kugou players send "track" and "artist"
     * strings, KKBOX uses its own extra names, and Poweramp and TTpod send a Bundle holding
     * "title" and "artist". An action matching no branch leaves title null and returns null.
     */
    private NotificationMessage parseTrack(Intent intent)
    {
        NotificationMessage track = null;
        String title = null;
        String artist = null;
        String action = intent.getAction();

        try {
            //default players
            if(action.contains("com.android.music"))
            {
                title = intent.getStringExtra("track");
                artist = intent.getStringExtra("artist");
            }
            else
            //kkbox
            if(action.contains("com.skysoft.kkbox.android"))
            {
                title = intent.getStringExtra("com.skysoft.kkbox.android.EXTRA_SONG_NAME");
                artist = intent.getStringExtra("com.skysoft.kkbox.android.EXTRA_ARTIST_NAME");
            }
            else
            //kugou
            if(action.contains("com.kugou.android.music"))
            {
                title = intent.getStringExtra("track");
                artist = intent.getStringExtra("artist");
            }
            else
            //poweramp
            if(action.contains("com.maxmpz.audioplayer"))
            {
                // If the bundle is absent, data.getString throws, and the catch returns null
                // because no title has been read yet.
                Bundle data = intent.getParcelableExtra("track");
                title = data.getString("title");
                artist = data.getString("artist");
            }
            else
            //TTpod
            if(action.contains("com.sds.android.ttpod"))
            {
                Bundle data = intent.getParcelableExtra("com.sds.android.ttpod.bundle.mediaitem");
                if(data!=null)
                {
                    title = data.getString("title");
                    artist = data.getString("artist");
                }
            }
        }catch(Exception err) {
            // A failure after the title was read keeps the title and clears the artist; a failure
            // before it yields no track.
            if(title==null)
                return null;
            artist = null;
        }

        if(title!=null) {
            track = new NotificationMessage();
            // The song name goes into the body and the artist into the title, which may be null.
            track.setBody(title);
            track.setTitle(artist);
        }

        return track;
    }

}
