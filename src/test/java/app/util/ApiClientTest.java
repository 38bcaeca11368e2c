package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belredor.photorecovery.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.common.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Member sync and the SDK calls, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends TestServer {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Message> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg)));
    private Message await() throws InterruptedException {
        waitFor(() -> !replies.isEmpty());
        assertEquals(1, replies.size());
        return replies.remove(0);
    }

    @Test
    public void syncStoresTheMemberOfAPaidDeviceAndClearsItOtherwise() throws Exception {
        server.settings.getJSONObject("appCfg").getJSONObject("cfg").put("login", false);
        server.device("device-1").paid = true;
        server.device("device-1").expires = "2099-12-31";
        ApiClient.syncMember(context, handler);
        assertEquals(200, await().what);
        assertTrue(AppConfig.isVip);
        assertFalse(AppConfig.isLogin);
        assertEquals("2099-12-31", AppUtils.getMember(context).getExpires());

        server.device("device-1").paid = false;
        ApiClient.syncMember(context, handler);
        assertEquals(200, await().what);
        assertNull(AppUtils.getMember(context));
        assertFalse(AppUtils.getAppCfg(context).getCfg().isLogin());
    }

    @Test
    public void syncReportsAnUnreachableServer() throws Exception {
        server.stop();
        ApiClient.syncMember(context, handler);
        assertEquals(505, await().what);
    }

    @Test
    public void postJsonHandsOnTheDataOrTheServersMessage() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", "13912345678");
        ApiClient.postJson(context, handler, AppConfig.url("https://server.example/sdk/api/phone/checkcode"), "POST", params, 211, 511);
        assertEquals(211, await().what);

        params.put("code", "000000x");
        params.put("type", 2);
        ApiClient.postJson(context, handler, AppConfig.url("https://server.example/sdk/api/login"), "post", params, 212, 512);
        Message reply = await();
        assertEquals(512, reply.what);
        assertEquals("验证码错误", reply.obj);
    }

    @Test
    public void theDeviceIdIsKeptOnceMade() {
        AppConfig.deviceId = "";
        String id = ApiClient.getDeviceId(context);
        assertEquals(id, ApiClient.getDeviceId(context));
    }
}
