/*
 * Loads the activation configuration and passes its data array to KeyBehaviorsUtils.parseDataBean
 * with mode 1. startReqActiveLaunchCfg picks one of three paths. If the persisted activated flag
 * is set, it activates directly. Otherwise a non-empty cached config is parsed. Otherwise a
 * background task requests the server up to three times and caches a successful body, falling back
 * to a default config when all attempts fail. The key keybehaviorv3_active_config is shared by the
 * one writer, handleConfigResponse, and the two readers.
 */
package com.brilavan.track.keybehaviors.manager;

import android.text.TextUtils;

import com.brilavan.core.common.net.HttpClientManager;
import com.brilavan.core.common.net.HttpResponse;
import com.brilavan.core.common.task.TaskManager;
import com.brilavan.core.common.utils.Base64Util;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.jni.UmengNative;
import com.brilavan.track.keybehaviors.utils.KeyBehaviorsUtils;

import org.json.JSONObject;

/**
 * @Desc: 热云激活管理类
 */
public class ReYunActiveManager {

    private static ReYunActiveManager instance;

    private ReYunActiveManager() {
    }

    /**
     * Packs app id, project id, sub-channel and buy id/act into JSON, Base64-encodes it and
     * appends it after value=. If any step throws, it returns an empty string.
     */
    private String buildActiveUrl() {
        String activeUrl = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appid", Utils.get_appid());
            jsonObject.put("pid", Utils.get_prjid());
            jsonObject.put("cha", Utils.getSubChannel());
            jsonObject.put("buy_id", Utils.getBuyID());
            jsonObject.put("buy_act", Utils.getBuyAct());
            activeUrl = Utils.getHostUrl("c", "/v3/reyunLaunch?value=") + Base64Util.encode(jsonObject.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return activeUrl;
    }

    private boolean hasBeenReyunActivated() {
        return MMKVUtils.getBoolean("has_been_reyun_activated", false);
    }

    /**
     * If the cached text is not valid JSON or has no data key, nothing is parsed and no activation
     * is triggered.
     */
    private void parseCachedActiveConfig() {
        try {
            String cachedConfig = MMKVUtils.getString("keybehaviorv3_active_config", "");
            LogUtil.d("track-keybehavior_t", "解析历史缓存的激活配置: " + cachedConfig);
            JSONObject jsonObject = new JSONObject(cachedConfig);
            if (jsonObject.has("data")) {
                KeyBehaviorsUtils.getInstance().parseDataBean(jsonObject.optJSONArray("data"), 1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a TaskManager proxy with three attempts. Example: each non-200 lowers retryCount
     * 3→2→1→0 and sleeps 2 s, including after the last failure. So about 6 s pass before
     * loadFallbackConfig. The URL is rebuilt on every attempt.
     */
    private void requestActiveConfigWithRetry() {
        TaskManager.getInstance().runProxy(new Runnable() {
            public void run() {
                try {
                    int retryCount = 3;
                    HttpResponse responseEntity;
                    int code;
                    while (retryCount > 0) {
                        // One request event is sent per attempt, so three failures produce three
                        // request events and three fail events.
                        UmengNative.event("sdk_track_cfg_req");
                        String activeUrl = buildActiveUrl();
                        responseEntity = HttpClientManager.getInstance().getDataByUrlsync(activeUrl);
                        code = responseEntity.getCode();
                        LogUtil.d("track-keybehavior_t", "开始请求服务端激活配置,url: " + activeUrl + " ,code: " + code + " ,body: " + responseEntity.getBody());
                        if (code == 200) {
                            UmengNative.event("sdk_track_cfg_resp");
                            // Only code 200 counts as success; the task returns here, even if the
                            // body then fails to parse.
                            handleConfigResponse(responseEntity);
                            return;
                        }
                        UmengNative.event("sdk_track_cfg_resp_fail");
                        --retryCount;
                        Thread.sleep(2000L);
                    }
                    loadFallbackConfig();
                } catch (Throwable e) {
                    LogUtil.e("track-keybehavior", "请求服务端激活配置 Throwable: " + e);
                    triggerReYunActivation();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every direct-activation path comes through here with the argument true.
     */
    private void triggerReYunActivation() {
        KeyBehaviorsUtils.getInstance().ryActivate(true);
    }

    public static ReYunActiveManager getInstance() {
        if (null == instance) {
            instance = new ReYunActiveManager();
        }
        return instance;
    }

    public void initialize() {
        startReqActiveLaunchCfg();
        LogUtil.d("track-keybehavior", "激活管理类初始化成功!,等待激活配置解析完成...");
    }

    /**
     * 开始请求激活配置
     */
    public void startReqActiveLaunchCfg() {
        // The activated flag outranks the cache, so once it is set, neither the cache nor the
        // server is consulted.
        if (!hasBeenReyunActivated()) {
            // On a cache hit no request is made, so a cached config is never refreshed by this
            // method.
            if (hasCachedActiveConfig()) {
                parseCachedActiveConfig();
            } else {
                requestActiveConfigWithRetry();
            }
        } else {
            LogUtil.d("track-keybehavior", "本地已经激活过，直接触发热云激活...");
            triggerReYunActivation();
        }
    }

    /**
     * Fetches a default config from Utils.get_ddCfg, with a fixed key and a fixed second argument.
     * An empty result activates directly. A non-empty result without data does nothing. The
     * fallback is never written to the cache.
     */
    private void loadFallbackConfig() {
        try {
            String ddCfg = Utils.get_ddCfg("launch" + "https://cfg.sdk-host.example/getDefaultByReyunCfg", "track999999");
            LogUtil.d("track-keybehavior_t", "激活配置配置请求已重试过三次，开始获取兜底配置: " + ddCfg);
            if (!TextUtils.isEmpty(ddCfg)) {
                JSONObject jsonObject = new JSONObject(ddCfg);
                if (jsonObject.has("data")) {
                    KeyBehaviorsUtils.getInstance().parseDataBean(jsonObject.optJSONArray("data"), 1);
                }
            } else {
                LogUtil.d("track-keybehavior_t", "激活兜底配置为空，直接触发激活.");
                triggerReYunActivation();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty string counts as no cache, so the default value of getString means the cache is
     * absent.
     */
    private boolean hasCachedActiveConfig() {
        String val = MMKVUtils.getString("keybehaviorv3_active_config", "");
        if (!TextUtils.isEmpty(val)) {
            LogUtil.d("track-keybehavior_t", "激活配置有历史缓存: " + val);
            return true;
        }
        return false;
    }

    /**
     * A 200 body is cached only when it parses and has data. Otherwise nothing is stored and the
     * next start requests again.
     */
    private void handleConfigResponse(HttpResponse responseEntity) {
        try {
            String body = responseEntity.getBody();
            JSONObject jsonObject = new JSONObject(body);
            if (jsonObject.has("data")) {
                UmengNative.event("sdk_track_cfg_parse_succ");
                // The cache is written before parseDataBean runs, so the body stays cached even if
                // its data array is later rejected.
                MMKVUtils.putString("keybehaviorv3_active_config", body);
                KeyBehaviorsUtils.getInstance().parseDataBean(jsonObject.optJSONArray("data"), 1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
