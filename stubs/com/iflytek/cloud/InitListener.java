// Stand-in for iFlytek's InitListener (synthesizer start-up result; 0 = ready).
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
