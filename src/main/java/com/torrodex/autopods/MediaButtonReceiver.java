package com.torrodex.autopods;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.torrodex.autopods.Tool.AudioControl;

public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context,Intent intent){
		Toast.makeText(context,"111", Toast.LENGTH_SHORT).show();
		// Intents carrying send_by_audio_control are ignored. Every other broadcast triggers
		// mediaControl(87).
		boolean isTrue=intent.getBooleanExtra("send_by_audio_control",false);
		if(isTrue){
			return;
		}else{
			AudioControl mAudioControl=new AudioControl(context);
			mAudioControl.mediaControl(87);
		}
	}
}
