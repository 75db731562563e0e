// Replacement for iFlytek's SpeechSynthesizer: hands speaking on to Android's TextToSpeech; listener calls come on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

/**
 * 错误码为 TextToSpeech 的错误码(非 0)。参数 speed/pitch/volume(0-100, 50 为正常)和 stream_type 生效，
 * 发音人、引擎类型由系统 TTS 决定。暂停是停下后从最后读到的位置继续。
 */
public class SpeechSynthesizer {
    private static final String KEY_PARAMS = "params";
    private static final String KEY_SPEED = "speed";
    private static final String KEY_PITCH = "pitch";
    private static final String KEY_VOLUME = "volume";
    private static final String KEY_STREAM_TYPE = "stream_type";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> params = new HashMap<String, String>();
    private final TextToSpeech tts;

    // null = 引擎启动中
    private Boolean ready;
    private int initStatus = TextToSpeech.SUCCESS;
    private boolean destroyed;

    // 当前这段文字的状态(只在主线程读写)
    private String text;
    private SynthesizerListener listener;
    private int startPos;
    private int spokenPos;
    private boolean paused;
    private boolean begun;
    private String utteranceId;
    private int utteranceCount;

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        return new SpeechSynthesizer(context, initListener);
    }

    private SpeechSynthesizer(Context context, final InitListener initListener) {
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onEngineInit(status, initListener);
                    }
                });
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(final String id) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCurrent(id) && !begun) {
                            begun = true;
                            listener.onSpeakBegin();
                        }
                    }
                });
            }

            @Override
            public void onRangeStart(final String id, final int start, final int end, int frame) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCurrent(id)) {
                            spokenPos = startPos + start;
                            int length = Math.max(1, text.length());
                            listener.onSpeakProgress((startPos + end) * 100 / length, startPos + start, startPos + end);
                        }
                    }
                });
            }

            @Override
            public void onDone(final String id) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCurrent(id)) {
                            SynthesizerListener l = listener;
                            int length = text.length();
                            clearSession();
                            l.onSpeakProgress(100, length, length);
                            l.onCompleted(null);
                        }
                    }
                });
            }

            @Override
            public void onError(String id) {
                onError(id, TextToSpeech.ERROR);
            }

            @Override
            public void onError(final String id, final int errorCode) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCurrent(id)) {
                            SynthesizerListener l = listener;
                            clearSession();
                            l.onCompleted(new SpeechError(errorCode, "语音合成出错"));
                        }
                    }
                });
            }
        });
    }

    private void onEngineInit(int status, InitListener initListener) {
        if (destroyed) {
            return;
        }
        ready = status == TextToSpeech.SUCCESS;
        initStatus = status;
        if (ready) {
            tts.setLanguage(Locale.CHINA);
        }
        if (initListener != null) {
            initListener.onInit(ready ? 0 : status);
        }
        if (text == null || paused) {
            return;
        }
        if (!ready) {
            // 失败已由 InitListener 报告
            clearSession();
            return;
        }
        int code = speak(0);
        if (code != 0) {
            SynthesizerListener l = listener;
            clearSession();
            if (l != null) {
                l.onCompleted(new SpeechError(code, "语音合成失败"));
            }
        }
    }

    public boolean setParameter(String key, String value) {
        if (KEY_PARAMS.equals(key) && value == null) {
            params.clear();
        } else if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    /**
     * 返回 0 表示已开始(引擎还在启动时，启动后开始)。
     */
    public int startSpeaking(String text, SynthesizerListener listener) {
        if (destroyed) {
            return TextToSpeech.ERROR;
        }
        if (Boolean.FALSE.equals(ready)) {
            return initStatus;
        }
        clearSession();
        this.text = text == null ? "" : text;
        this.listener = listener;
        if (ready == null) {
            return 0;
        }
        int code = speak(0);
        if (code != 0) {
            clearSession();
        }
        return code;
    }

    public void pauseSpeaking() {
        if (text != null && !paused) {
            paused = true;
            utteranceId = null;
            // Unlike the real synthesizer, which holds the audio in place, pausing stops the
            // engine. resumeSpeaking then speaks text again from spokenPos, the start of the last
            // range onRangeStart reported, so a word may be heard twice. With an engine that
            // reports no ranges, the rest of the text is spoken again from startPos.
            tts.stop();
            final SynthesizerListener l = listener;
            if (l != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onSpeakPaused();
                    }
                });
            }
        }
    }

    public void resumeSpeaking() {
        if (text != null && paused) {
            paused = false;
            final SynthesizerListener l = listener;
            if (l != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onSpeakResumed();
                    }
                });
            }
            if (Boolean.TRUE.equals(ready)) {
                int code = speak(spokenPos);
                if (code != 0) {
                    clearSession();
                    if (l != null) {
                        l.onCompleted(new SpeechError(code, "语音合成失败"));
                    }
                }
            }
        }
    }

    public void stopSpeaking() {
        clearSession();
        tts.stop();
    }

    public boolean destroy() {
        stopSpeaking();
        destroyed = true;
        tts.shutdown();
        return true;
    }

    private int speak(final int from) {
        tts.setSpeechRate(Math.max(0.1f, intParam(KEY_SPEED, 50) / 50f));
        tts.setPitch(Math.max(0.1f, intParam(KEY_PITCH, 50) / 50f));
        Bundle bundle = new Bundle();
        // KEY_PARAM_VOLUME is capped at 1.0, so every volume from 50 to 100 plays at full engine
        // volume, while the real synthesizer keeps getting louder above 50. Speed and pitch are
        // not capped this way: speed 100 gives rate 2.0, and speed 0 hits the 0.1 floor.
        bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.min(1f, intParam(KEY_VOLUME, 50) / 50f));
        bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, intParam(KEY_STREAM_TYPE, AudioManager.STREAM_MUSIC));

        startPos = from;
        spokenPos = from;
        final String id = "fj_tts_" + (++utteranceCount);
        utteranceId = id;
        int result = tts.speak(text.substring(from), TextToSpeech.QUEUE_FLUSH, bundle, id);
        if (result != TextToSpeech.SUCCESS) {
            utteranceId = null;
            return result;
        }
        // 整段文字已交给系统引擎
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isCurrent(id)) {
                    // Sent once at 100 right after speak succeeds, where the real synthesizer
                    // reports buffering in steps as audio arrives.
                    listener.onBufferProgress(100, from, text.length(), null);
                }
            }
        });
        return 0;
    }

    private boolean isCurrent(String id) {
        return id != null && id.equals(utteranceId) && listener != null;
    }

    private void clearSession() {
        text = null;
        listener = null;
        utteranceId = null;
        paused = false;
        begun = false;
    }

    private int intParam(String key, int defaultValue) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
