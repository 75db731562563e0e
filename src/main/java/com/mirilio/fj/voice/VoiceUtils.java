/*
 * Wraps a cloud text-to-speech synthesizer that speaks a given text and reports its progress to a
 * VoiceState listener. The constructor creates the synthesizer and reads the chosen speaker. Each
 * startVoice call first reapplies the engine, speaker and audio settings, then starts speaking
 * with mTtsListener. mTtsListener shows progress tips through one shared toast and calls
 * voiceStart, voiceFinish or voiceException. The init listener and startVoice can also call
 * voiceException when they fail.
 */
package com.mirilio.fj.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirilio.fj.R;
import com.mirilio.fj.utils.PreferenceUtil;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

public class VoiceUtils {
	/**
	 * Receives the start of audio, a normal finish, and each failure path: a failed init, a
	 * rejected start and an error at completion.
	 */
	public interface VoiceState {
		public void voiceStart();

		public void voiceFinish();

		public void voiceException();
	}

	private Context context;
	private VoiceState voiceState;

	private String mEngineType = "cloud";// 引擎类型

	/**
	 * Created once with empty text and reused by showTip, so each new tip replaces the previous
	 * text instead of queuing another toast.
	 */
	private Toast mToast;

	// 语音合成对象
	private SpeechSynthesizer mTts;
	// 默认发音人
	private String voicer = "xiaoyan";

	// 缓冲进度
	private int mPercentForBuffering = 0;
	// 播放进度
	private int mPercentForPlaying = 0;

	public VoiceUtils(Context context) {
		this.context = context;
		// 初始化合成对象
		mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);
		// 设置参数
		mSharedPreferences = context.getSharedPreferences(PREFER_NAME,
				Context.MODE_PRIVATE);
		// The speaker saved through PreferenceUtil overrides the field default, and a null or
		// empty value falls back to the constant below.
		voicer = new PreferenceUtil(context).getVoicePerson();
		if (TextUtils.isEmpty(voicer)) {
			voicer = "xiaoyu";
		}
		mToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

	}

	/**
	 * 合成回调监听。
	 */
	private SynthesizerListener mTtsListener = new SynthesizerListener() {
		@Override
		public void onSpeakBegin() {
			showTip("\u5f00\u59cb\u64ad\u653e");
			// Fires when audio actually begins playing, which can be well after startVoice has
			// returned.
			voiceState.voiceStart();

		}

		@Override
		public void onSpeakPaused() {
			showTip("\u6682\u505c\u64ad\u653e");
		}

		@Override
		public void onSpeakResumed() {
			showTip("\u7ee7\u7eed\u64ad\u653e");
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
			// 合成进度
			mPercentForBuffering = percent;
			// Both percentages go into every progress tip, so a buffer update of 60 while playback
			// is at 25 shows 60 and 25 together; onSpeakProgress formats the same pair.
			showTip(String.format(
					context.getString(R.string.tts_toast_format),
					mPercentForBuffering, mPercentForPlaying));
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			// 播放进度
			mPercentForPlaying = percent;
			showTip(String.format(
					context.getString(R.string.tts_toast_format),
					mPercentForBuffering, mPercentForPlaying));
		}

		@Override
		public void onCompleted(SpeechError error) {
			// A null error means the text finished normally; any error shows its plain description
			// and then reports an exception.
			if (error == null) {
				voiceState.voiceFinish();
			} else if (error != null) {
				showTip(error.getPlainDescription(true));
				voiceState.voiceException();
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	/**
	 * 参数设置
	 */
	private void setParam() {
		// 清空参数
		mTts.setParameter("params", null);
		// 根据合成引擎设置相应参数
		if (mEngineType.equals("cloud")) {
			// Speed, pitch and volume are reread from mSharedPreferences on every call, so a
			// changed preference applies from the next startVoice; unset keys fall back to the
			// string defaults given here.
			mTts.setParameter("engine_type",
					"cloud");
			// 设置在线合成发音人
			mTts.setParameter("voice_name", voicer);
			// 设置合成语速
			mTts.setParameter("speed", mSharedPreferences
					.getString("speed_preference", "30"));
			// 设置合成音调
			mTts.setParameter("pitch", mSharedPreferences
					.getString("pitch_preference", "50"));
			// 设置合成音量
			mTts.setParameter("volume", mSharedPreferences
					.getString("volume_preference", "50"));
		} else {
			mTts.setParameter("engine_type",
					"local");
			// 设置本地合成发音人为空
			mTts.setParameter("voice_name", "");
		}
		// 设置播放器音频流类型
		mTts.setParameter("stream_type", mSharedPreferences
				.getString("stream_preference", "3"));
		// 设置播放合成音频打断音乐播放
		mTts.setParameter("request_audio_focus", "true");

	}

	/**
	 * Static, so the constructor can open this preferences file although the field is declared
	 * further down.
	 */
	public static final String PREFER_NAME = "com.iflytek.setting";
	private SharedPreferences mSharedPreferences;

	/**
	 * 开始语音合成
	 * 
	 * @param text
	 */
	public void startVoice(String text) {
		// 设置参数
		setParam();
		// Settings are applied first because the earlier params call clears everything. The return
		// code only says whether the request was accepted; the real outcome arrives later through
		// mTtsListener.
		int code = mTts.startSpeaking(text, mTtsListener);
		// 21001 is not reported as a failure
		if (code != 0 && code != 21001) {
			showTip("\u8bed\u97f3\u5408\u6210\u5931\u8d25,\u9519\u8bef\u7801: " + code);
			voiceState.voiceException();
		}
	}

	/**
	 * 初始化监听。
	 */
	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			// Any nonzero init code is shown as a tip and reported as an exception.
			if (code != 0) {
				showTip("\u521d\u59cb\u5316\u5931\u8d25,\u9519\u8bef\u7801\uff1a" + code);
				voiceState.voiceException();
			}
		}
	};

	/**
	 * 取消语音合成
	 */
	public void onCancel() {
		// Stops the current utterance but keeps the synthesizer, so startVoice can still be called
		// afterwards.
		if (null != mTts) {
			mTts.stopSpeaking();
		}
	}

	/**
	 * 暂停语音合成
	 */
	public void onPause() {
		// Pauses the utterance in progress; mTtsListener then shows its paused tip, and onResume
		// continues from the same point.
		mTts.pauseSpeaking();
	}

	/**
	 * 继续语音合成
	 */
	public void onResume() {
		mTts.resumeSpeaking();
	}

	/**
	 * 语音合成销毁
	 */
	public void onDestroy() {
		// Speaking is stopped before destroy releases the synthesizer's connection.
		if (null != mTts) {
			mTts.stopSpeaking();
			// 退出时释放连接
			mTts.destroy();
		}
	}

	private void showTip(final String str) {
		mToast.setText(str);
		mToast.show();
	}

	/**
	 * Set this before startVoice: the listeners call voiceState without a null check.
	 */
	public void setVoiceStateListen(VoiceState voiceState) {
		this.voiceState = voiceState;
	}
}
