/*
 * Wraps fastjson parsing and stores update info as JSON text under the update key of the
 * preferences that AppUtils.init sets.
 */
package app.data.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belredor.photorecovery.bean.Upd;

import app.common.AppUtils;

/**
 * JSON 的解析与保存
 */
public class JsonUtils {

    public static JSONObject parse(String json) {
        return JSON.parseObject(json);
    }

    /**
     * 保存服务器下发的更新信息 (需先 AppUtils.init)
     */
    public static void saveUpdate(Upd upd) {
        AppUtils.prefs.edit().putString("update", JSON.toJSONString(upd)).commit();
    }
}
