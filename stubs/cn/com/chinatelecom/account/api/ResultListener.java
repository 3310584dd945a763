/*
 * Stand-in for China Telecom's login SDK, which can't be had here: only what this module calls.
 */
package cn.com.chinatelecom.account.api;

public interface ResultListener {

    void onResult(String resultJson);
}
