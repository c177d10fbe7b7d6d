/*
 * Plays a short preloaded sound for some progress events. The constructor loads four raw resources
 * into a SoundPool and files each sound id under a key built from an event type and a sync result;
 * playSound rebuilds the same key from an event, looks it up and plays the match, and does nothing
 * for pairs that were never registered. The pool is dropped by release, so that call comes last.
 */
package eu.alvavan.common.android.io.wav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import eu.alvavan.common.android.io.R;
import eu.alvavan.common.commlink.LoggerEventType;
import eu.alvavan.common.commlink.ProgressEvent;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundEffectPlayer {

    private SoundPool soundPool = null;
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> soundIds = new HashMap<>();

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public SoundEffectPlayer(Context context) {
        // At most two sounds play at once, on the music stream.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        soundIds.put(eventKey(LoggerEventType.FOUND, ProgressEvent.SyncResult.IN_PROGRESS), soundPool.load(context, R.raw.logger_found,1));
        soundIds.put(eventKey(LoggerEventType.LOGGER_FINISHED, ProgressEvent.SyncResult.NOT_FOUND), soundPool.load(context, R.raw.logger_not_found, 1));
        soundIds.put(eventKey(LoggerEventType.LOGGER_FINISHED, ProgressEvent.SyncResult.SUCCESSFUL), soundPool.load(context, R.raw.sync_completed, 1));
        soundIds.put(eventKey(LoggerEventType.LOGGER_FINISHED, ProgressEvent.SyncResult.ERROR_WHILE_SYNCHRONIZING), soundPool.load(context, R.raw.sync_failed, 1));
    }

    public void playSound(ProgressEvent event) {
        Integer hashCode = eventKey(event.getType(), event.getResult());
        if (hashCode == null){
            return;
        }
        Integer soundId = soundIds.get(hashCode);
        if (soundId == null){
            return;
        }
        logger.info("playing sound for hash code {}", String.format("%X", hashCode));
        // Near-full volume on both channels, priority 0, no loop, normal rate.
        soundPool.play(soundId, 0.99f, 0.99f, 0, 0, 1);
    }

    /**
     * Packs the type ordinal and the result ordinal into one int: for ordinals 2 and 3 the key is
     * 2 * 65535 + 3 = 131073, which is logged as 20001 in hex. A null on either side yields null,
     * so playSound skips the event.
     */
    private Integer eventKey(LoggerEventType progType, ProgressEvent.SyncResult syncResult){
        
        if (progType == null || syncResult == null)
            return null;
        if (progType.ordinal() > 0xFFFF){
            logger.error("wrong syncProgress ordinal {}", progType.ordinal());
        }
        if (syncResult.ordinal() > 0xFFFF){
            logger.error("wrong syncResult ordinal {}", syncResult.ordinal());
        }
        return progType.ordinal() * 0xFFFF + syncResult.ordinal();
    }

    public void release(){
        soundPool.release();
        soundPool = null;
    }
}
