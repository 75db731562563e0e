// Stand-in for SMSSDK's EventHandler (callback of the verification page).
package cn.smssdk;

public class EventHandler {

    /**
     * result 为 SMSSDK.RESULT_COMPLETE(-1) 时 data 是 HashMap {"country", "phone"}。
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
