/*
 * Reads the current Configuration through the app-wide MyApplication instance, so callers need no
 * Context.
 */
package cn.pelnevo.toolutils;

import android.content.res.Configuration;

import cn.pelnevo.activity.MyApplication;

/**
 * 本项目用到的工具方法
 */
public final class ToolsFunctionForThisProgect {

    private ToolsFunctionForThisProgect() {

    }

    /** 当前的配置(屏幕方向等). */
    public static Configuration getConfiguration() {
        return MyApplication.getApplication().getResources().getConfiguration();
    }
}
