/*
 * Shared integer settings for a two-column waterfall picture layout: pictures per load, a handler
 * message code, total path count and message delay.
 */
package com.briletra.widget;

public class Constants {

    /* 瀑布流列数 */
    public final static int COLUMN_COUNT = 2;

    /* 每次加载图片数目 */
    public final static int PICTURE_COUNT_PER_LOAD = 30;

    /* 改变加载图片状态的信息 */
    public final static int HANDLER_WHAT = 1;

    /* 图片路径的总共数目 */
    public final static int PICTURE_TOTAL_COUNT = 10000;

    /* 处理信息时间间隔 */
    public final static int MESSAGE_DELAY = 200;

}
