/*
 * An immutable login request built through a nested Builder. The Builder takes all five values in
 * its constructor and build copies them into a new bean; the private constructor leaves the
 * Builder as the only way to create one, and the bean offers getters but no setters.
 */
package cn.pelnevo.domainbean_model.login;

/**
 * 登录请求参数, Jackson把它写成登录接口的请求体.
 */
public final class LogonNetRequestBean {

    private final String user_name;
    private final String user_password;
    private final String imei;
    private final String province;
    private final String city;

    private LogonNetRequestBean(Builder builder) {
        this.user_name = builder.user_name;
        this.user_password = builder.user_password;
        this.imei = builder.imei;
        this.province = builder.province;
        this.city = builder.city;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_password() {
        return user_password;
    }

    public String getImei() {
        return imei;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public static final class Builder {

        private final String user_name;
        private final String user_password;
        private final String imei;
        private final String province;
        private final String city;

        public Builder(String user_name, String user_password, String imei, String province, String city) {
            this.user_name = user_name;
            this.user_password = user_password;
            this.imei = imei;
            this.province = province;
            this.city = city;
        }

        /**
         * Each call returns a new bean with the same values.
         */
        public LogonNetRequestBean build() {
            return new LogonNetRequestBean(this);
        }
    }
}
