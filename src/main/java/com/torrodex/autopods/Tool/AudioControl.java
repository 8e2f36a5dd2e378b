package com.torrodex.autopods.Tool;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * Turns a key code into a media-button broadcast that is sent through the stored Context.
 */
public class AudioControl {
    private Context mContext;  // 创建构造函数获取Context
    public AudioControl(Context context){
        mContext = context;
    }

//    KEYCODE_MEDIA_STOP ： 停止
//
//    KEYCODE_MEDIA_PAUSE ： 暂停
//
//    KEYCODE_MEDIA_NEXT ： 下一曲
//
//    KEYCODE_MEDIA_PREVIOUS ： 上一曲
//
//
//    KEYCODE_MEDIA_PLAY ：播放
//
//    KEYCODE_HEADSETHOOK ：播放/暂停

    /**
     * “下一曲”“上一曲”等操作
     */
    public void mediaControl(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

        // The key-up event, timed by uptime as input events are; a key-down copy of it goes first,
        // so that players acting on either see one press.
        KeyEvent keyEvent = new KeyEvent(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                KeyEvent.ACTION_UP,
                keyCode, 0,
                0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                0,
                InputDevice.SOURCE_KEYBOARD);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        // MediaButtonReceiver skips keys marked as sent from here, so they do not loop back to it.
        intent.putExtra("send_by_audio_control", true);
        // The key code is passed through unchecked to every receiver of ACTION_MEDIA_BUTTON.
        mContext.sendBroadcast(new Intent(intent).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.changeAction(keyEvent, KeyEvent.ACTION_DOWN)));
        mContext.sendBroadcast(intent);
    }
}
