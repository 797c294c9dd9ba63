/*
 * A non-instantiable class whose only member type is the empty NetRequestIndex.
 */
package cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton;

/**
 * 业务Bean网络引擎
 */
public final class DomainBeanNetworkEngineSingleton {

    private DomainBeanNetworkEngineSingleton() {

    }

    /**
     * 一次网络请求的索引, 用于取消请求
     */
    public static final class NetRequestIndex {

    }
}
