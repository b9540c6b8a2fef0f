/*
 * A control bar for running block-based projects on a Bluetooth device: its buttons connect,
 * start, pause and stop a run, a label shows progress, and in editing mode a delete button stands
 * in for the bar. The constructor registers three observers with the Blockly, remote and local
 * processor singletons. Their run-state and connection callbacks become a PlayingState through
 * setPlayingState or setReadyState, and the matching button visibility is applied on the main
 * thread. Subclasses supply getSelectedCount, which decides whether the ready state lets the user
 * start. initSubviews must run before any state is applied, because the state code uses the
 * buttons it creates.
 */
package com.zalritra.play.view;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritra.play.R;
import com.zalritra.play.activity.LinkingActivity;
import com.zalritra.play.core.blockly.AbstractBlocklyMessengerProtocol;
import com.zalritra.play.core.blockly.BlocklyMessengerProtocol;
import com.zalritra.play.core.blockly.BlocklyProcessor;
import com.zalritra.play.core.local.AbstractLocalMessengerProtocol;
import com.zalritra.play.core.local.LocalMessengerProtocol;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.core.model.ModelProject;
import com.zalritra.play.core.remote.AbstractRemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.IObserver;
import com.zalritra.play.global.ISetImage;
import com.zalritra.play.global.LogUtil;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.Map;

public abstract class PlayBomView extends RelativeLayout implements IObserver, ISetImage {

    private static final String TAG = "PlayBomView";
    /**
     * The last value given to setEditingState.
     */
    private EditingState editingState;
    /**
     * Set by setEditing and read when applying the Pause state, so a pause that arrives during
     * editing does not show playingV again.
     */
    private boolean isEditing;

    /**
     * Each value picks one set of button visibilities and enabled flags in _setPlayingStateBtn.
     */
    public enum PlayingState {
        PlayBomView_NoConnect, PlayBomView_ReadyNoSelected, PlayBomView_ReadyHasSelected, PlayBomView_Playing, PlayBomView_Pause
    }

    public enum EditingState {
        EditingState_NoSelected, EditingState_Selected
    }

    /**
     * The posted runnable reads this field when it runs, not when it is posted, so two states set
     * before the handler runs both draw the later one.
     */
    private PlayingState playingState;

    private Context mContext;

    /**
     * Has no overrides; it exists so that LocalProcessor registration pairs with the other two in
     * addAllObserver and removeAllObserver.
     */
    LocalMessengerProtocol mLocalMessengerProtocol = new AbstractLocalMessengerProtocol() {
    };

    BlocklyMessengerProtocol mBlocklyMessengerProtocol = new AbstractBlocklyMessengerProtocol() {
        @Override
        public void didBlocklyProgressWithIndex(int index, Map currentBlockInfo, Integer total) {
            _setProgressText(index + " / " + total);
        }

        @Override
        public void didBlocklyGenCmdsWhthType(String type) {
            _setProgressText("0 / " + BlocklyProcessor.getInstance().totalRunningBlocklyCount);
        }

        @Override
        public void didBlocklyTaskEnd() {
            _setProgressText("0 / " + BlocklyProcessor.getInstance().totalRunningBlocklyCount);
        }

        @Override
        public void didBlocklyTaskRunStateChange() {
            if (!RemoteProcessor.getInstance().bleConnected()) {
                setPlayingState(PlayingState.PlayBomView_NoConnect);
                return;
            }
            switch (BlocklyProcessor.getInstance().runState) {
                case 0:
                    setReadyState();
                    break;
                case 1:
                    setPlayingState(PlayingState.PlayBomView_Playing);
                    break;
                case 2:
                    setPlayingState(PlayingState.PlayBomView_Pause);
                    break;
            }
        }
    };

    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {
        @Override
        public void didBleSendString(BluetoothLeDevice device, final String string) {
            Global.mApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (reqLabel != null)
                        reqLabel.setText(string);
                }
            });
        }

        @Override
        public void didBleConnectedCentral(BluetoothGatt gatt) {
            setReadyState();
        }

        @Override
        public void didBleDisconnectCurrentPeripheralWithError(Error error) {
            setPlayingState(PlayingState.PlayBomView_NoConnect);
        }
    };

    /**
     * A count above zero puts the bar in ReadyHasSelected, the only ready state that enables the
     * start button.
     */
    public abstract int getSelectedCount();

    /**
     * Observers are registered here, before the child views exist; initSubviews creates those
     * views.
     */
    public PlayBomView(Context context) {
        super(context);
        addAllObserver();
        this.mContext = context;
    }

    public LinkingView linkingBg;
    public TextView connectBtn;
    public TextView reqLabel;
    public ImageView startBtn;
    public ImageView delBtn;
    public ImageView pauseBtn;
    public ImageView stopBtn;

    /**
     * Holds the connect, start, pause, stop and progress views so that setEditing can hide them
     * all at once. delBtn is added to this view directly, so it is not hidden with the bar.
     */
    public RelativeLayout playingV;

    public TextView progressLabel;

    /**
     * Builds every child view and then applies the first state. It also calls addAllObserver
     * again, after the constructor did.
     */
    public void initSubviews() {
        addAllObserver();
        playingV = new RelativeLayout(mContext);
        addView(playingV);
        // The callback changes nothing, so playingV keeps whatever parameters makeRelativeLayout
        // gives it.
        Global.makeRelativeLayout(playingV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams layoutParams) {
            }
        });
        connectBtn = new TextView(mContext);
        playingV.addView(connectBtn);
        connectBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(10));
        connectBtn.setTextColor(0xFFFFFFFF);
        connectBtn.setText(getResources().getString(R.string.text_blockly_connecttouarm));
        connectBtn.setGravity(Gravity.CENTER);
        connectBtn.setTypeface(Global.FONT_Gotham_Light);
        connectBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.play_bom_connect_x));

        Global.makeRelativeLayout(connectBtn, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams layoutParams) {
                layoutParams.width = Global.autoAdaptInitSize(180);
                layoutParams.height = Global.autoAdaptInitSize(40);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
        });
        // When the Bluetooth central is off, a dialog asks the user to turn it on and its OK
        // button only logs. Otherwise LinkingActivity is started from the stored context.
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean bluetoothEnabled = RemoteProcessor.getInstance().bleIsCentralEnable();
                if (!bluetoothEnabled){
                    String message = PlayBomView.this.getResources().getString(R.string.text_ble_open);
                    new AlertDialog.Builder(PlayBomView.this.mContext)
                            .setTitle("")//标题
                            .setMessage(message)//内容
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {//设置确定按钮
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogUtil.i(TAG, "which = " + which);
                                }
                            })
                            .show();
                } else {
                    Intent it = new Intent();
                    it.setClass(PlayBomView.this.mContext, LinkingActivity.class);
                    PlayBomView.this.mContext.startActivity(it);
                }
            }
        });

        // Padding of this size enlarges each icon's touch area. Each width adds the inset on both
        // sides, and each right margin subtracts one inset. For the pause icon, a margin of
        // autoAdaptInitSize(40) minus the inset, plus the inset of right padding, keeps the
        // drawable autoAdaptInitSize(40) from the parent's right edge.
        final int insets = Global.autoAdaptInitSize(20);
        pauseBtn = new ImageView(mContext);
        pauseBtn.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play_bom_pause_n));
        playingV.addView(pauseBtn);
        pauseBtn.setPadding(insets, insets, insets, insets);
        Global.makeRelativeLayout(pauseBtn, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams layoutParams) {
                layoutParams.width = Global.autoAdaptInitSize(12) + insets * 2;
                layoutParams.height = Global.autoAdaptInitSize(14) + insets * 2;
                layoutParams.rightMargin = Global.autoAdaptInitSize(40) - insets * 1;
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        });
        // Pausing only calls the processor; the button change comes back through
        // didBlocklyTaskRunStateChange.
        pauseBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                BlocklyProcessor.getInstance().pauseRun();
            }
        });
        stopBtn = new ImageView(mContext);
        stopBtn.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play_bom_stop_x));
        playingV.addView(stopBtn);
        stopBtn.setPadding(insets, insets, insets, insets);
        Global.makeRelativeLayout(stopBtn, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams layoutParams) {
                layoutParams.width = Global.autoAdaptInitSize(16) + insets * 2;
                layoutParams.height = Global.autoAdaptInitSize(16) + insets * 2;
                // With the same inset trick, the stop drawable sits autoAdaptInitSize(96) from the
                // right edge, to the left of the start and pause spot.
                layoutParams.rightMargin = Global.autoAdaptInitSize(96) - insets * 1;
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        });
        // The pump and gripper are switched off only when the local flags say they are on. Then
        // the run is stopped and a reset command is sent.
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LocalProcessor.getInstance().isLocalPumpeOn) {
                    RemoteProcessor.getInstance().bleCmdSetPumpe(false, null, null, null);
                }

                if (LocalProcessor.getInstance().isLocalGripperOn) {
                    RemoteProcessor.getInstance().bleCmdSetGripper(false, null, null, null);
                }
                BlocklyProcessor.getInstance().stopRun();
                RemoteProcessor.getInstance().bleCmdSetResetWithSpeed(20000f, null, null, null);
            }
        });
        startBtn = new ImageView(mContext);
        startBtn.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play_bom_start_x));
        playingV.addView(startBtn);
        startBtn.setPadding(insets, insets, insets, insets);
        // Start has the same size and margin as pause, so the two share one spot; no case in
        // _setPlayingStateBtn shows both at once.
        Global.makeRelativeLayout(startBtn, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams layoutParams) {
                layoutParams.width = Global.autoAdaptInitSize(12) + insets * 2;
                layoutParams.height = Global.autoAdaptInitSize(14) + insets * 2;
                layoutParams.rightMargin = Global.autoAdaptInitSize(40) - insets * 1;
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        });
        // Reporting is turned off first. If commands are loaded and runState is not 0, the
        // existing run is restarted instead of being rebuilt.
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoteProcessor.getInstance().bleCmdSetReport(false, null, null, null);

                if (BlocklyProcessor.getInstance().runningBlocklyInfos.size() != 0 && BlocklyProcessor.getInstance().runState != 0) {
                    BlocklyProcessor.getInstance().restartRun();
                    return;
                }
                // If no project matches currentProjectUUID, the click does nothing further.
                ModelProject aModelProject = LocalProcessor.getInstance().entityProjectAccessor.modelWithUUID(BlocklyProcessor.getInstance().currentProjectUUID);
                if (aModelProject != null) {
                    // Both callbacks are set before loadWorkspace so they are in place when it
                    // reports back. The chain runs from loading the workspace, to the type
                    // callback that generates code and commands, to didGenCmds, which starts the
                    // run.
                    BlocklyProcessor.getInstance().didLoadProjectWithType = new BlocklyProcessor.ProcessStringBlock() {
                        public void run(String s) {
                            LogUtil.i(TAG, "did load xml type = " + s);
                            BlocklyProcessor.getInstance().genWebProCodeAndGenCmds(s);
                        }
                    };

                    BlocklyProcessor.getInstance().didGenCmds = new BlocklyProcessor.ProcessStringBlock() {
                        public void run(String s) {
                            LogUtil.i(TAG, "did gen cmds = " + s);

                            BlocklyProcessor.getInstance().startRunProject();
                        }
                    };

                    BlocklyProcessor.getInstance().loadWorkspace(aModelProject.content, "run");
                }
            }
        });
        // The delete button is centred on the whole bar and stays invisible until
        // setEditing(true).
        this.delBtn = new ImageView(mContext);
        this.delBtn.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play_bom_delete_x));
        addView(this.delBtn);
        this.delBtn.setPadding(insets, insets, insets, insets);
        Global.makeRelativeLayout(this.delBtn, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams layoutParams) {
                layoutParams.width = Global.autoAdaptInitSize(16) + insets * 2;
                layoutParams.height = Global.autoAdaptInitSize(16) + insets * 2;
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
        });
        // The initial state is non-editing, so delete is hidden while playingV is visible.
        delBtn.setVisibility(View.INVISIBLE);
        progressLabel = new TextView(mContext);
        playingV.addView(progressLabel);
        progressLabel.setGravity(Gravity.CENTER);
        progressLabel.setTextColor(0xFFFFFFFF);
        progressLabel.setTypeface(Global.FONT_Gotham_Light);
        progressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
        Global.makeRelativeLayout(progressLabel, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams layoutParams) {
                layoutParams.width = Global.autoAdaptInitSize(86);
                layoutParams.leftMargin = Global.autoAdaptInitSize(30);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        // Shows an empty counter, then lets setReadyState pick NoConnect or a ready state from the
        // connection and the selection.
        _setProgressText("0 / 0");
        setReadyState();
    }

    /**
     * Safe to call from processor callbacks, since the view changes are posted.
     */
    public void setPlayingState(PlayingState playingState) {
        this.playingState = playingState;
        _setPlayingStateBtn();
    }

    /**
     * Every view change happens inside a runnable on the main handler. The buttons are used
     * without null checks, so this relies on initSubviews having created them.
     */
    private void _setPlayingStateBtn() {
        Global.mApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (playingState) {
                    case PlayBomView_NoConnect:
                        PlayBomView.this.connectBtn.setVisibility(View.VISIBLE);
                        PlayBomView.this.startBtn.setVisibility(View.INVISIBLE);
                        PlayBomView.this.stopBtn.setVisibility(View.INVISIBLE);
                        PlayBomView.this.pauseBtn.setVisibility(View.INVISIBLE);
                        PlayBomView.this.progressLabel.setVisibility(View.INVISIBLE);
                        break;
                    // Start stays visible but disabled until something is selected.
                    case PlayBomView_ReadyNoSelected:
                        PlayBomView.this.connectBtn.setVisibility(View.INVISIBLE);
                        PlayBomView.this.startBtn.setVisibility(View.VISIBLE);
                        PlayBomView.this.pauseBtn.setVisibility(View.INVISIBLE);
                        PlayBomView.this.progressLabel.setVisibility(View.VISIBLE);
                        PlayBomView.this.startBtn.setEnabled(false);
                        PlayBomView.this.stopBtn.setEnabled(false);
                        PlayBomView.this.stopBtn.setVisibility(View.INVISIBLE);
                        break;
                    case PlayBomView_ReadyHasSelected:
                        PlayBomView.this.connectBtn.setVisibility(View.INVISIBLE);
                        PlayBomView.this.startBtn.setVisibility(View.VISIBLE);
                        PlayBomView.this.pauseBtn.setVisibility(View.INVISIBLE);
                        PlayBomView.this.progressLabel.setVisibility(View.VISIBLE);
                        PlayBomView.this.startBtn.setEnabled(true);
                        PlayBomView.this.stopBtn.setEnabled(false);
                        PlayBomView.this.stopBtn.setVisibility(View.INVISIBLE);
                        break;
                    // Pause takes the place of start while a run is active.
                    case PlayBomView_Playing:
                        PlayBomView.this.connectBtn.setVisibility(View.INVISIBLE);
                        PlayBomView.this.startBtn.setVisibility(View.INVISIBLE);
                        PlayBomView.this.stopBtn.setVisibility(View.VISIBLE);
                        PlayBomView.this.pauseBtn.setVisibility(View.VISIBLE);
                        PlayBomView.this.progressLabel.setVisibility(View.VISIBLE);
                        PlayBomView.this.startBtn.setEnabled(true);
                        PlayBomView.this.stopBtn.setEnabled(true);
                        break;
                    // playingV is shown here only when not editing, so a pause that arrives while
                    // editing keeps the delete button alone.
                    case PlayBomView_Pause:
                        PlayBomView.this.connectBtn.setVisibility(View.INVISIBLE);
                        PlayBomView.this.startBtn.setVisibility(View.VISIBLE);
                        PlayBomView.this.playingV.setVisibility(PlayBomView.this.isEditing ? View.INVISIBLE : View.VISIBLE);
                        PlayBomView.this.stopBtn.setVisibility(View.VISIBLE);
                        PlayBomView.this.pauseBtn.setVisibility(View.INVISIBLE);
                        PlayBomView.this.progressLabel.setVisibility(View.VISIBLE);
                        PlayBomView.this.startBtn.setEnabled(true);
                        PlayBomView.this.stopBtn.setEnabled(true);
                        break;
                }
            }
        });
    }

    /**
     * Only the enabled flag of delBtn changes here; its visibility belongs to setEditing.
     */
    public void setEditingState(EditingState editingState) {
        this.editingState = editingState;
        switch (editingState) {
            case EditingState_NoSelected:
                this.delBtn.setEnabled(false);
                break;
            case EditingState_Selected:
                this.delBtn.setEnabled(true);
                break;
        }
    }

    /**
     * Swaps visibility directly instead of posting it, so it must be called on the UI thread, as
     * Android views require.
     */
    public void setEditing(boolean editing) {
        this.isEditing = editing;
        this.playingV.setVisibility(this.isEditing ? View.INVISIBLE : View.VISIBLE);
        this.delBtn.setVisibility(this.isEditing ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Without a connection the bar falls back to NoConnect. Otherwise the selection count picks
     * whether start is enabled.
     */
    public void setReadyState() {
        if (!RemoteProcessor.getInstance().bleConnected()) {
            setPlayingState(PlayingState.PlayBomView_NoConnect);
            return;
        }
        setPlayingState(getSelectedCount() > 0 ? PlayingState.PlayBomView_ReadyHasSelected : PlayingState.PlayBomView_ReadyNoSelected);
    }

    @Override
    public void addAllObserver() {
        BlocklyProcessor.getInstance().addObserver(this.mBlocklyMessengerProtocol);
        RemoteProcessor.getInstance().addObserver(this.mRemoteMessengerProtocol);
        LocalProcessor.getInstance().addObserver(this.mLocalMessengerProtocol);
    }

    /**
     * Undoes addAllObserver for all three processors, so the view stops receiving their callbacks.
     */
    @Override
    public void removeAllObserver() {
        BlocklyProcessor.getInstance().removeObserver(this.mBlocklyMessengerProtocol);
        RemoteProcessor.getInstance().removeObserver(this.mRemoteMessengerProtocol);
        LocalProcessor.getInstance().removeObserver(this.mLocalMessengerProtocol);
    }

    @Override
    public void setAllImage() {
    }

    @Override
    public void clearAllImage() {
    }

    /**
     * Posted to the main thread, with a null check because Blockly callbacks can arrive before
     * initSubviews has created progressLabel.
     */
    public void _setProgressText(String s) {

        Global.mApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (PlayBomView.this.progressLabel != null) {
                    PlayBomView.this.progressLabel.setText(s);
                }
            }
        });
    }
}
