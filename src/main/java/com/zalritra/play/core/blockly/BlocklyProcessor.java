/*
 * Runs a Blockly project held in a WebView as Bluetooth commands to the device. Calls into the
 * page go out as javascript: URLs posted to the main thread. The page answers through the
 * messageHandlers interface, and its generation replies are split into a run queue plus menu, play
 * and tip sensor event lists. A 100 ms Timer takes the head of the queue while connected and while
 * no block is in flight; each block sends its command and usually pauses the timer before the
 * next. Event methods put their blocks ahead of the queue, and a delayed check ends the run once
 * the queue and event lists are empty.
 */
package com.zalritra.play.core.blockly;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.core.remote.cmd.IBleResponse;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.IObserver;
import com.zalritra.play.global.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The run methods set state through getInstance() rather than this, so an instance made with the
 * public constructor would still drive the singleton's state.
 */
public class BlocklyProcessor implements IObserver {
    private static final String TAG = "BlocklyProcessor";

    private static BlocklyProcessor instance = null;
    /**
     * Creates the instance lazily on the first call, testing again inside the class lock so two
     * threads racing past the first null test build only one.
     */
    public static BlocklyProcessor getInstance(){
        if (instance == null) {
            synchronized (BlocklyProcessor.class) {
                if (instance == null)
                    instance = new BlocklyProcessor();
            }
        }
        return instance;
    }

    /**
     * Calls addAllObserver, whose body is empty here, so construction registers nothing.
     */
    public BlocklyProcessor(){
        addAllObserver();
    }

    /**
     * Callback receiving the type string the page sent with its reply; used by
     * didLoadProjectWithType and didGenCmds.
     */
    public interface ProcessStringBlock {
        void run(String transAction);
    }

    /**
     * 0 after a stop or a finished run, 1 while the command timer should run, 2 while paused;
     * _pause restarts the timer only in state 1, and the event methods ignore triggers in state 2.
     */
    public int runState;
    /**
     * Every call notifies observers through the messenger, even when the value is unchanged.
     */
    public void setRunState(int state){
        LogUtil.i(TAG, "setRunState = " + state);
        runState = state;
        this.blocklyMessenger.didBlocklyTaskRunStateChange();
    }

    /**
     * Speed passed with move, move_to, base_turn and wrist_turn commands. A set_speed block
     * overwrites it directly, so that path does not notify observers.
     */
    public float bleCmdMoveSpeed = 6000.0f;
    public void setBleCmdMoveSpeed(float speed) {
        this.bleCmdMoveSpeed = speed;
        this.blocklyMessenger.didBlocklyBleCmdMoveSpeedChange();
    }

    public Handler mainHandler;
    public WebView webView;

    public List projects = new ArrayList();
    /**
     * Raw blocks from the last generation reply; separateBlocklys reads it, and stopRun empties
     * it.
     */
    public List currentBlocklyInfos = new ArrayList();
    public List currentFilteredBlocklyInfos = new ArrayList();
    /**
     * The event lists are replaced with new list objects on every separation, so a reference kept
     * from an earlier reply stops seeing updates; stop blocks and the event methods read them.
     */
    public List menuEventBlocklyInfos = new ArrayList();
    public List playEventBlocklyInfos = new ArrayList();
    public List tipSensorEventBlocklyInfos = new ArrayList();
    /**
     * Queue consumed from index 0 by runOneBlocklyCmd, with event blocks inserted at its front.
     */
    public List runningBlocklyInfos = new ArrayList();
    /**
     * Number of blocks with an empty event_type in the last reply; progress is measured against
     * it, and event blocks put in front of the queue never raise it.
     */
    public int totalRunningBlocklyCount;
    /**
     * Latest workspace XML, taken from loadWorkspace, onChanged and genWebProCode replies.
     */
    private String projectXMLString;

    public String currentProjectUUID;
    public String currentDownloadUrl;

    public BlocklyMessenger blocklyMessenger = new BlocklyMessenger();
    public void addObserver(BlocklyMessengerProtocol observer) {
        blocklyMessenger.addObserver(observer);
    }

    public void removeObserver(BlocklyMessengerProtocol observer) {
        blocklyMessenger.removeObserver(observer);
    }

    /**
     * Optional callbacks that run after the observers have been told of the same reply.
     */
    public ProcessStringBlock didLoadProjectWithType;
    public ProcessStringBlock didGenCmds;

    /**
     * Receives the page's replies, each a map carrying a method name and that method's data.
     */
    BlocklyJavascriptInterface mBlocklyJavascriptInterface = new BlocklyJavascriptInterface() {
        @Override
        public void didJsResponseMap(Map dictionary) {
            // Dispatches on the method value; a missing or unknown method only logs.
            String method = (String)dictionary.get("method");

            // Both generation replies must carry the full and the filtered block lists, because
            // addAll throws on a missing one.
            if ("runCodeGenCmds".equals(method) || "genWebProCodeAndGenCmds".equals(method)){
                List blockly_infos = (List) dictionary.get("blockly_infos");
                List filteredBlocklyInfos =  (List) dictionary.get("filteredBlocklyInfos");
                String type = (String) dictionary.get("type");

                currentBlocklyInfos.clear();

                currentBlocklyInfos.clear();
                currentBlocklyInfos.addAll(blockly_infos);


                currentFilteredBlocklyInfos.clear();
                currentFilteredBlocklyInfos.addAll(filteredBlocklyInfos);

                // Separation runs under the processor's lock, the same lock held by
                // runOneBlocklyCmd, the event methods, stopRun and _checkFinish, so their queue
                // reads do not overlap the rebuild.
                synchronized (BlocklyProcessor.this) { separateBlocklys(); }

                LogUtil.i(TAG, "_currentBlocklyInfos = " + currentBlocklyInfos);
                LogUtil.i(TAG, "_currentBlocklyInfos count = " + currentBlocklyInfos.size());

                // Observers hear of the new blocks before the didGenCmds callback runs; neither
                // step starts the run.
                blocklyMessenger.didBlocklyGenCmdsWhthType(type);

                if  (didGenCmds != null){
                    didGenCmds.run(type);
                }
            }
            else if ("loadWorkspace".equals(method)){
                // Stores the loaded XML, then notifies observers and the optional callback with
                // the reply's type.
                projectXMLString = (String) dictionary.get("xml");
                String type = (String) dictionary.get("type");
                blocklyMessenger.didBlocklyLoadWebFromXmlWithType(type);
                if (didLoadProjectWithType != null){
                    didLoadProjectWithType.run(type);
                }
            }
            else if ("onChanged".equals(method)){
                // Edits in the page only refresh the stored XML.
                projectXMLString = (String) dictionary.get("xml");
            }
            else if ("genWebProCode".equals(method)){
                String code = (String) dictionary.get("code");
                projectXMLString = (String) dictionary.get("xml");
                String type = (String) dictionary.get("type");
                LogUtil.i(TAG, "did gen web pro code = " + code);
                // Second step of a two-step generation: the generated code is escaped and sent
                // back to the page's runCodeGenCmds, whose reply then fills the block lists.
                String runCode = String.format("javascript:MobileUtil.runCodeGenCmds(\"%s\", \"%s\")", Global.escape(code), type);
                _webViewLoadUrl(runCode);
            }
            else if ("error".equals(method)){
                // Errors and prints from the page are only logged.
                Object obj = dictionary.get("obj");
                LogUtil.i(TAG, "print error obj = " + obj);
            }
            else if ("print".equals(method)){
                Object obj = dictionary.get("obj");
                LogUtil.i(TAG, "print obj = " + obj);
            }
            else {
                LogUtil.i(TAG, "Unrecognized method");
            }
        }

        // Splits currentBlocklyInfos by event_type into the three event lists and the run queue,
        // and recounts the queue.
        public void separateBlocklys(){
            menuEventBlocklyInfos.clear();
            playEventBlocklyInfos.clear();
            tipSensorEventBlocklyInfos.clear();
            runningBlocklyInfos.clear();

            // The old queue is emptied and then replaced, so the next run holds only this reply's
            // blocks.
            runningBlocklyInfos =  new ArrayList();

            List tempMenus =  new ArrayList();
            List tempPlays =  new ArrayList();
            List tempTipSensor =  new ArrayList();

            totalRunningBlocklyCount = 0;

            for(int i = 0; i < currentBlocklyInfos.size(); i++){
                Map info = (Map) currentBlocklyInfos.get(i);
                String event_type = (String) info.get("event_type");

                LogUtil.i(TAG, String.format("block info = %s", info));
                LogUtil.i(TAG, String.format("block type = %s", info.get("type")));
                LogUtil.i(TAG, String.format("event_type = %s", event_type));

                if ("event_button_pressed".equals(info.get("type"))){
                    LogUtil.i(TAG, String.format("params = %s", info.get("params")));
                    LogUtil.i(TAG, String.format("type = %s", info.get("type")));
                }

                // Menu and play are tested with separate ifs. The tip sensor test below starts its
                // own chain, so menu and play blocks also reach that chain's final else and are
                // logged there.
                if ("menu".equals(event_type))
                {
                    tempMenus.add(info);
                }
                if ("play".equals(event_type))
                {
                    tempPlays.add(info);
                }
                if ("event_tip_sensor".equals(event_type))
                {
                    tempTipSensor.add(info);
                }
                else if (Global.kStringIsEmpty(event_type))
                {
                    runningBlocklyInfos.add(info);
                    totalRunningBlocklyCount = totalRunningBlocklyCount + 1;
                }
                else
                {
                    LogUtil.i(TAG, String.format("event info = %s", info));
                }

            }

            // Copies into new lists replace the event lists rather than refilling the existing
            // ones.
            menuEventBlocklyInfos = new ArrayList(tempMenus);
            playEventBlocklyInfos = new ArrayList(tempPlays);
            tipSensorEventBlocklyInfos = new ArrayList(tempTipSensor);

            LogUtil.i(TAG, "menuEventBlocklyInfos = " + menuEventBlocklyInfos.size());
            LogUtil.i(TAG, "playEventBlocklyInfos = " + playEventBlocklyInfos.size());
            LogUtil.i(TAG, "tipSensorEventBlocklyInfos = " + tipSensorEventBlocklyInfos.size());
        }
    };

    /**
     * Must run before any page call, because _webViewLoadUrl sends to whatever view webView holds.
     */
    public void initWebView(Activity context){

        // The old WebView's clients are detached and it is destroyed before it is replaced.
        if (webView != null){
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }

        webView = null;
        webView = new WebView(context);
        // Lays the view out with default relative layout parameters; the callback changes none of
        // them.
        Global.makeRelativeLayout(webView, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
            }
        });

        // JavaScript must be enabled for both the page's scripts and the javascript: URLs sent to
        // it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/web/blockly/mobile/mobile_index.html");

        // The page reaches didJsResponseMap under the name messageHandlers.
        webView.addJavascriptInterface(mBlocklyJavascriptInterface, "messageHandlers");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());
    }

    /**
     * Keeps every navigation inside this view by loading the URL itself and reporting it as
     * handled.
     */
    private class MyWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Period in milliseconds of the command timer; the first tick also waits 100 ms.
     */
    private static int cmd_send_interval = 100;

    /**
     * Volatile because the tick thread, Bluetooth response callbacks and UI callers all replace or
     * read it.
     */
    private volatile Timer runningTimer;
    /**
     * Task currently scheduled on runningTimer.
     */
    TimerTask _onRunningTimer;

    /**
     * True while a block's command is in flight. Ticks skip sending until it clears, so the timer
     * starts one block at a time.
     */
    public volatile boolean isCurrentBlocklyMoving;

    /**
     * Switches reporting off through bleCmdSetReport(false) and announces the start. It then
     * starts the timer on the queue separateBlocklys left; no blocks are regenerated.
     */
    public void startRunProject(){
        RemoteProcessor.getInstance().bleCmdSetReport(false, null, null, null);

        blocklyMessenger.willBlocklyTaskStart();

        isCurrentBlocklyMoving = false;
        _startRunningTimer();
        getInstance().setRunState(1);
    }

    /**
     * Stops the timer and enters state 2. A block already in flight still finishes, and its _pause
     * sees state 2 and leaves the timer off until restartRun.
     */
    public void pauseRun(){
        if (runningTimer != null){
            runningTimer.purge();
            runningTimer.cancel();
        }
        runningTimer = null;
        _onRunningTimer = null;
        getInstance().setRunState(2);
    }

    /**
     * Clears the in-flight flag and starts a fresh timer on whatever remains in the queue.
     */
    public void restartRun(){
        isCurrentBlocklyMoving = false;
        _startRunningTimer();
        getInstance().setRunState(1);
    }

    /**
     * Empties the queue and the current lists but leaves the event lists, and sends neither the
     * reset nor didBlocklyTaskEnd that _checkFinish sends when a run ends.
     */
    public synchronized void stopRun(){
        LogUtil.i(TAG, "stopRun");
        if (runningTimer != null){
            runningTimer.purge();
            runningTimer.cancel();
        }
        _onRunningTimer = null;
        runningTimer = null;

        if (runningBlocklyInfos != null){
            runningBlocklyInfos.clear();
        }

        runningBlocklyInfos.clear();

        currentBlocklyInfos.clear();
        currentFilteredBlocklyInfos.clear();

        getInstance().setRunState(0);
    }

    /**
     * Cancels any running timer before creating a new one with a new task, so calls through this
     * method leave only one command timer.
     */
    private void _startRunningTimer(){
        if (runningTimer != null){
            runningTimer.purge();
            runningTimer.cancel();
        }

        runningTimer = null;
        runningTimer = new Timer();

        _onRunningTimer = null;

        _onRunningTimer = createTask();

        // The first tick comes after 100 ms, then one every 100 ms.
        runningTimer.schedule(_onRunningTimer, 100, cmd_send_interval);

    }

    /**
     * Builds the tick task: each tick may start one block, then arranges a finish check.
     */
    private TimerTask createTask(){
        return new TimerTask() {
            public void run() {
                // When the device is disconnected the queue simply stalls; ticks continue and the
                // run stays open.
                if (
                        RemoteProcessor.getInstance().bleConnected() &&
                                !isCurrentBlocklyMoving
                ){
                    runOneBlocklyCmd();
                }

                // Every tick schedules its own one-shot finish check one second later, whether or
                // not a block was sent. Its timer is cancelled after the check so its thread ends.
                Timer timer = new Timer();
                TimerTask task =  new TimerTask() {
                    @Override
                    public void run() {
                        _checkFinish();
                        timer.cancel();
                    }
                };
                timer.schedule(task, 1000);
            }
        };
    }

    private synchronized void _checkFinish(){
        LogUtil.i(TAG, "_checkFinish");
        // The run ends only when the queue and all three event lists are empty, nothing is in
        // flight and the command timer runs. A project with event blocks keeps polling until a
        // stop block clears them. The timer is off while a block's wait or action lasts and after
        // a pause, a stop or an earlier check that ended the run, so checks still pending from
        // earlier ticks do nothing then.
        if (
                (runningTimer != null) &&
                        (menuEventBlocklyInfos.size() <= 0) &&
                        (playEventBlocklyInfos.size() <= 0) &&
                        (tipSensorEventBlocklyInfos.size() <= 0) &&
                        (runningBlocklyInfos.size() == 0) &&
                        (!isCurrentBlocklyMoving)
        ){
            if (runningTimer != null){
                runningTimer.purge();
                runningTimer.cancel();
            }
            runningTimer = null;

            // Ending sets state 0, resets the device with speed 0 and notifies observers, in that
            // order.
            getInstance().setRunState(0);

            RemoteProcessor.getInstance().bleCmdSetResetWithSpeed(0, null, null, null);

            blocklyMessenger.didBlocklyTaskEnd();
        }
    }

    /**
     * Puts the menu event's blocks at the front of the queue and resumes the timer. It is ignored
     * while paused or when no menu blocks remain, but it does not require state 1, so it also
     * restarts a run after stopRun if menu blocks are still listed.
     */
    public synchronized void performMenuEvent(){
        LogUtil.i(TAG, "performMenuEvent 001");

        if ((2 == runState) || (menuEventBlocklyInfos.size() == 0)){
            return;
        }


        if (runningTimer != null){
            runningTimer.purge();
            runningTimer.cancel();
        }
        runningTimer = null;

        List running = new ArrayList(runningBlocklyInfos);
        boolean isRunningEvent = false;

        // A queued block with event_type menu means the handler's blocks are still pending, so a
        // new press adds none and the queue stays as it is.
        for (int i = 0; i < running.size(); i++){
            Map blockInfo = (Map) running.get(i);
            String event_type = (String) blockInfo.get("event_type");

            if ("menu".equals(event_type)){
                isRunningEvent = true;
                break;
            }
        }

        // Otherwise the event blocks go in front of what remained; for example, menu [M1, M2] with
        // queue [P3] gives [M1, M2, P3].
        if (!isRunningEvent){
            runningBlocklyInfos.clear();
            runningBlocklyInfos.addAll(menuEventBlocklyInfos);
            runningBlocklyInfos.addAll(running);
        }

        _startRunningTimer();
        getInstance().setRunState(1);
    }

    /**
     * Same as performMenuEvent, for the play list and event_type play.
     */
    public synchronized void performPlayEvent(){
        LogUtil.i(TAG, "performPlayEvent 001");

        if ((2 == runState) || (playEventBlocklyInfos.size() == 0)){
            return;
        }

        if (runningTimer != null){
            runningTimer.purge();
            runningTimer.cancel();
        }
        runningTimer = null;

        List running = new ArrayList(runningBlocklyInfos);

        boolean isRunningEvent = false;

        for (int i = 0; i < running.size(); i++){
            Map blockInfo = (Map) running.get(i);
            String event_type = (String) blockInfo.get("event_type");

            if ("play".equals(event_type)){
                isRunningEvent = true;
                break;
            }
        }

        if (!isRunningEvent){
            runningBlocklyInfos.clear();
            runningBlocklyInfos.addAll(playEventBlocklyInfos);
            runningBlocklyInfos.addAll(running);
        }

        _startRunningTimer();
        getInstance().setRunState(1);
    }

    /**
     * Same as performMenuEvent, for tip sensor blocks matched by event_type event_tip_sensor.
     */
    public synchronized void performTipSensorEvent(){

        LogUtil.i(TAG, "performTipSensorEvent 001");

        if ((2 == runState) || (tipSensorEventBlocklyInfos.size() == 0)){
            return;
        }

        if (runningTimer != null){
            runningTimer.purge();
            runningTimer.cancel();
        }

        runningTimer = null;

        List running = new ArrayList(runningBlocklyInfos);

        boolean isRunningEvent = false;

        for (int i = 0; i < running.size(); i++){
            Map blockInfo = (Map) running.get(i);
            String event_type = (String) blockInfo.get("event_type");

            if ("event_tip_sensor".equals(event_type)){
                isRunningEvent = true;
                break;
            }
        }

        if (!isRunningEvent){
            if (runningBlocklyInfos != null){
                runningBlocklyInfos.clear();
            }

            runningBlocklyInfos.addAll(tipSensorEventBlocklyInfos);
            runningBlocklyInfos.addAll(running);
        }

        _startRunningTimer();
        getInstance().setRunState(1);
    }


    /**
     * WebView calls must happen on its UI thread, while page replies and timer work arrive on
     * other threads, so every script call is posted to the app's main handler.
     */
    private void _webViewLoadUrl(final String runStr){
        Global.mApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(runStr);
            }
        });
    }

    /**
     * Asks the page to clear its workspace.
     */
    public void clearProject(){
        String runStr = new String("javascript:MobileUtil.clearWorkspace()");
        _webViewLoadUrl(runStr);
    }

    /**
     * Asks the page to load the given XML; the interface handles the reply under method
     * loadWorkspace. The base64 form is only logged, and the script receives the escaped XML.
     */
    public void loadWorkspace(String xml, String type){
        String xml64 = Global.encodeBase64(xml);

        LogUtil.i(TAG, "xml64 = " + xml64);

        String runStr = String.format("javascript:MobileUtil.loadWorkspace(\"%s\", \"%s\")", Global.escape(xml), type);
        _webViewLoadUrl(runStr);
    }

    /**
     * Asks the page to generate code and commands in one step; the interface treats a reply with
     * this method name like runCodeGenCmds.
     */
    public void genWebProCodeAndGenCmds(String type){
        String runStr = String.format("javascript:MobileUtil.genWebProCodeAndGenCmds(\"%s\")", type);
        _webViewLoadUrl(runStr);
    }

    /**
     * Removes the head before sending it, so a block is taken once even if its command fails; an
     * empty queue does nothing.
     */
    public synchronized void runOneBlocklyCmd(){
        if (runningBlocklyInfos.size() > 0)
        {
            Map info = (Map) runningBlocklyInfos.get(0);
            runningBlocklyInfos.remove(0);
            _bleCmdProgressBlockWithInfo(info);
            _progressIndexWithInfo(info);
        }
    }

    private void _progressIndexWithInfo(Map info){
        // Blocks done equal the total minus those left. A total of 5 with 4 left gives 1. Event
        // blocks in front can push this below zero: a total of 3 with 4 left gives -1, which is
        // reported as 0.
        Integer index = totalRunningBlocklyCount - runningBlocklyInfos.size();

        LogUtil.i(TAG, String.format("progress:%d:%d", index, currentBlocklyInfos.size()));

        blocklyMessenger.didBlocklyProgressWithIndex(Math.max(index, 0), info, totalRunningBlocklyCount);
    }

    /**
     * Sends one block's command. The in-flight flag is set first and every branch clears it:
     * blocks with a response callback clear it there after _pause, and the rest clear it at once.
     * Until a response arrives, no further block starts.
     */
    public void _bleCmdProgressBlockWithInfo(Map info){
        
        LogUtil.i(TAG, "block info = " + info.getClass().toString());
        LogUtil.i(TAG, "block params = " + info.get("params").getClass().toString());
        LogUtil.i(TAG, "block params 2 = " + info.get("params"));
        LogUtil.i(TAG, "block type = " + info.get("type"));

        LogUtil.i(TAG, "block info = " + info);

        String type = (String)Global.getValueFromMap(info, "type");
        String blockarg = (String)Global.getValueFromMap(info, "block_id");

        isCurrentBlocklyMoving = true;
        // The position arrives as a JSON string holding x, y and z, and the move is absolute at
        // the current speed.
        if ("move_to".equals(type))
        {
            Map params = (Map)Global.getValueFromMap(info, "params");

            LogUtil.i(TAG, "params.get(\"position\") type = " + params.get("position").getClass().toString());
            LogUtil.i(TAG, "params.get(\"position\")" + params.get("position"));

            LogUtil.i(TAG, "params move_to = " + params);
            String positionStr = (String) params.get("position");
            LogUtil.i(TAG, "params positionStr = " + positionStr);
            Map position = Global.getMapFromJsonObjStr(positionStr);
            LogUtil.i(TAG, "params position = " + position);

            float x = Global.floatValueOf(position.get("x"));
            float y = Global.floatValueOf(position.get("y"));
            float z = Global.floatValueOf(position.get("z"));

            float speed = getInstance().bleCmdMoveSpeed;
            LogUtil.i(TAG, String.format("cur speed = %f", speed));
            RemoteProcessor.getInstance().bleCmdSetMoveX(x, y, z, speed, null, new IBleResponse() {
                @Override
                public void didResponseDict(Map dictionary) {
                    LogUtil.i(TAG, "blockly response move_to = " + dictionary);

                    // _pause stops the timer for 0.2 s. The flag is cleared right after, but the
                    // next block waits for the timer to resume.
                    _pause(0.2f);
                    isCurrentBlocklyMoving = false;
                }
            }, null);
        }
        else if ("move".equals(type)) {
            Map params = (Map)Global.getValueFromMap(info, "params");
            String orientation = (String) params.get("orientation");
            float value = Global.floatValueOf(params.get("value"));

            LogUtil.i(TAG, "params move orientation " + orientation);
            LogUtil.i(TAG, "params move value " + value);

            List values = Arrays.asList("forward", "backward", "right", "left", "up", "down");

            // An unknown orientation only logs and clears the flag; no command is sent.
            if (!values.contains(orientation)){
                LogUtil.i(TAG, "ERROR");
                isCurrentBlocklyMoving = false;
            }
            else {
                float newValue = 0f;

                // Left, forward and up become positive and the others negative, whatever the
                // value's sign. For example, backward with 30 or -30 gives x = -30, y = 0, z = 0.
                if (Arrays.asList("left", "forward", "up").contains(orientation)){
                    newValue = Math.abs(value);
                }
                else {
                    newValue = -Math.abs(value);
                }

                // x is forward/backward, y is left/right, z is up/down
                float x = Arrays.asList("forward", "backward").contains(orientation)?newValue:0f;
                float y = Arrays.asList("right", "left").contains(orientation)?newValue:0f;
                float z = Arrays.asList("up", "down").contains(orientation)?newValue:0f;

                float bleCmdMoveSpeed = getInstance().bleCmdMoveSpeed;

                // Relative move at the current speed, followed by the same 0.2 s pause as move_to.
                RemoteProcessor.getInstance().bleCmdSetRelativeMoveX(x, y, z, bleCmdMoveSpeed, null, new IBleResponse() {
                    @Override
                    public void didResponseDict(Map dictionary) {
                        LogUtil.i(TAG, String.format("blockly response move = %s", dictionary));
                        _pause(0.2f);
                        isCurrentBlocklyMoving = false;
                    }
                }, null);
            }

        }
        else if ("base_turn".equals(type)){
            Map params = (Map)Global.getValueFromMap(info, "params");
            float value = Global.floatValueOf(params.get("value"));

            // The local model's angle is updated before the command is sent, not when the device
            // answers.
            LocalProcessor.getInstance().setXAngleValue(value, null, false);

            LogUtil.i(TAG, String.format("blockly base_turn value = " + value));

            float bleCmdMoveSpeed = getInstance().bleCmdMoveSpeed;

            RemoteProcessor.getInstance().bleCmdSetAngle(value, 0, bleCmdMoveSpeed, null, new IBleResponse() {
                @Override
                public void didResponseDict(Map dictionary) {
                    LogUtil.i(TAG, String.format("blockly response base_turn = " + dictionary));

                    _pause(0.5f);
                    isCurrentBlocklyMoving = false;
                }
            }, null);
        }
        else if ("wrist_turn".equals(type)){
            Map params = (Map)Global.getValueFromMap(info, "params");
            float value = Global.floatValueOf(params.get("value"));

            // The block's angle is mirrored against Global.rotate_angle_value_total before both
            // the local model and the command use it; for example, a block value of 0 sends the
            // full total.
            value = Global.rotate_angle_value_total - value;

            LogUtil.i(TAG, String.format("blockly wrist_turn value = " + value));

            LocalProcessor.getInstance().setRotateAngleValue(value, null, false);

            float bleCmdMoveSpeed = getInstance().bleCmdMoveSpeed;

            // base_turn passes 0 and wrist_turn passes 3 as the second argument; both pause 0.5 s
            // after the response.
            RemoteProcessor.getInstance().bleCmdSetAngle(value, 3, bleCmdMoveSpeed, null, new IBleResponse() {
                @Override
                public void didResponseDict(Map dictionary) {
                    LogUtil.i(TAG, String.format("blockly response wrist_turn = " + dictionary));

                    _pause(0.5f);
                    isCurrentBlocklyMoving = false;
                }
            }, null);
        }
        else if ("set_pump".equals(type)){
            Map params = (Map)Global.getValueFromMap(info, "params");

            LogUtil.i(TAG, "params.get(\"value\") type = " + params.get("value").getClass().toString());
            LogUtil.i(TAG, "params.get(\"value\")" + params.get("value"));

            LogUtil.i(TAG, "params set_pump = " + params);
            String valueStr = (String) params.get("value");
            LogUtil.i(TAG, "params valueStr = " + valueStr);
            Map value = Global.getMapFromJsonObjStr(valueStr);
            LogUtil.i(TAG, "params pump value = " + value);

            // The pump flag sits inside a JSON string under value, and the local pump state
            // changes only when the device answers.
            boolean checkboxON = Global.booleanValueOf(value.get("checkboxON"));

            LogUtil.i(TAG, String.format("checkboxON: " + checkboxON));

            RemoteProcessor.getInstance().bleCmdSetPumpe(checkboxON, null, new IBleResponse() {
                @Override
                public void didResponseDict(Map dictionary) {
                    LocalProcessor.getInstance().setLocalPumpeOn(checkboxON);
                    _pause(1);
                    isCurrentBlocklyMoving = false;
                }
            }, null);

        }
        else if ("set_gripper".equals(type)){
            Map params = (Map)Global.getValueFromMap(info, "params");
            String valueStr = (String) params.get("value");
            LogUtil.i(TAG, "params valueStr = " + valueStr);
            Map value = Global.getMapFromJsonObjStr(valueStr);
            LogUtil.i(TAG, "params gripper value = " + value);

            boolean checkboxON = Global.booleanValueOf(value.get("checkboxON"));

            LogUtil.i(TAG, String.format("checkboxON: " + checkboxON));

            // Sent without a response callback, so the flag clears at once and only the 2 s pause
            // holds the next block back.
            RemoteProcessor.getInstance().bleCmdSetGripper(checkboxON, null, null, null);
            _pause(2);
            isCurrentBlocklyMoving = false;
        }
        else if ("wait".equals(type)){
            Map params = (Map)Global.getValueFromMap(info, "params");
            float value = Global.floatValueOf(params.get("value"));
            LogUtil.i(TAG, "params wait value = " + value);
            // A wait sends nothing: _pause keeps the timer off for value seconds, so 1.5 gives
            // 1500 ms.
            _pause(value);
            isCurrentBlocklyMoving = false;
        }
        else if ("set_buzzer".equals(type)){
            Map params = (Map)Global.getValueFromMap(info, "params");
            float frequency = Global.floatValueOf(params.get("frequency"));
            float sec = Global.floatValueOf(params.get("duration"));

            LogUtil.i(TAG, "params frequency = " + frequency);
            LogUtil.i(TAG, "params sec = " + sec);

            // The duration arrives in seconds and is sent in milliseconds, with a pause one second
            // longer; for example, 0.5 s sends 500 and pauses 1.5 s.
            RemoteProcessor.getInstance().bleCmdSetBuzzerWithFrequency(frequency, sec * 1000, null, null, null);

            _pause(sec + 1);
            isCurrentBlocklyMoving = false;
        }
        else if ("set_speed".equals(type))
        {
            Map params = (Map)Global.getValueFromMap(info, "params");
            // The block's speed is scaled by 6000, so 0.5 gives 3000. The field is set directly,
            // so observers are not told as they are through setBleCmdMoveSpeed.
            float speed = Global.floatValueOf(params.get("speed")) * 6000.0f;
            LogUtil.i(TAG, "params speed = " + speed);
            getInstance().bleCmdMoveSpeed = speed;

            isCurrentBlocklyMoving = false;
        }
        else if ("event_tip_sensor_stop".equals(type))
        {
            // Stop blocks empty event lists so that _checkFinish can end the run; this one drops
            // only the tip sensor handlers.
            tipSensorEventBlocklyInfos.clear();
            isCurrentBlocklyMoving = false;
        }
        else if ("event_button_pressed_stop".equals(type))
        {
            // Drops both the menu and play handlers.
            menuEventBlocklyInfos.clear();
            playEventBlocklyInfos.clear();
            isCurrentBlocklyMoving = false;
        }
        else if ("reset".equals(type)){

            float bleCmdMoveSpeed = getInstance().bleCmdMoveSpeed;

            // Reset uses a fixed speed of 20000 rather than bleCmdMoveSpeed.
            RemoteProcessor.getInstance().bleCmdSetResetWithSpeed(20000, null, new IBleResponse() {
                @Override
                public void didResponseDict(Map dictionary) {

                    LogUtil.i(TAG, "blockly response reset = " + dictionary);

                    _pause(0.2f);
                    isCurrentBlocklyMoving = false;
                }
            }, null);
        }
        else {
            // Blocks of other types are skipped without a command.
            isCurrentBlocklyMoving  = false;
        }

    }

    // Stops the command timer and restarts it after the given number of seconds, if still running
    private void _pause(float value_duration){

        if (runningTimer != null){
            runningTimer.purge();
            runningTimer.cancel();
        }
        runningTimer = null;

        // Each pause gets its own one-shot timer; for example, 0.2 schedules the restart 200 ms
        // later.
        Timer timer = new Timer();
        TimerTask timerTask =  new TimerTask() {
            @Override
            public void run() {
                // Cancels this one-shot timer so its thread ends, whatever the state.
                if (timer != null){
                    timer.purge();
                    timer.cancel();
                }

                // Only state 1 restarts the timer, so pauseRun or stopRun during the wait keeps it
                // off. The restarted timer's first tick comes 100 ms later.
                if (1 == getInstance().runState){
                    _startRunningTimer();
                }
            }
        };
        timer.schedule(timerTask, (long)(value_duration * 1000));
    }

    /**
     * Both observer hooks required by IObserver are empty here.
     */
    @Override
    public void addAllObserver() {

    }

    @Override
    public void removeAllObserver() {

    }
}
