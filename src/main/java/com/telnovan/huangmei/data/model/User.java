/*
 * A Bmob user with one extra field, loginBy, which loginWithQq sets to "qq" before handing the
 * user to awaitUserUpdate.
 */
package com.telnovan.huangmei.data.model;

import cn.bmob.v3.BmobUser;

public class User extends BmobUser {
    private String loginBy;

    public String getLoginBy() {
        return loginBy;
    }

    public void setLoginBy(String loginBy) {
        this.loginBy = loginBy;
    }
}
