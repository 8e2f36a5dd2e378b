package com.torrodex.autopods;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.torrodex.autopods.Tool.AudioControl;

public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context,Intent intent){
		Toast.makeText(context,"111", Toast.LENGTH_SHORT).show();
		// Intents carrying send_by_audio_control are ignored, and so is a key-down, so that a press
		// (down, then up) sends one next-track key.
		boolean sentByAudioControl=intent.getBooleanExtra("send_by_audio_control",false);
		KeyEvent key=intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if(sentByAudioControl||(key!=null&&key.getAction()==KeyEvent.ACTION_DOWN)){
			return;
		}else{
			new AudioControl(context).mediaControl(KeyEvent.KEYCODE_MEDIA_NEXT);
		}
	}
}
