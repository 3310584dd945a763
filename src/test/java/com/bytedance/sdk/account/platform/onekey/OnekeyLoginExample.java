/*
 * Drives one service end to end on a Robolectric device. It grants the permissions and sets the
 * SIM, line number and network from system properties (defaults 46000, 13812345678, cellular). It
 * then prints the carrier, the network status and the answers to getPhoneInfo and getAuthToken.
 * Each request is followed by waitForAnswer, which advances the main looper until Printer stores a
 * text. The requests run one after the other, so the shared field never holds two answers.
 */
package com.bytedance.sdk.account.platform.onekey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.bytedance.sdk.account.platform.api.IOnekeyLoginService;
import com.bytedance.sdk.account.platform.base.AuthorizeCallback;
import com.bytedance.sdk.account.platform.base.OnekeyLoginErrorResponse;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app on a device set up from -Dsim, -Dnumber and -Dnetwork (cellular, wifi, both
 * or none), and prints what the service answers. Run alone: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class OnekeyLoginExample {

    /**
     * Printer writes this on the main looper; waitForAnswer reads and clears it. Null means no
     * answer yet.
     */
    private String answer;

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(OnekeyLoginServiceTest.PERMISSIONS);
        OnekeyLoginServiceTest.setDevice(app, System.getProperty("sim", "46000"),
                System.getProperty("number", "13812345678"), System.getProperty("network", "cellular"));
        // The monitor prints every event, so the output interleaves events with the answers they
        // lead to.
        IOnekeyLoginService service = OnekeyLoginHelper.createService(app,
                OnekeyLoginServiceTest.fullConfig((event, params) -> System.out.println("  monitor " + event + " " + params)));

        System.out.println("getCarrier: " + service.getCarrier());
        System.out.println("getNetworkStatus: " + service.getNetworkStatus());
        service.getPhoneInfo(new Printer());
        waitForAnswer("getPhoneInfo");
        service.getAuthToken(new Printer());
        waitForAnswer("getAuthToken");
    }

    private void waitForAnswer(String job) {
        long waited = 0;
        // Polls in 100 ms steps of simulated time while waited is at most the unicom timeout. With
        // the default 3000 that makes 0, 100 … 3000, so at most 31 steps. idleFor runs the posted
        // tasks, which is the only way the callback gets to run here. The same bound serves every
        // carrier.
        while (answer == null && waited <= OnekeySettingManager.instance().getCUTimeout()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            waited += 100;
        }
        System.out.println(job + ": " + (answer != null ? answer : "no answer"));
        // Cleared so the next wait doesn't see the previous request's answer.
        answer = null;
    }

    private class Printer implements AuthorizeCallback {
        @Override
        public void onSuccess(Bundle bundle) {
            StringBuilder text = new StringBuilder("onSuccess");
            // Prints every key of the result, whatever the carrier put in the Bundle.
            for (String key : bundle.keySet()) {
                text.append("\n  ").append(key).append(" = ").append(bundle.get(key));
            }
            answer = text.toString();
        }

        @Override
        public void onError(OnekeyLoginErrorResponse error) {
            answer = "onError\n  platformErrorCode = " + error.platformErrorCode + "\n  platformErrorMsg = "
                    + error.platformErrorMsg + "\n  errorType = " + error.errorType + "\n  netType = " + error.netType
                    + "\n  netStatus = " + error.netStatus + "\n  rawResult = " + error.rawResult;
        }
    }
}
