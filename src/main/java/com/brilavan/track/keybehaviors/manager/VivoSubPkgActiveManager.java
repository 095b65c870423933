/*
 * Resolves the vivo buy channel before the ReYun activation config is requested. Unless the
 * persisted vivo flag is set, it registers a channel-source listener on the vivo pay service. That
 * listener caches the raw source and, if it is non-empty, starts a background query with up to
 * four attempts. A ret of 0 applies the attribution; any other ret is reported as a tracking
 * event. Both outcomes then call ReYunActiveManager.startReqActiveLaunchCfg. That call is skipped
 * only when every attempt fails, the body is null or the task throws.
 */
package com.brilavan.track.keybehaviors.manager;

import android.text.TextUtils;

import com.brilavan.core.common.net.HttpClientManager;
import com.brilavan.core.common.net.HttpResponse;
import com.brilavan.core.common.router.ManagerService;
import com.brilavan.core.common.router.listener.channel.ChannelSourceListener;
import com.brilavan.core.common.task.TaskManager;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.tj.TJManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * @Desc: vivo卡激活管理类
 */
public class VivoSubPkgActiveManager {

    private static VivoSubPkgActiveManager instance;

    private VivoSubPkgActiveManager() {
    }

    private void setupChannelSource() {
        if (!hasBeenVivoActivated()) {
            // The payVivoService field is used here without a null check.
            ManagerService.payVivoService.addChannelSourceParamsListener(new ChannelSourceListener() {
                @Override
                public void onResult(String channelSourceInfo) {
                    // The raw source is stored even when it is empty.
                    MMKVUtils.putString("MMKV_VIVO_CHANNELSOURCEINFO", channelSourceInfo);
                    LogUtil.d("track-keybehavior_va", "vivo卡激活回调触发，channelSourceInfo: " + channelSourceInfo);
                    // An empty source skips the channel query and goes straight to the ReYun
                    // request.
                    if (!TextUtils.isEmpty(channelSourceInfo)) {
                        queryVivoChannelInfo(channelSourceInfo);
                    } else {
                        ReYunActiveManager.getInstance().startReqActiveLaunchCfg();
                    }
                }
            });
        } else {
            LogUtil.d("track-keybehavior_va", "vivo分包有历史channel值，直接请求热云激活配置.");
            ReYunActiveManager.getInstance().startReqActiveLaunchCfg();
        }
    }

    public static VivoSubPkgActiveManager getInstance() {
        if (null == instance) {
            instance = new VivoSubPkgActiveManager();
        }
        return instance;
    }

    public void initialize() {
        setupChannelSource();
        LogUtil.d("track-keybehavior", "vivo分包激活管理类初始化成功!");
    }

    /**
     * Only channel and accountId reach setBuyChannel; adId, campaignId and timestamp are only
     * reported. Missing keys become empty strings through optString. If msg is not JSON, nothing
     * is set.
     */
    private void applyVivoAttribution(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String accountId = jsonObject.optString("accountId");
            String adId = jsonObject.optString("adId");
            String campaignId = jsonObject.optString("campaignId");
            String channel = jsonObject.optString("channel");
            String timestamp = jsonObject.optString("timestamp");
            CoreManager.getInstance().setBuyChannel(channel, accountId, 0);
            MMKVUtils.getMMKV().putString("_sdk_query", msg);
            reportAttributionEvent(accountId, adId, campaignId, channel, timestamp);
            // The flag is set last, so a throw in an earlier step leaves it unset and the listener
            // path runs again on the next start.
            MMKVUtils.putBoolean("has_been_vivo_activated", true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends all five attribution values as one vivo_attribute_config event; errors are only
     * printed.
     */
    private void reportAttributionEvent(String accountId, String adId, String campaignId, String channel, String timestamp) {
        try {
            HashMap<String, String> eventParams = new HashMap<>();
            eventParams.put("accountId", accountId);
            eventParams.put("adId", adId);
            eventParams.put("campaignId", campaignId);
            eventParams.put("channel", channel);
            eventParams.put("timestamp", timestamp);
            TJManager.getInstance().event(CoreManager.getInstance().getContext(), "vivo_attribute_config", eventParams);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: each non-200 lowers retryCount 4→3→2→1→0, with a 2 s sleep each time. After the
     * fourth failure the loop ends with no ReYun request. channelInfo is appended to the URL as it
     * is.
     */
    private void queryVivoChannelInfo(String channelInfo) {
        TaskManager.getInstance().runProxy(new Runnable() {
            public void run() {
                int retryCount = 4;
                while (retryCount > 0) {
                    try {
                        String url = Utils.getHostUrl("r", "/vivo/channel/info/query?channelInfo=") + channelInfo;
                        HttpResponse response = HttpClientManager.getInstance().getDataByUrlsync(url);
                        LogUtil.d("track-keybehavior_va", "vivo渠道获取url: " + url);
                        if (response.getCode() != 200) {
                            --retryCount;
                            Thread.sleep(2000L);
                            LogUtil.d("track-keybehavior_va", "vivo请求渠道网络异常，进行重试拉取...");
                        } else {
                            String body = response.getBody();
                            LogUtil.d("track-keybehavior_va", "vivo渠道服务端返回body: " + body);
                            // A null body ends the task without the ReYun request.
                            if (body != null) {
                                JSONObject jsonObject = new JSONObject(body);
                                int ret = jsonObject.optInt("ret");
                                String msg = jsonObject.optString("msg");
                                // optInt returns 0 when ret is missing, so a body without ret is
                                // treated as success.
                                if (ret == 0) {
                                    applyVivoAttribution(msg);
                                } else {
                                    // On a non-zero ret, the raw msg string is sent as the event
                                    // value instead of a parameter map.
                                    TJManager.getInstance().event(CoreManager.getInstance().getContext(), "vivo_attribute_config", msg);
                                }
                                // The ReYun request follows either outcome of ret.
                                ReYunActiveManager.getInstance().startReqActiveLaunchCfg();
                                return;
                            }
                            return;
                        }
                    } catch (Throwable e) {
                        // Any throw, such as bad JSON or an interrupted sleep, ends the task
                        // without further retries or the ReYun request.
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
    }

    private boolean hasBeenVivoActivated() {
        return MMKVUtils.getBoolean("has_been_vivo_activated", false);
    }
}
