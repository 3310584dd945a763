/*
 * Robolectric tests of the service, built through OnekeyLoginHelper. Each test shapes the SIM and
 * network with setDevice and builds a service whose monitor records events and their params. It
 * calls a request, then runs the main looper with idle() before checking the single answer kept in
 * an Answer. Answers posted to the looper arrive only when it runs. Checks made without idle(),
 * such as the pre-check and unsupported-SIM cases, therefore expect the error before the call
 * returns.
 */
package com.bytedance.sdk.account.platform.onekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bytedance.sdk.account.platform.api.IOnekeyLoginService;
import com.bytedance.sdk.account.platform.base.OneLoginCallback;
import com.bytedance.sdk.account.platform.base.OnekeyLoginErrorResponse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OnekeyLoginServiceTest {

    /**
     * The first four are required by createService. READ_PHONE_STATE is granted too, so that
     * preChecksRunInOrderBeforeTheSdk can deny it to reach the -7 case.
     */
    static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE};

    private Application app;
    /**
     * These lists are filled in step with each other: events.get(i) and eventParams.get(i) come
     * from the same monitor call, so tests find params by event position.
     */
    private final List<String> events = new ArrayList<>();
    private final List<JSONObject> eventParams = new ArrayList<>();
    /** Runs inside the monitor for each event, while the service's request is still going on. */
    private Consumer<String> onEvent = event -> { };

    /** Sets the SIM and the network ("cellular", "wifi", "both" or "none") of app. */
    static void setDevice(Application app, String simOperator, String lineNumber, String network) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(simOperator);
        shadowOf(tm).setLine1Number(lineNumber);
        // Data is on for "cellular" and "both" only. With a wifi network this yields status 3 for
        // "both" and 2 for "wifi".
        shadowOf(tm).setDataEnabled(!network.equals("wifi") && !network.equals("none"));
        // Only "cellular" gets a mobile network, and "none" clears the active network so the
        // status reads 0. Any other string, including "both", gives a wifi network. An unknown
        // string thus acts like "both".
        int type = network.equals("cellular") ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                network.equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Sets up all three carriers with fixed credentials and telecom logging on under the tag ct;
     * OnekeyLoginExample uses it too.
     */
    static OnekeyLoginConfig fullConfig(IOnekeyMonitor monitor) {
        return new OnekeyLoginConfig()
                .setCMSettingConfig(new OnekeyLoginConfig.CMSettingConfig("cm-app", "cm-key"))
                .setCTSettingConfig(new OnekeyLoginConfig.CTSettingConfig("ct-key", "ct-secret", true, "ct"))
                .setCUSettingConfig(new OnekeyLoginConfig.CUSettingConfig("cu-app", "cu-secret"))
                .setMonitor(monitor);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Every test starts from a mobile SIM (46000) with a line number and cellular data.
        setDevice(app, "46000", "13812345678", "cellular");
    }

    @After
    public void restoreSettings() throws Exception {
        // OnekeySettingManager is one instance for the whole process, so a setting changed in one
        // test would carry into later ones. This puts back the two keys the tests change and
        // leaves the others as they are.
        OnekeySettingManager.instance().updateSettings(new JSONObject("{cm_enable:true, need_cm_data_mobile:true}"));
    }

    private IOnekeyLoginService service(OnekeyLoginConfig config) {
        return OnekeyLoginHelper.createService(app, config);
    }

    private IOnekeyLoginService service() {
        // Runs onEvent inside the monitor call, after recording the event. A test can thus act
        // while a request is still in progress.
        return service(fullConfig((event, params) -> {
            events.add(event);
            eventParams.add(params);
            onEvent.accept(event);
        }));
    }

    /**
     * Runs every task already due on the main looper without moving the clock. Posted answers are
     * delivered, but timeouts don't fire.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects what the service answers; counts the answers so that a second one shows. */
    static class Answer implements OneLoginCallback {
        Bundle bundle;
        OnekeyLoginErrorResponse error;
        /**
         * count lets assertError and assertSuccess require exactly one answer, and the cancel
         * tests require none.
         */
        int count;
        /**
         * Returned by onSendEvent; tests put fields here to see them merged into monitor events.
         */
        JSONObject extra = new JSONObject();

        @Override
        public void onSuccess(Bundle bundle) {
            this.bundle = bundle;
            count++;
        }

        @Override
        public void onError(OnekeyLoginErrorResponse response) {
            error = response;
            count++;
        }

        @Override
        public JSONObject onSendEvent() {
            return extra;
        }
    }

    /**
     * Idles once after the call, so an answer that needs no waiting on the clock is in place when
     * this returns.
     */
    private Answer phoneInfo(IOnekeyLoginService service) {
        Answer answer = new Answer();
        service.getPhoneInfo(answer);
        idle();
        return answer;
    }

    private Answer authToken(IOnekeyLoginService service) {
        Answer answer = new Answer();
        service.getAuthToken(answer);
        idle();
        return answer;
    }

    /**
     * Requires one answer only, an error with the given code, netType and errorType. Callers check
     * netStatus and the message themselves when it matters.
     */
    private static void assertError(Answer answer, String code, String netType, int errorType) {
        assertEquals(1, answer.count);
        assertNotNull("expected an error, got " + answer.bundle, answer.error);
        assertEquals(code, answer.error.platformErrorCode);
        assertEquals(netType, answer.error.netType);
        assertEquals(errorType, answer.error.errorType);
    }

    private static Bundle assertSuccess(Answer answer, String netType) {
        assertEquals(1, answer.count);
        // The assertion's message is the error's code and text, so a failing test shows why the
        // request failed.
        assertNull(answer.error == null ? null : answer.error.platformErrorCode + " " + answer.error.platformErrorMsg,
                answer.error);
        assertEquals(netType, answer.bundle.getString("net_type"));
        return answer.bundle;
    }

    @Test
    public void createNamesEachMissingPermission() {
        // Denies one required permission and expects the exception message to name it inside
        // brackets.
        shadowOf(app).denyPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        try {
            service();
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[android.permission.CHANGE_NETWORK_STATE]"));
        }
    }

    @Test
    public void getCarrierReadsTheSimOperator() throws Exception {
        IOnekeyLoginService service = service();
        assertEquals("mobile", service.getCarrier());
        setDevice(app, "46011", "13812345678", "cellular");
        assertEquals("telecom", service.getCarrier());
        setDevice(app, "46009", "13812345678", "cellular");
        assertEquals("unicom", service.getCarrier());
        setDevice(app, "31026", "13812345678", "cellular");
        assertEquals("unknown", service.getCarrier());
        // Four getCarrier calls send four events. The fourth comes from the 31026 SIM and carries
        // its raw operator, not "unknown".
        assertEquals("one_click_carrier_response", events.get(3));
        assertEquals("sim_operator=31026", eventParams.get(3).getString("carrier_log"));
    }

    @Test
    public void getNetworkStatusReadsTheActiveNetwork() throws Exception {
        IOnekeyLoginService service = service();
        assertEquals(1, service.getNetworkStatus());
        setDevice(app, "46000", "13812345678", "wifi");
        assertEquals(2, service.getNetworkStatus());
        setDevice(app, "46000", "13812345678", "both");
        assertEquals(3, service.getNetworkStatus());
        setDevice(app, "46000", "13812345678", "none");
        assertEquals(0, service.getNetworkStatus());
        // The third getNetworkStatus call ran with network "both", so its event's network param
        // reads cellular&wifi.
        assertEquals("one_click_network_response", events.get(2));
        assertEquals("cellular&wifi", eventParams.get(2).getString("network"));
    }

    @Test
    public void getPhoneInfoGivesTheMaskedNumberOfEachCarrier() {
        IOnekeyLoginService service = service();
        // The mask keeps the first three and last four digits: 13812345678 gives 138****5678.
        // Telecom's route is named telecom_v2, and its phone info also carries an access_token.
        assertEquals("138****5678", assertSuccess(phoneInfo(service), "mobile").getString("security_phone"));
        setDevice(app, "46003", "13312345678", "both");
        Bundle telecom = assertSuccess(phoneInfo(service), "telecom_v2");
        assertEquals("133****5678", telecom.getString("security_phone"));
        assertFalse(telecom.getString("access_token").isEmpty());
        setDevice(app, "46001", "13012345678", "cellular");
        assertEquals("130****5678", assertSuccess(phoneInfo(service), "unicom").getString("security_phone"));
    }

    @Test
    public void getPhoneInfoReportsTheCarriersErrors() {
        IOnekeyLoginService service = service();
        // An empty line number is what makes the mobile and unicom carriers refuse phone info.
        // Telecom is refused on wifi only, with data off.
        setDevice(app, "46000", "", "cellular");
        Answer mobile = phoneInfo(service);
        assertError(mobile, "200103", "mobile", 1);
        assertEquals("the SIM has no line number", mobile.error.platformErrorMsg);
        setDevice(app, "46003", "13312345678", "wifi");
        assertError(phoneInfo(service), "80102", "telecom_v2", 1);
        setDevice(app, "46001", "", "cellular");
        assertError(phoneInfo(service), "1103", "unicom", 1);
        setDevice(app, "31026", "13812345678", "cellular");
        Answer other = new Answer();
        // An unsupported SIM gets -2 without idle(), so the error arrives before getPhoneInfo
        // returns. netStatus carries the current status, 1 for cellular.
        service.getPhoneInfo(other);
        assertError(other, "-2", "unknown", 1);
        assertEquals(1, other.error.netStatus);
    }

    @Test
    public void getAuthTokenGivesATokenOfEachCarrier() {
        IOnekeyLoginService service = service();
        Bundle mobile = assertSuccess(authToken(service), "mobile");
        assertFalse(mobile.getString("access_token").isEmpty());
        assertFalse(mobile.getString("openId").isEmpty());
        setDevice(app, "46003", "13312345678", "cellular");
        Bundle telecom = assertSuccess(authToken(service), "telecom_v2");
        assertFalse(telecom.getString("access_token").isEmpty());
        setDevice(app, "46001", "13012345678", "cellular");
        Bundle unicom = assertSuccess(authToken(service), "unicom");
        assertFalse(unicom.getString("access_token").isEmpty());
        // Unicom's token answer also carries expires_in, stored as a string.
        assertEquals("3600", unicom.getString("expires_in"));
        setDevice(app, "31026", "13812345678", "wifi");
        Answer other = new Answer();
        service.getAuthToken(other);
        // errorType follows the request, 2 for a token; netStatus is 2 because the device is on
        // wifi only.
        assertError(other, "-2", "unknown", 2);
        assertEquals(2, other.error.netStatus);
    }

    @Test
    public void getAuthTokenReportsTheCarriersErrors() {
        IOnekeyLoginService service = service();
        setDevice(app, "46000", "13812345678", "none");
        // With no network at all, the mobile route gives a carrier code rather than a module
        // pre-check error.
        assertError(authToken(service), "200102", "mobile", 2);
        setDevice(app, "46003", "", "cellular");
        assertError(authToken(service), "80103", "telecom_v2", 2);
        setDevice(app, "46001", "", "cellular");
        // A unicom token failure is reported with errorType 3, the access-code step, not 2.
        assertError(authToken(service), "1103", "unicom", 3);
    }

    @Test
    public void cancelDropsAnAnswerNotYetDelivered() {
        IOnekeyLoginService service = service();
        Answer answer = new Answer();
        service.getPhoneInfo(answer);
        // cancel comes before idle(): the answer is already posted but not yet run, and must never
        // reach the callback.
        service.cancel();
        idle();
        assertEquals(0, answer.count);
    }

    @Test
    public void monitorEventsCarryTheCallbacksExtraFields() throws Exception {
        Answer answer = new Answer();
        // The extra carrier field shows that the service's own value wins over the callback's,
        // while scene passes through unchanged.
        answer.extra.put("scene", "login").put("carrier", "overwritten");
        service().getPhoneInfo(answer);
        idle();
        // A phone-info request sends exactly these four events, in this order.
        assertEquals(List.of("one_click_carrier_response", "one_click_network_response",
                "one_click_number_request_send", "one_click_number_request_response"), events);
        JSONObject result = eventParams.get(3);
        assertEquals("login", result.getString("scene"));
        assertEquals("china_mobile", result.getString("carrier"));
        assertEquals(1, result.getInt("result_value"));
        assertEquals("cellular", result.getString("network_type"));
    }

    @Test
    public void preChecksRunInOrderBeforeTheSdk() throws Exception {
        OnekeySettingManager.instance().updateSettings(new JSONObject("{cm_enable:false}"));
        setDevice(app, "46000", "13812345678", "wifi");
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Answer noConfig = new Answer();
        // A config with no carriers fails with -3 even though cm_enable is false, so the config
        // check runs first. Then come disabled (-5), mobile data required but on wifi (-6) and
        // READ_PHONE_STATE missing (-7).
        service(new OnekeyLoginConfig()).getPhoneInfo(noConfig);
        assertError(noConfig, "-3", "mobile", 1);

        IOnekeyLoginService service = service();
        Answer disabled = new Answer();
        service.getPhoneInfo(disabled);
        assertError(disabled, "-5", "mobile", 1);

        OnekeySettingManager.instance().updateSettings(new JSONObject("{cm_enable:true}"));
        Answer noData = new Answer();
        service.getPhoneInfo(noData);
        assertError(noData, "-6", "mobile", 1);

        setDevice(app, "46000", "13812345678", "cellular");
        Answer noPermission = new Answer();
        service.getPhoneInfo(noPermission);
        assertError(noPermission, "-7", "mobile", 1);
        // No request event was sent for any of the refusals above, so they all came before the SDK
        // was called.
        assertFalse(events.contains("one_click_number_request_send"));

        OnekeySettingManager.instance().updateSettings(new JSONObject("{need_cm_data_mobile:false}"));
        setDevice(app, "46000", "13812345678", "wifi");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertError(phoneInfo(service), "200102", "mobile", 1);
    }

    @Test
    public void telecomTokenReusesThePhoneInfoAccessCodeOnce() {
        setDevice(app, "46003", "13312345678", "cellular");
        IOnekeyLoginService service = service();
        // The access code from phone info is returned by the next token request without the masked
        // number. The request after that goes to the carrier again and gets the number back.
        String accessCode = phoneInfo(service).bundle.getString("access_token");
        Bundle cached = assertSuccess(authToken(service), "telecom_v2");
        assertEquals(accessCode, cached.getString("access_token"));
        assertFalse(cached.containsKey("security_phone"));
        Bundle fresh = assertSuccess(authToken(service), "telecom_v2");
        assertEquals("133****5678", fresh.getString("security_phone"));
    }

    @Test
    public void unicomTokenUsesTheCachedAccessCodeOnceThenTwoSteps() {
        setDevice(app, "46001", "13012345678", "cellular");
        IOnekeyLoginService service = service();
        assertSuccess(phoneInfo(service), "unicom");
        // Changing the line number makes the access code cached by phone info fail once with 1110.
        // The next token request then runs both steps afresh and succeeds.
        setDevice(app, "46001", "13087654321", "cellular");
        Answer cached = authToken(service);
        assertError(cached, "1110", "unicom", 2);
        assertEquals("invalid access code", cached.error.platformErrorMsg);
        assertSuccess(authToken(service), "unicom");
    }

    @Test
    public void unicomTimeoutAnswersOnceAndDropsTheLateAnswer() throws Exception {
        setDevice(app, "46001", "13012345678", "wifi");
        IOnekeyLoginService service = service();
        // Nothing is delivered until 3000 ms of simulated time pass. Then comes a single -8 error
        // with errorType 3, along with a token response event whose duration equals the timeout.
        Answer silent = authToken(service);
        assertEquals(0, silent.count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertError(silent, "-8", "unicom", 3);
        JSONObject timeoutEvent = eventParams.get(events.size() - 1);
        assertEquals("one_click_login_token_response", events.get(events.size() - 1));
        assertEquals(3000, timeoutEvent.getLong("duration"));

        setDevice(app, "46001", "13012345678", "cellular");
        // Moves the clock past the timeout while the request is still inside the monitor call. The
        // timeout answers first, and the carrier's later answer is dropped: exactly one -8 error,
        // with errorType 1 for phone info.
        onEvent = event -> {
            if (event.equals("one_click_number_request_send")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            }
        };
        Answer late = phoneInfo(service);
        assertError(late, "-8", "unicom", 1);
    }

    @Test
    public void resultDroppedAfterCancelDuringTheRequest() {
        IOnekeyLoginService service = service();
        // cancel runs while the token request is in progress. The response event is still sent but
        // the callback gets nothing, and a later request on the same service answers normally.
        onEvent = event -> {
            if (event.equals("one_click_login_token_send")) {
                service.cancel();
            }
        };
        Answer answer = authToken(service);
        assertEquals(0, answer.count);
        assertEquals("one_click_login_token_response", events.get(events.size() - 1));
        assertSuccess(phoneInfo(service), "mobile");
    }
}
