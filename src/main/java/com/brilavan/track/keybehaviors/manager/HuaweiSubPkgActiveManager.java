/*
 * Starts the activation-config flow for Huawei sub-packages. If the persisted Huawei flag is
 * unset, it registers a finish listener on the Huawei tracking service and asks that service to
 * query the channel. The listener then hands off to ReYunActiveManager. If the flag is set, it
 * hands off at once. Nothing happens until initialize is called.
 */
package com.brilavan.track.keybehaviors.manager;

import com.brilavan.core.common.router.ManagerService;
import com.brilavan.core.common.router.listener.HuaweiChannelResultListener;
import com.brilavan.core.common.router.service.TrackHuaweiService;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.MMKVUtils;

/**
 * @Desc: 华为智能分包激活管理类
 */
public class HuaweiSubPkgActiveManager {

    private static HuaweiSubPkgActiveManager instance;

    private HuaweiSubPkgActiveManager() {
    }

    /**
     * The Huawei flag decides between waiting for the channel query and going straight to the
     * ReYun request.
     */
    private void queryHuaweiChannel() {
        if (!hasBeenHuaweiActivated()) {
            TrackHuaweiService tkHuaweiService = ManagerService.tkHuaweiService;
            // When the service is absent, neither the channel query nor the ReYun request runs on
            // this path.
            if (null != tkHuaweiService) {
                // The listener is set before queryChannel, so onFinish has a receiver whenever the
                // query completes.
                tkHuaweiService.setHuaweiChannelResultListener(new HuaweiChannelResultListener() {
                    @Override
                    public void onFinish() {
                        ReYunActiveManager.getInstance().startReqActiveLaunchCfg();
                    }
                });
                ManagerService.tkHuaweiService.queryChannel();
            }
        } else {
            LogUtil.d("track-keybehavior_va", "huawei智能分包有历史缓存channel值，直接请求热云激活配置.");
            ReYunActiveManager.getInstance().startReqActiveLaunchCfg();
        }
    }

    private boolean hasBeenHuaweiActivated() {
        return MMKVUtils.getBoolean("has_been_huawei_activated", false);
    }

    /**
     * Creates the shared instance lazily on the first call, with no locking.
     */
    public static HuaweiSubPkgActiveManager getInstance() {
        if (null == instance) {
            instance = new HuaweiSubPkgActiveManager();
        }
        return instance;
    }

    public void initialize() {
        queryHuaweiChannel();
        LogUtil.d("track-keybehavior", "huawei智能分包激活管理类初始化成功!");
    }

}
