/*
 * Stand-in for China Telecom's login SDK, which can't be had here: only what this module calls.
 */
package cn.com.chinatelecom.account.api;

/** Given to CtAuth.init(); told of each request. */
public interface TraceLogger {

    void log(String message);
}
