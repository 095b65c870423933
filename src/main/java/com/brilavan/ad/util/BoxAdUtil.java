/*
 * Keeps a daily counter of opened chest boxes in MMKV and opens a chest box page. isNextDay resets
 * the counter once 24 hours have passed since the stored base time. showBoxActivity reads box_info
 * from the custom JSON and adds the position name and the box limits from the native ad config. It
 * then registers a listener and hands the merged JSON to the chest box service.
 */
package com.brilavan.ad.util;

import android.text.TextUtils;

import com.brilavan.core.common.router.ManagerService;
import com.brilavan.core.common.router.listener.ChestBoxListener;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.kinetic.jni.ADNative;

import org.json.JSONObject;

public class BoxAdUtil {

    private static String TAG = "BoxAdUtil";

    //重置宝箱数量
    public static void isNextDay() {
        // A missing date defaults to 0, so the first call always resets the counter and stores the
        // current time.
        long tempBoxData = MMKVUtils.getLong("box_cur_date", 0);
        long time = System.currentTimeMillis();
        // The window is a rolling 24 hours from the last reset, not a calendar day: after a reset
        // at 10:00, a call at 09:59 next day keeps the count and one at 10:00 clears it.
        if (time >= tempBoxData + 86400000) {
            MMKVUtils.putInt("box_open_count", 0);
            MMKVUtils.putLong("box_cur_date", time); //以本地首次时间为基准
        }
    }

    public static void showBoxActivity(String positionName,  String customParam) {
        String custom_param = customParam;
        // Null is logged and returns; an empty string is skipped below without a log.
        if (custom_param == null) {
            LogUtil.d(TAG, "adParam is null");
            return;
        }
        LogUtil.d(TAG, "custom_param: " + custom_param);
        if (!TextUtils.isEmpty(custom_param)) {
            try {
                JSONObject jsonObject = new JSONObject(custom_param);
                String limitInfo = ADNative.getAdConfigLimit();
                LogUtil.d(TAG, "limitInfo: " + limitInfo);
                // "-1" is the fallback when box_info is absent, and in that case no page is
                // opened.
                String pageBoxInfo = jsonObject.optString("box_info", "-1");
                if (!pageBoxInfo.equals("-1")) {
                    JSONObject object = new JSONObject(pageBoxInfo);
                    object.put("position_name", positionName);
                    if (!TextUtils.isEmpty(limitInfo)) {
                        // The limits sit as a JSON string under "params"; if that value is missing
                        // or not an object, the constructor throws, the catch below handles it,
                        // and no page opens.
                        JSONObject limitJson = new JSONObject(new JSONObject(limitInfo).optString("params"));
                        object.put("box_d_limit", limitJson.optString("box_d_limit", ""));
                        object.put("box_a_limit", limitJson.optString("box_a_limit", ""));
                    }
                    // Checked only after the JSON is built, so a missing service discards the
                    // prepared data.
                    if (ManagerService.chestBoxService == null) {
                        LogUtil.d(TAG, "ManagerService.chestBoxService is null");
                        return;
                    }
                    // The listener is registered before openBoxPage so the service holds a
                    // callback when the page opens; all its callbacks are empty.
                    ManagerService.chestBoxService.registerBoxCallback(new ChestBoxListener() {
                        @Override
                        public void onAdShow() {

                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onProgressFinish() {

                        }

                        @Override
                        public void onBoxShow() {

                        }

                        @Override
                        public void onBoxClick() {

                        }

                        @Override
                        public void onBoxClose() {

                        }
                    });
                    LogUtil.d(TAG, "all json data: " + object.toString());
                    ManagerService.chestBoxService.openBoxPage(object.toString());
                }

            } catch (Exception e) {
                // Any JSON error is only printed, so the call ends without opening a page.
                e.printStackTrace(); 
            }
        }
    }
}
