/*
 * Checks and sets a single device password kept in the app's SharedPreferences under the key
 * "password". login compares a supplied password against the stored one. register writes a new
 * password, gated by the current one when one is already stored. Both methods read the value fresh
 * on each call, so a register is seen by the next login.
 */
package link.qingzhou.pad.controller;

import android.content.SharedPreferences;
import android.util.Log;

import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

import link.qingzhou.andserver.error.BusinessException;
import link.qingzhou.andserver.error.EmBussinessError;
import link.qingzhou.andserver.response.CommonReturnType;
import link.qingzhou.common.utils.SharedPreferencesUtils;
import link.qingzhou.common.utils.StringUtils;
import link.qingzhou.pad.MyApp;

public class UserController {
    private static String TAG = "UserController";

    public CommonReturnType login(String password, HttpRequest request, HttpResponse response) {
        Log.d(TAG, "进入接口调用====>");
        SharedPreferences sp = SharedPreferencesUtils.get(MyApp.getAppContext());
        // An empty default means "no password stored". This is how an absent key is told apart
        // from a set one.
        String devicePw = sp.getString("password", "");
        // With no stored password, login always fails with LOGIN_1_ERROR, whatever is supplied.
        if(StringUtils.isEmpty(devicePw))
            throw new BusinessException(EmBussinessError.LOGIN_1_ERROR);
        // The comparison is exact and case-sensitive. A mismatch throws LOGIN_2_ERROR.
        if(!devicePw.equals(password))
            throw new BusinessException(EmBussinessError.LOGIN_2_ERROR);

        return CommonReturnType.create("ok");
    }

    /** 已设置密码时，须带上原密码 oldPassword 才能改 */
    public CommonReturnType register(String password, String oldPassword){
        SharedPreferences sp = SharedPreferencesUtils.get(MyApp.getAppContext());
        String devicePw = sp.getString("password", "");
        // When nothing is stored yet, any oldPassword, including null, passes, so the first call
        // sets the password freely.
        if(!StringUtils.isEmpty(devicePw) && !devicePw.equals(oldPassword))
            throw new BusinessException(EmBussinessError.LOGIN_2_ERROR);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        sp.edit().putString("password", password).apply();
        return CommonReturnType.create("success");
    }

}
