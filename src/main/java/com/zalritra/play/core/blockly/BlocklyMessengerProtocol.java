package com.zalritra.play.core.blockly;

import java.util.Map;

/**
 * Events the Blockly web page reports to the app. AbstractBlocklyMessengerProtocol gives no-op
 * defaults, and BlocklyMessenger forwards each event to all registered observers.
 */
public interface BlocklyMessengerProtocol {

    /**
     * web 执行的代码行数改变
     */
    void didBlocklyProgressWithIndex(int index, Map currentBlockInfo, Integer total);

    /**
     * web 即将开始向后台传回即将执行的指令
     */
    void willBlocklyTaskStart();

    /**
     * web 结束向后台传回即将执行的指令
     */
    void didBlocklyTaskEnd();

    /**
     * web 已经向后台传回所有即将执行的指令，可开始执行
     * @param type              web图形
     */
    void didBlocklyGenCmdsWhthType(String type);

    /**
     * web 执行，重新加载
     * @param type              重新加载的图形
     */
    void didBlocklyLoadWebFromXmlWithType(String type);

    /**
     * web 执行状态改变
     */
    void didBlocklyTaskRunStateChange();

    /**
     * web 告知 app 所使用的xml
     * @param hasData           web 中是否有数据
     */
    void didBlocklyGenWebXml(String xml, String hasData);

    /**
     * web 告知 app 项目是否完成
     * @param isSuccess         是否能够校验成功
     */
    void didBlocklyCheckProXml(String xml, boolean isSuccess);

    /**
     * web 更改了蓝牙连接指令的速度 、 告知app机械臂最大运动速度
     */
    void didBlocklyBleCmdMoveSpeedChange();
}
