/*
 * A mutable, serializable pair of user name and password with a no-argument constructor and
 * setters, so it can be filled field by field and handed on anywhere a Serializable is accepted.
 */
package cn.pelnevo.domainbean_model.login;

import java.io.Serializable;

/**
 * 登录成功的账户(用户名和密码), 作为绑定账户传给书城的各个界面.
 */
public class LogonNetRespondBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String user_name;
    private String user_password;

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_password() {
        return user_password;
    }

    public void setUser_password(String user_password) {
        this.user_password = user_password;
    }
}
