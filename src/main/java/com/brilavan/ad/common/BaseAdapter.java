/*
 * Routes ad requests to per-format agents by the type string in an ADParam, with a subclass
 * supplying the platform-specific agents through the public agent fields. loadAD, openAD, closeAD
 * and clearTimeOutAd each switch on that type and call the matching agent. They silently skip a
 * format whose agent is null and mark an unrecognised type as a load failure through
 * setStatusLoadFail. loadAD also waits on SDK initialisation and on delayLoadAdTime by reposting
 * itself through HandlerUtil until both allow a load. The lifecycle and Application hooks are
 * empty defaults for subclasses to override.
 */
package com.brilavan.ad.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.brilavan.ad.agent.BaseAd;
import com.brilavan.ad.agent.BaseBannerAgent;
import com.brilavan.ad.agent.BaseInitAgent;
import com.brilavan.ad.agent.BaseIntersitialAgent;
import com.brilavan.ad.agent.BaseMsgAgent;
import com.brilavan.ad.agent.BaseRewardVideoAgent;
import com.brilavan.ad.agent.BaseSplashAgent;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.core.common.utils.HandlerUtil;
import com.brilavan.core.common.utils.LogUtil;

/**
 * 广告平台适配基类,每个平台之间的广告适配都必须继承这个类
 */
public abstract class BaseAdapter {
    /**
     * Set during field initialisation by a virtual call, so a subclass override of getLogTag runs
     * before that subclass's own fields are initialised and should return a constant.
     */
    public String TAG=getLogTag();

    /**
     * These agents stay null unless a subclass assigns them; every dispatch method checks for null
     * and then does nothing for that format.
     */
    public BaseInitAgent baseInitAgent = null;
    public BaseBannerAgent baseBannerAgent = null;
    public BaseMsgAgent baseMsgAgent = null;
    public BaseRewardVideoAgent baseRewardVideoAgent = null;
    public BaseSplashAgent baseSplashAgent = null;
    public BaseIntersitialAgent baseIntersitialAgent = null;

    /**
     * Counted in seconds, since loadAD multiplies it by 1000, and loadAD only reaches loadAdByType
     * while this is 0.
     */
    private int delayLoadAdTime =0;/**  广告sdk初始化成功后，延迟loadAd的时间*/
    /**
     * 获取log 标签TAG
     * @return
     */
    public String getLogTag(){
        // Uses BaseAdapter.class rather than getClass(), so every subclass that does not override
        // this logs under "BaseAdapter".
        return BaseAdapter.class.getSimpleName();
    }


    /**
     * Application#attachBaseContext
     * @param application
     * @param context
     */
    public void applicationAttachBaseContext(Application application, Context context) {

    }

    /**
     * Application#onCreate
     * @param application
     */
    public void applicationOnCreate(Application application) {

    }

    /**
     * 检测是否支持这个类型广告
     * @param mXmAdEcpm
     */
    public abstract void checkAD(ADParam mXmAdEcpm);

    /**
     * 广告平台名称
     * @return
     */
    public abstract String getName();

    /**
     * 初始化广告
     */
    public boolean init(Activity activity) {
        // The default reports success without doing any setup.
        return  true;
    }

    /**
     * 加载广告
     *
     * @param mXmAdEcpm
     */
    public void loadAD(final ADParam mXmAdEcpm) {
        LogUtil.i(TAG, "loadAD type " + mXmAdEcpm.getType());
        String adType = mXmAdEcpm.getType();
        // Defers when an init agent exists but has not succeeded, or when a load delay is set; the
        // retry re-runs this whole check, so a deferred call may be deferred again.
        if ((baseInitAgent != null &&!baseInitAgent.isInitSuccess)||delayLoadAdTime!=0 ){
            LogUtil.i(TAG, mXmAdEcpm.getPlatformName() + " sdk init not finish or init fail " + mXmAdEcpm.getType());
            Runnable runnable= new Runnable() {
                public void run() {
                    BaseAdapter.this.loadAD(mXmAdEcpm);
                }
            };
            long delayTime=2000;
            // With an init agent still pending the wait is 2000 ms; otherwise only the delay
            // caused the deferral, so a delayLoadAdTime of 3 gives 3000 ms.
            if(baseInitAgent == null || baseInitAgent.isInitSuccess){
                delayTime=delayLoadAdTime*1000;
            }
            // No retry count is kept, so the same ADParam is reposted every 2 s for as long as
            // initialisation has not succeeded.
            HandlerUtil.postDelayed(runnable, delayTime);
            return;
        }
        // Reached only when there is no init agent or it has succeeded, and the load delay is 0.
        loadAdByType(adType,mXmAdEcpm);
    }

    /**
     * Only starts SDK initialisation with the source parameters when an init agent exists and has
     * not yet succeeded; it loads no ad itself.
     */
    public void loadAdSource(ADSourceParam param) {
        if (baseInitAgent != null && !baseInitAgent.isInitSuccess) {
            baseInitAgent.initSdk(param, new BaseInitAgent.InitListener() {
                @Override
                public void onInitSuccess() {

                }

                @Override
                public void onInitFail() {

                }
            });
        }
    }

    /**
     * All native-style formats (natSplash, yuans, msg, draw, icon, miniVideo) go to baseMsgAgent,
     * and plaque and plaqueVideo share baseIntersitialAgent; any type not listed here, such as
     * natBanner, falls through to the failure branch.
     */
    private void loadAdByType(String adType,ADParam mXmAdEcpm){
        switch (adType) {
            case "natSplash": {
                if(baseMsgAgent !=null)
                    baseMsgAgent.loadNatSplash(mXmAdEcpm);
                break;
            }
            case "banner": {
                if(baseBannerAgent !=null)
                    baseBannerAgent.loadBanner(mXmAdEcpm);
                break;
            }
            case "video": {
                if(baseRewardVideoAgent !=null)
                    baseRewardVideoAgent.loadRewardVideo(mXmAdEcpm);
                break;
            }
            case "yuans": {
                if(baseMsgAgent !=null)
                    baseMsgAgent.loadYuansMsg(mXmAdEcpm);
                break;
            }
            case "msg": {
                if(baseMsgAgent !=null)
                    baseMsgAgent.loadMsg(mXmAdEcpm);
                break;
            }
            case "draw": {
                if(baseMsgAgent !=null)
                    baseMsgAgent.loadDraw(mXmAdEcpm);
                break;
            }
            case "icon": {
                if(baseMsgAgent !=null)
                    baseMsgAgent.loadIcon(mXmAdEcpm);
                break;
            }
            case "plaque": {
                if(baseIntersitialAgent !=null)
                    baseIntersitialAgent.loadInterstitial(mXmAdEcpm);
                break;
            }
            case "plaqueVideo": {
                if(baseIntersitialAgent !=null)
                    baseIntersitialAgent.loadInterstitialVideo(mXmAdEcpm);
                break;
            }
            case "miniVideo": {
                if(baseMsgAgent !=null)
                    baseMsgAgent.loadIcon(mXmAdEcpm);
                break;
            }
            case "splash": {
                if(baseSplashAgent !=null)
                    baseSplashAgent.loadSplash(mXmAdEcpm);
                break;
            }
            default: {
                // The error code is left empty; only the message tells the caller the type had no
                // route.
                mXmAdEcpm.setStatusLoadFail("", "Didn't find this type");
            }
        }
    }

    /**
     * 获取原生广告
     *
     * @param mXmAdEcpm
     */
    public NativeAdData getNativeAd(final ADParam mXmAdEcpm) {
        // The base class provides no native ad; subclasses that support native formats override
        // this.
        return null;
    }

    /**
     * 加载并播放广告
     *
     * @param mXmAdEcpm
     */
    public void loadAndShowAD(final ADParam mXmAdEcpm) {

    }

    /**
     * 打开播放广告
     *
     * @param mXmAdEcpm
     */
    public void openAD(final ADParam mXmAdEcpm,ADContainer mADContainer) {
        // Only banner and splash receive the container; natSplash is accepted but does nothing,
        // and native types such as msg or icon reach the failure branch.
        LogUtil.i(TAG, "loadAD type " + mXmAdEcpm.getType());
        String adType = mXmAdEcpm.getType();
        switch (adType) {
            case "natSplash": {
                break;
            }
            case "banner": {
                if (baseBannerAgent != null)
                    baseBannerAgent.openBanner(mXmAdEcpm, mADContainer);
                break;
            }
            case "video": {
                if (baseRewardVideoAgent != null)
                    baseRewardVideoAgent.openRewardVideo(mXmAdEcpm);
                break;
            }
            case "plaque": {
                if (baseIntersitialAgent != null)
                    baseIntersitialAgent.openInterstitial(mXmAdEcpm);
                break;
            }
            case "plaqueVideo": {
                if (baseIntersitialAgent != null)
                    baseIntersitialAgent.openInterstitialVideo(mXmAdEcpm);
                break;
            }
            case "splash": {
                if (baseSplashAgent != null)
                    baseSplashAgent.openSplash(mXmAdEcpm, mADContainer);
                break;
            }
            default: {
                mXmAdEcpm.setStatusLoadFail("", "Didn't find this type");
            }
        }
    }

    /**
     * 关闭播放广告
     *
     * @param mXmAdEcpm
     */
    public void closeAD(final ADParam mXmAdEcpm) {
        // Splash is closed without the ADParam; natSplash and the native message types are not
        // handled here and are marked as failed.
        LogUtil.i(TAG, "loadAD type " + mXmAdEcpm.getType());
        String adType = mXmAdEcpm.getType();
        switch (adType) {
            case "banner": {
                if (baseBannerAgent != null)
                    baseBannerAgent.closeBanner(mXmAdEcpm);
                break;
            }
            case "video": {
                if (baseRewardVideoAgent != null)
                    baseRewardVideoAgent.closeRewardVideo(mXmAdEcpm);
                break;
            }
            case "plaque": {
                if (baseIntersitialAgent != null)
                    baseIntersitialAgent.closeInterstitial(mXmAdEcpm);
                break;
            }
            case "plaqueVideo": {
                if (baseIntersitialAgent != null)
                    baseIntersitialAgent.closeInterstitialVideo(mXmAdEcpm);
                break;
            }
            case "splash": {
                if (baseSplashAgent != null)
                    baseSplashAgent.closeSplash();
                break;
            }
            default: {
                mXmAdEcpm.setStatusLoadFail("", "Didn't find this type");
            }
        }
    }

    /**
     * 清理因超时或者失败多余的缓存
     *
     * @param mXmAdEcpm
     */
    public void clearTimeOutAd(final ADParam mXmAdEcpm) {
        // Removes the agent's cached ad object keyed by the ADParam id; plaque and plaqueVideo
        // share one cache, and natBanner, natPlaque and natVideo, which loadAdByType never routes,
        // are still cleared through baseMsgAgent.
        LogUtil.i(TAG, "clear type " + mXmAdEcpm.getType());
        String adType = mXmAdEcpm.getType();
        switch (adType) {
            case "splash": {
                if (baseSplashAgent != null)
                    baseSplashAgent.removeAdObjectById(mXmAdEcpm.getId());
                break;
            }
            case "banner": {
                if (baseBannerAgent != null)
                    baseBannerAgent.removeAdObjectById(mXmAdEcpm.getId());
                break;
            }
            case "yuans":
            case "natBanner":
            case "natPlaque":
            case "natVideo":
            case "draw":
            case "icon":
            case "msg":
            case "miniVideo": {
                if (baseMsgAgent != null)
                    baseMsgAgent.removeAdObjectById(mXmAdEcpm.getId());
                break;
            }
            case "video": {
                if (baseRewardVideoAgent != null)
                    baseRewardVideoAgent.removeAdObjectById(mXmAdEcpm.getId());
                break;
            }
            case "plaque":
            case "plaqueVideo": {
                if (baseIntersitialAgent != null)
                    baseIntersitialAgent.removeAdObjectById(mXmAdEcpm.getId());
                break;
            }
            default: {
                mXmAdEcpm.setStatusLoadFail("", "Didn't find this type");
            }
        }
    }

    public void openSplash(String platform ,String appid ,String unitid,String source) {
        if(baseSplashAgent!=null){
            // The init agent is handed over before coolLoadSplash runs, so the cold-start splash
            // can see the current initialisation state.
            baseSplashAgent.mBaseInitAgent=baseInitAgent;
            this.baseSplashAgent.coolLoadSplash(platform ,appid ,unitid,source);
        }else{
            LogUtil.d(TAG,"冷启动开屏打开失败，baseSplash is null");
        }
    }

    /**
     * Lifecycle hooks are empty defaults; onBackPressed returns false unless a subclass overrides
     * it.
     */
    public void onPause() {

    }

    public void onResume() {

    }

    public void onDestroy() {

    }

    public boolean onBackPressed() {
        return false;
    }

    public int getDelayLoadAdTime() {
        return delayLoadAdTime;
    }
    /**
     * Resetting this to 0 lets loadAD retries already posted go through to loadAdByType on their
     * next run.
     */
    public void setDelayLoadAdTime(int delayLoadAdTime) {
        this.delayLoadAdTime = delayLoadAdTime;
    }
}
