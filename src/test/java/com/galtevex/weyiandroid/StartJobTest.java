/*
 * One parameterized test per account status: it sets up the server state, starts SplashActivity,
 * and checks which screen the splash opens and with which extras. Status 0 uses no account at all;
 * any other status gets a new signed-in provider, and the "in service" row also gets an accepted
 * request.
 */
package com.galtevex.weyiandroid;

import static com.galtevex.weyiandroid.AppTestHelper.backend;
import static com.galtevex.weyiandroid.AppTestHelper.call;
import static com.galtevex.weyiandroid.AppTestHelper.newEmail;
import static com.galtevex.weyiandroid.AppTestHelper.provider;
import static com.galtevex.weyiandroid.AppTestHelper.signIn;
import static com.galtevex.weyiandroid.AppTestHelper.started;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collection;

/** Job "start and route": the splash loads the labels, asks GET Provider and opens the screen for the account's status. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartJobTest
{
    /**
     * The name shows both the status and the third column, so the two 999 rows can be told apart.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "status {0} {2}")
    public static Collection<Object[]> statuses()
    {
        // Each row is a status, the expected screen, and a text that puts the account in service
        // when it is not empty; statuses 4 and 5 both lead to LanguageSkillActivity.
        return Arrays.asList(new Object[][] {
                {0, StartActivity.class, ""}, {1, RegistrationActivity.class, ""}, {2, CodeVerificationActivity.class, ""},
                {3, ProfileActivity.class, ""}, {4, LanguageSkillActivity.class, ""}, {5, LanguageSkillActivity.class, ""},
                {6, ServiceActivity.class, ""}, {999, MainPageActivityLite.class, ""},
                {999, MainPageActivityLite.class, "in service"}});
    }

    private final int m_status;
    private final Class<? extends Activity> m_screen;
    private final boolean m_inService;

    public StartJobTest(int status, Class<? extends Activity> screen, String inService)
    {
        m_status = status;
        m_screen = screen;
        // Any non-empty third column counts as in service.
        m_inService = !inService.isEmpty();
    }

    @Test
    public void splashOpensTheScreenForTheStatus() throws Exception
    {
        backend();
        String token = null;
        if (m_status > 0) signIn(token = provider(newEmail(), m_status)); // status 0: a new install, no account yet
        if (m_inService)
        {
            // The provider goes online, then a request for this provider's address is made and
            // accepted, so the account is in service when the splash starts.
            JSONObject me = call("GET", "Provider", token, null);
            call("PUT", "Provider/OnlineStatus/1", token, new JSONObject().put("ProviderOnlineStatusCodeId", 1));
            int id = call("POST", "/Control/Request", null, new JSONObject().put("RequestTypeCodeId", 1).put("ServiceMethodCodeId", 3)
                    .put("FromLanguageId", 1).put("ToLanguageId", 2).put("ClientName", "Kim").put("Email", me.getString("Email"))).getInt("RequestId");
            call("POST", "Provider/Request/Accept", token, new JSONObject().put("RequestId", id).put("RequestTypeCodeId", 1).put("ServiceMethodCodeId", 3));
        }

        Robolectric.buildActivity(SplashActivity.class).setup();
        // started() gives the intent the splash used to open the expected screen.
        Intent next = started(m_screen);

        // The extra is set only when a request is in service.
        assertEquals(m_inService ? "TIS: Request In Service" : null, next.getStringExtra("ProviderInService"));
        // For status 2, the verification screen gets the account's mobile number as extra "1004".
        if (m_status == 2) assertEquals(call("GET", "Provider", token, null).getString("MobilePhone"), next.getStringExtra("1004"));
    }
}
