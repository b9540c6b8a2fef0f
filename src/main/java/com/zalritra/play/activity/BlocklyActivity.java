/*
 * Shows the user's locally stored Blockly projects in a list and lets the user pick, preview,
 * delete and sync them. A tap on a row loads that project into the shared BlocklyProcessor
 * singleton and generates its commands. The show button loads the project into this screen's own
 * processor and then opens BlocklyShowActivity. The sync button fetches the remote project list,
 * skips projects whose id and checksum match a local copy, downloads the rest and writes them to
 * local storage, then reports a summary. Edit mode switches the list to multi-select for deletion.
 * Observers on the Blockly, remote and local processors are added and removed with the activity
 * lifecycle, and BLE connect and disconnect events redraw the link strip.
 */
package com.zalritra.play.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.TextHttpResponseHandler;
import com.zalritra.play.R;
import com.zalritra.play.core.blockly.AbstractBlocklyMessengerProtocol;
import com.zalritra.play.core.blockly.BlocklyMessengerProtocol;
import com.zalritra.play.core.blockly.BlocklyProcessor;
import com.zalritra.play.core.local.AbstractLocalMessengerProtocol;
import com.zalritra.play.core.local.LocalMessengerProtocol;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.core.model.ModelProject;
import com.zalritra.play.core.protocol.IResponseDict;
import com.zalritra.play.core.remote.AbstractRemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.Global.MakeRelativeLayoutParams;
import com.zalritra.play.global.IObserver;
import com.zalritra.play.global.ISetImage;
import com.zalritra.play.global.LogUtil;
import com.zalritra.play.view.BlocklyProAdaper;
import com.zalritra.play.view.PlayBomView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.zalritra.play.global.Global.FONT_Gotham_Book;
import static com.zalritra.play.global.Global.RGBA;
import static com.zalritra.play.global.Global.autoAdaptInitSize;
import static com.zalritra.play.global.Global.getValueFromJson;
import static com.zalritra.play.global.Global.getValueFromJsonArray;
import static com.zalritra.play.global.Global.join;
import static com.zalritra.play.global.Global.makeRelativeLayout;
import static com.zalritra.play.global.Global.rgba;

/**
 * All the callbacks share state through this one instance. The anonymous adapter and bottom bar
 * read the editing flag and the selection fields directly, processor observers update the link
 * strip, and download handlers update the sync counters. That makes these fields the only record
 * of selection and sync progress.
 */
public class BlocklyActivity extends Activity implements IObserver, ISetImage {

	private static final String TAG = "BlocklyActivity";

	/**
	 * Holds this activity so that anonymous classes can pass it as the dialog context without
	 * qualifying this.
	 */
	private BlocklyActivity mBlocklyActivity = this;

	/**
	 * These heights stack the screen from top to bottom: the navigation bar at 0, the link strip
	 * at NAV_HEIGHT, the list header at NAV_HEIGHT + LINK_STATE_HEIGHT, and the list between that
	 * header and BOTTOM_HEIGHT above the bottom edge. Each offset is computed from these
	 * constants, so changing one height shifts everything below it.
	 */
	private static final int BOTTOM_HEIGHT = autoAdaptInitSize(60);
	private static final int NAV_HEIGHT = autoAdaptInitSize(64);
	private static final int LINK_STATE_HEIGHT = autoAdaptInitSize(60);
	private static final int TABLE_HEAD_HEIGHT = autoAdaptInitSize(50);

	private RelativeLayout mRootView;
	private RelativeLayout topV;

	private TextView disconnectV; // 导航栏断开连接的按钮

	private PlayBomView playBomView; // 底部编辑状态view
	private RelativeLayout tableViewHeaderBg; // 项目列表表头的view以及背景

	private ImageView downloadBtn;
	private AlertDialog downloadAlert;
	/**
	 * Progress for the current sync run. totalPro is the number of projects the server returned.
	 * totalIndex counts projects finished in any way: skipped, downloaded or failed. successCount
	 * counts projects stored. errProjects holds the names not yet confirmed. All four stay null
	 * until the first sync, which keeps _checkDownload silent before then.
	 */
	private Integer totalPro;
	private Integer totalIndex;
	private Integer successCount;
	private List<String> errProjects;

	private ImageView editBtn;
	private TextView doneBtn;

	private ListView tableView;
	private BlocklyProAdaper blocklyProAdaper;
	/**
	 * True while the list is in multi-select edit mode. It decides which of the two selection
	 * fields below is in use, and both the adapter and the bottom bar read it.
	 */
	private boolean isTableEditing;

	/**
	 * Edit mode uses the UUID list and normal mode uses the single UUID. _setIsTableEditing clears
	 * both on every mode change, and a normal tap only ever sets the single value, so at most one
	 * of them holds a selection at a time.
	 */
	private List<String> rememberMulSelectedUUIDs;
	private String rememberSingleSelectedUUID;

	private ImageView linkIconPhone;
	private ImageView linkIconUarm;
	private ImageView linkLinePhoneUarm;
	private RelativeLayout linkStateBg;

	/**
	 * A processor instance separate from the BlocklyProcessor singleton. The show button loads
	 * projects into it and hands it to BlocklyShowActivity, while row taps drive the singleton.
	 */
	private BlocklyProcessor mBlocklyProcessor;

	@Override
	protected void onResume() {
		// The connection may have changed while another screen was in front, so the link strip and
		// disconnect button are refreshed from the current BLE state. Observers that onPause
		// removed are then registered again.
		super.onResume();

		// 初始化的时候进行链接状态的判断
		this._phoneUarmLink(RemoteProcessor.getInstance().bleConnected());

		// update disconnect view show
		if (this.disconnectV != null) {
			this.disconnectV.setVisibility(RemoteProcessor.getInstance().bleConnected() ? View.VISIBLE : View.INVISIBLE);
		}

		this.addAllObserver();
	}

	@Override
	protected void onPause() {
		// Removing the observers here stops processor callbacks from reaching this screen's views
		// while it is in the background; onResume adds them back.
		super.onPause();
		LogUtil.d(TAG, "onPause onPause");
		this.setAllImage();
		this.removeAllObserver();
	}

	@Override
	protected void onDestroy() {
		// Observers are removed again here so that the processors keep no references to listeners
		// of a destroyed screen.
		super.onDestroy();
		this.clearAllImage();
		this.removeAllObserver();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_blockly);
		// Observers are registered before any view exists. That is why the link and disconnect
		// handlers check their views for null before using them.
		this.addAllObserver();

		// The selection state must exist before _setList, because the adapter and the bottom bar
		// read these fields directly.
		this.rememberMulSelectedUUIDs = new ArrayList<String>();
		this.rememberSingleSelectedUUID = null;

		this.mRootView = (RelativeLayout) this.findViewById(R.id.activity_blockly);
		this.mRootView.setBackgroundColor(rgba(57, 57, 57, 1));

		// Both the shared singleton and this screen's private processor get a web view bound to
		// this activity. Row taps use the singleton; the show button uses the private instance.
		BlocklyProcessor.getInstance().initWebView(this);

		// This list is only logged here; the adapter provides the projects the list actually
		// shows.
		List<ModelProject> list = LocalProcessor.getInstance().entityProjectAccessor.listAllOfModelProjects();
		LogUtil.i(TAG, "blockly list = " + list);

		mBlocklyProcessor = new BlocklyProcessor();
		mBlocklyProcessor.initWebView(this);

		// 导航栏
		this._setNav();

		// 链接状态栏
		this._setLinkV();

		// 底部编辑栏
		this._setBottomV();

		// 列表标头
		this._setListHead();

		// 列表
		this._setList();

	}

	/**
	 * Builds the bottom action bar and wires up its delete button. The delete handler uses
	 * blocklyProAdaper, which _setList creates later in onCreate. That works because the adapter
	 * is read only when the button is clicked.
	 */
	private void _setBottomV() {

		this.playBomView = new PlayBomView(this) {

			@Override
			public int getSelectedCount() {
				// Example: in edit mode with three rows ticked this returns 3. Outside edit mode
				// it returns 1 once a row has been tapped and 0 before that.
				return isTableEditing ? rememberMulSelectedUUIDs.size() : (rememberSingleSelectedUUID == null ? 0 : 1);
			}
		};

		this.playBomView.setBackgroundColor(rgba(45, 45, 45, 1));
		this.mRootView.addView(this.playBomView);
		makeRelativeLayout(this.playBomView, new MakeRelativeLayoutParams() {
			@Override
			public void setParams(RelativeLayout.LayoutParams params) {
				params.bottomMargin = autoAdaptInitSize(0);
				params.leftMargin = 0;
				params.rightMargin = 0;
				params.height = BOTTOM_HEIGHT;

				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		});

		this.playBomView.initSubviews();

		this.playBomView.delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A copy of the UUID list is passed, so the clear() that follows empties only the
				// field and not the list given to the accessor. The adapter is then refreshed, and
				// the bar drops back to its no-selection state because the list is now empty.
				LocalProcessor.getInstance().entityProjectAccessor.removeProjectsWithUUIDs(new ArrayList<String>(rememberMulSelectedUUIDs));
				rememberMulSelectedUUIDs.clear();
				blocklyProAdaper.notifyDataSetChanged();
				_checkEditingSelectedCount();
			}
		});
	}

	/**
	 * Builds the strip under the navigation bar: two icons joined by a line. All three images
	 * start in their disconnected form, and _phoneUarmLink swaps them when the BLE state changes.
	 */
	private void _setLinkV() {
		this.linkStateBg = new RelativeLayout(this);
		this.linkStateBg.setBackgroundColor(rgba(45, 45, 45, 1));
		this.mRootView.addView(this.linkStateBg);
		makeRelativeLayout(this.linkStateBg, new MakeRelativeLayoutParams() {
			public void setParams(RelativeLayout.LayoutParams params) {
				params.leftMargin = 0;
				params.topMargin = NAV_HEIGHT;
				params.rightMargin = 0;
				params.height = LINK_STATE_HEIGHT;
			}
		});

		this.linkLinePhoneUarm = new ImageView(this);
		this.linkLinePhoneUarm.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.play_link_line_disconnect));
		this.linkStateBg.addView(this.linkLinePhoneUarm);
		makeRelativeLayout(this.linkLinePhoneUarm, new MakeRelativeLayoutParams() {
			public void setParams(RelativeLayout.LayoutParams params) {
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				// The connecting line has a fixed width and is centred. The two icons are pinned
				// to the left and right edges with fixed margins, so the line sits between them.
				params.width = autoAdaptInitSize(126);
			}
		});

		this.linkIconPhone = new ImageView(this);
		this.linkIconPhone.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.play_link_icon_phone));
		this.linkStateBg.addView(this.linkIconPhone);
		makeRelativeLayout(this.linkIconPhone, new MakeRelativeLayoutParams() {
			public void setParams(RelativeLayout.LayoutParams params) {
				params.width = autoAdaptInitSize(17);
				params.height = autoAdaptInitSize(26);

				params.leftMargin = autoAdaptInitSize(106);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
		});

		this.linkIconUarm = new ImageView(this);
		this.linkIconUarm.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.play_link_icon_uarm));
		this.linkStateBg.addView(this.linkIconUarm);
		makeRelativeLayout(this.linkIconUarm, new MakeRelativeLayoutParams() {
			public void setParams(RelativeLayout.LayoutParams params) {
				params.width = autoAdaptInitSize(32);
				params.height = autoAdaptInitSize(28);

				params.rightMargin = autoAdaptInitSize(97);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		});

	}

	// MARK: - nav的title, 以及向上跳转的按钮

	private void _setNav() {

		// The navigation bar is a full-width strip NAV_HEIGHT tall at the top of the root view.
		// Its title, help button and disconnect button are children of topV, but the back button
		// is added directly to mRootView.
		this.topV = new RelativeLayout(this);
		this.topV.setBackgroundColor(rgba(34, 34, 34, 1));
		this.mRootView.addView(this.topV);
		makeRelativeLayout(this.topV, new MakeRelativeLayoutParams() {
			public void setParams(RelativeLayout.LayoutParams params) {
				params.leftMargin = 0;
				params.topMargin = 0;
				params.rightMargin = 0;
				params.height = NAV_HEIGHT;
			}
		});

		// The padding enlarges the touch area without moving the icon: the margin is reduced by
		// the inset and the size grows by twice the inset. Example in design units: a 10-unit icon
		// at left 19 and top 37 with a 15-unit inset becomes a 40-unit square view at left 4 and
		// top 22, with the icon drawn in the same place.
		final int back_insets = autoAdaptInitSize(15);
		ImageView backV = new ImageView(this);
		this.mRootView.addView(backV);
		backV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_arrow_back_top_left));
		backV.setPadding(back_insets, back_insets, back_insets, back_insets);

		makeRelativeLayout(backV, new MakeRelativeLayoutParams() {
			@Override
			public void setParams(RelativeLayout.LayoutParams params) {
				params.leftMargin = autoAdaptInitSize(19) - back_insets;
				params.topMargin = autoAdaptInitSize(37) - back_insets;
				params.width = autoAdaptInitSize(10) + back_insets * 2;
				params.height = autoAdaptInitSize(10) + back_insets * 2;

			}
		});

		backV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LogUtil.d(TAG, "back back back");
				// A reset is requested through RemoteProcessor with null for its three remaining
				// arguments, and only then is the screen finished.
				RemoteProcessor.getInstance().bleCmdSetResetWithSpeed(20000, null, null, null);
				finish();
			}
		});

		TextView topTitle = new TextView(this);
		this.topV.addView(topTitle);
		topTitle.setTextColor(Color.WHITE);
		topTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		topTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, autoAdaptInitSize(16));
		topTitle.setTypeface(FONT_Gotham_Book);
		topTitle.setText(getResources().getString(R.string.text_blockly_myproject));
		makeRelativeLayout(topTitle, new Global.MakeRelativeLayoutParams() {
			public void setParams(RelativeLayout.LayoutParams params) {
				params.leftMargin = autoAdaptInitSize(19);
				params.bottomMargin = autoAdaptInitSize(13);
				params.width = autoAdaptInitSize(100);
				params.height = autoAdaptInitSize(20);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		});

		// ask
		final int insets = autoAdaptInitSize(15);
		// Uses the same inset scheme as the back button: a 14-unit icon inside a 44-unit touch
		// target, placed 115 units from the right and 14 from the bottom before the padding is
		// subtracted.
		ImageView playNavAskV = new ImageView(this);
		this.topV.addView(playNavAskV);
		playNavAskV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.play_nav_ask));
		playNavAskV.setPadding(insets, insets, insets, insets);
		makeRelativeLayout(playNavAskV, new MakeRelativeLayoutParams() {
			@Override
			public void setParams(RelativeLayout.LayoutParams params) {
				params.rightMargin = autoAdaptInitSize(115) - insets;
				params.bottomMargin = autoAdaptInitSize(14) - insets;
				params.width = autoAdaptInitSize(14) + insets * 2;
				params.height = autoAdaptInitSize(14) + insets * 2;
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		});

		final Activity activity = this;
		playNavAskV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LogUtil.i(TAG, "on ask");
				Intent it = new Intent();
				it.setClass(activity, BlocklyAskActivity.class);
				startActivity(it);
			}
		});

		this.disconnectV = new TextView(this);
		this.topV.addView(this.disconnectV);
		this.disconnectV.setTextColor(rgba(255, 152, 111, 1));
		this.disconnectV.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		this.disconnectV.setTextSize(TypedValue.COMPLEX_UNIT_PX, autoAdaptInitSize(15));
		this.disconnectV.setText("Disconnect");
		this.disconnectV.setTypeface(FONT_Gotham_Book);
		this.disconnectV.setGravity(Gravity.CENTER);
		makeRelativeLayout(this.disconnectV, new Global.MakeRelativeLayoutParams() {
			@Override
			public void setParams(RelativeLayout.LayoutParams params) {
				params.rightMargin = autoAdaptInitSize(3);
				params.bottomMargin = autoAdaptInitSize(0);
				params.width = autoAdaptInitSize(100);
				params.height = autoAdaptInitSize(44);

				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		});

		// The button is visible only while bleConnected() is true. onResume and the remote
		// observer recompute this, so the value set here only covers the first layout.
		this.disconnectV.setVisibility(RemoteProcessor.getInstance().bleConnected() ? View.VISIBLE : View.INVISIBLE);
		this.disconnectV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LogUtil.i(TAG, "disconnect v");
				// Tapping only asks RemoteProcessor to drop the peripheral. The button is hidden
				// later, when didBleDisconnectCurrentPeripheralWithError reports the disconnect
				// and visibility is recomputed.
				RemoteProcessor.getInstance().bleDisconnectToPeripheral(null);
			}
		});

	}

	// MARK: - list标头

	private void _setListHead() {
		// Builds the list header: the title, a separator along its bottom edge, the sync button,
		// and the edit and done buttons near the right edge. _setEditBtnState shows exactly one of
		// edit and done.
		this.tableViewHeaderBg = new RelativeLayout(this);
		this.mRootView.addView(this.tableViewHeaderBg);
		makeRelativeLayout(this.tableViewHeaderBg, new MakeRelativeLayoutParams() {
			public void setParams(RelativeLayout.LayoutParams params) {
				params.topMargin = NAV_HEIGHT + LINK_STATE_HEIGHT;
				params.leftMargin = 0;
				params.rightMargin = 0;
				params.height = TABLE_HEAD_HEIGHT;
			}
		});

		View line = new View(this);
		line.setBackgroundColor(RGBA(255, 255, 255, 0.07f));
		this.tableViewHeaderBg.addView(line);
		makeRelativeLayout(line, new MakeRelativeLayoutParams() {
			public void setParams(RelativeLayout.LayoutParams params) {
				params.bottomMargin = 0;
				params.leftMargin = 0;
				params.rightMargin = 0;
				// The separator height is 2 raw pixels and is not passed through
				// autoAdaptInitSize, unlike the other sizes on this screen.
				params.height = 2;
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		});

		TextView proListV = new TextView(this);
		this.tableViewHeaderBg.addView(proListV);
		proListV.setTextColor(rgba(131, 131, 131, 1));
		proListV.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		proListV.setTextSize(TypedValue.COMPLEX_UNIT_PX, autoAdaptInitSize(14));
		proListV.setText(getResources().getString(R.string.text_blockly_projectlist));
		proListV.setTypeface(FONT_Gotham_Book);
		makeRelativeLayout(proListV, new MakeRelativeLayoutParams() {
			public void setParams(RelativeLayout.LayoutParams params) {
				params.leftMargin = autoAdaptInitSize(15);
				params.topMargin = autoAdaptInitSize(15);
			}
		});

		final int insets = autoAdaptInitSize(15);

		downloadBtn = new ImageView(this);
		this.tableViewHeaderBg.addView(downloadBtn);
		downloadBtn.setPadding(insets, insets, insets, insets);
		downloadBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.play_download_x));
		Global.makeRelativeLayout(downloadBtn, new Global.MakeRelativeLayoutParams() {
			@Override
			public void setParams(RelativeLayout.LayoutParams params) {
				params.rightMargin = autoAdaptInitSize(59) - insets * 1;
				params.topMargin = autoAdaptInitSize(15) - insets * 1;
				params.width = autoAdaptInitSize(24) + insets * 2;
				params.height = autoAdaptInitSize(16) + insets * 2;

				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		});

		downloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A sync shows a progress dialog, fetches the project list, and then settles each
				// project in one of three ways: skipped as unchanged, downloaded and stored, or
				// failed. Every outcome advances totalIndex and calls _checkDownload, which
				// replaces the progress dialog with a summary once all projects are accounted for.
				LogUtil.i(TAG, "download btn click");

				String msg = getResources().getString(R.string.text_blockly_syncing);
				// A dialog left from an earlier tap is dismissed first, so downloadAlert always
				// refers to the one on screen. _checkDownload dismisses it when it shows the
				// summary.
				if (BlocklyActivity.this.downloadAlert != null) {
					BlocklyActivity.this.downloadAlert.dismiss();
					BlocklyActivity.this.downloadAlert = null;
				}

				BlocklyActivity.this.downloadAlert = new AlertDialog.Builder(BlocklyActivity.this.mBlocklyActivity).setTitle("").setMessage(msg)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();

				RemoteProcessor.getInstance().getprojects(new IResponseDict() {
					@Override
					public void didGetResponseJson(JSONObject jsonObject, Error error) {
						LogUtil.i(TAG, "did Get Response Json = " + jsonObject);

						if (jsonObject != null) {
							// The code is turned into a string, so an integer 0 and the string "0"
							// both count as success. Any other code, or a null response, ends the
							// sync with no summary and leaves the progress dialog open.
							String code = "" + getValueFromJson(jsonObject, "code");
							boolean isZero = "0".equals(code);
							if (isZero) {
								JSONArray projects = (JSONArray) getValueFromJson(jsonObject, "projects");

								// Counters are reset per sync. Each sync has its own failure list;
								// downloads of an earlier sync find another list here and leave
								// these fields alone.
								BlocklyActivity.this.totalPro = projects.length();
								BlocklyActivity.this.totalIndex = 0;
								BlocklyActivity.this.successCount = 0;

								// A new list object marks a new sync. The final local copy lets
								// each download callback check whether its sync is still the
								// current one.
								BlocklyActivity.this.errProjects = new ArrayList<>();
								final List<String> syncErrProjects = BlocklyActivity.this.errProjects;

								// This check runs once before the loop so that an empty project
								// array still gets a summary: totalPro 0 equals totalIndex 0, and
								// the message reads "0 projects are downloaded."
								BlocklyActivity.this._checkDownload();

								for (int i = 0; i < projects.length(); i++) {
									JSONObject project = getValueFromJsonArray(projects, i);

									// objectId
									String objectId = (String) getValueFromJson(project, "objectId");
									LogUtil.i(TAG, "projects 001a objectId = " + objectId);

									// module

									String module = (String) getValueFromJson(project, "module");
									LogUtil.i(TAG, "module 001b module = " + module);

									LogUtil.i(TAG, "projects 002");
									JSONArray resources = (JSONArray) getValueFromJson(project, "resources");

									LogUtil.i(TAG, "projects 003");
									// Only the last element of resources is used; the name, owner,
									// URL and checksum below all come from it.
									JSONObject resInfo = getValueFromJsonArray(resources, resources.length() - 1);

									String projectName = (String) getValueFromJson(resInfo, "name");
									// The name is listed as failed up front. It is removed only
									// when the project is skipped as unchanged or stored, so a
									// download that fails or returns no body keeps it in the
									// summary. If two projects share a name, each remove takes out
									// one occurrence, so the counts still balance.
									BlocklyActivity.this.errProjects.add(projectName);

									LogUtil.i(TAG, "projects 003 projectName = " + projectName);



									String userID = (String) getValueFromJson(resInfo, "file.metadata.owner");
									LogUtil.i(TAG, "projects 008 owner = " + userID);

									LogUtil.i(TAG, "projects 009");
									String url = (String) getValueFromJson(resInfo, "file.url");
									LogUtil.i(TAG, "projects 010 url = " + url);
									String _checksum = (String) getValueFromJson(resInfo, "file.metadata._checksum");

									LogUtil.i(TAG, "projects 012 _checksum = " + _checksum);


									// A project counts as unchanged only if one of the owner's
									// local projects has a remoteProId equal to this objectId and
									// the same checksum. A null remote checksum never matches, so
									// such a project is always downloaded.
									List<ModelProject> list = LocalProcessor.getInstance().entityProjectAccessor.listModelProjectsWithUserID(userID);
									boolean isExist = false;
									for (ModelProject aModelProject : list) {
										// remoteProId 保存的就是远程的objectId
										if ((aModelProject.remoteProId != null) && (aModelProject.remoteProId.equals(objectId))) {

											if ((_checksum != null) && (_checksum.equals(aModelProject.checksum))) {
												isExist = true;
												break;
											}

										}
									}

									if (isExist) {
										// An unchanged project needs no network call, so it is
										// counted as finished at once. If every project is
										// unchanged, the last one here triggers the summary.
										BlocklyActivity.this.errProjects.remove(projectName);
										BlocklyActivity.this.totalIndex++;
										BlocklyActivity.this._checkDownload();
										continue;
									}

									LogUtil.i(TAG, "projects 013");
									RemoteProcessor.getInstance().downloadFile(url, new TextHttpResponseHandler() {

										@Override
										public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
											// A callback whose sync has been replaced by a newer
											// one finds a different list in errProjects. It
											// returns before touching the counters, so it cannot
											// push the new sync's totalIndex past its totalPro.
											if (syncErrProjects != BlocklyActivity.this.errProjects) {
												return;
											}
											BlocklyActivity.this.totalIndex++;
											BlocklyActivity.this._checkDownload();
											LogUtil.i(TAG, "on Failure text = " + s);
											LogUtil.i(TAG, "on Failure throwable = " + throwable);
										}

										@Override
										public void onSuccess(int i, Header[] headers, String s) {
											LogUtil.i(TAG, "on Success text = " + s);
											if (syncErrProjects != BlocklyActivity.this.errProjects) {
												return;
											}

											// A null body is not stored: the name stays in
											// errProjects and successCount is unchanged.
											// totalIndex still advances below so the sync can
											// finish.
											if (s != null) {
												BlocklyActivity.this.errProjects.remove(projectName);
												BlocklyActivity.this.successCount++;

												// The owner's projects are read again instead of
												// reusing the list from the loop, because other
												// callbacks of this sync may have created entities
												// in the meantime.
												List<ModelProject> list = LocalProcessor.getInstance().entityProjectAccessor.listModelProjectsWithUserID(userID);

												// ModelProject.filter receives the fresh list and
												// the objectId. A null result creates a new local
												// project. Otherwise the returned model is
												// overwritten with the remote id, checksum, URL,
												// name and content, and saved through
												// updateEntitiesWithModels.
												ModelProject foundProject = ModelProject.filter(list, objectId);
												if (foundProject == null) {
													LocalProcessor.getInstance().entityProjectAccessor.createEntityProjectWithName(projectName, s, userID, url, _checksum, objectId);

												} else {
													foundProject.remoteProId = objectId;
													foundProject.checksum = _checksum;
													foundProject.remoteUrl = url;
													foundProject.name = projectName;
													foundProject.content = s;

													List<ModelProject> updates = new ArrayList<>();
													updates.add(foundProject);
													LocalProcessor.getInstance().entityProjectAccessor.updateEntitiesWithModels(updates);
												}

												// Refreshes the list after each stored project, so
												// rows appear while the rest of the sync is still
												// running.
												BlocklyActivity.this.blocklyProAdaper.notifyDataSetChanged();

											}

											// count only after the result is recorded, so the summary includes this project
											BlocklyActivity.this.totalIndex++;
											BlocklyActivity.this._checkDownload();
										}
									});

								}
							}
						}
					}
				});

			}
		});

		this.doneBtn = new TextView(this);
		this.tableViewHeaderBg.addView(this.doneBtn);
		this.doneBtn.setPadding(insets, insets, insets, insets);
		this.doneBtn.setGravity(Gravity.CENTER);
		this.doneBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, autoAdaptInitSize(14));
		this.doneBtn.setText("Done");
		this.doneBtn.setTextColor(Color.WHITE);
		this.doneBtn.setTypeface(FONT_Gotham_Book);
		this.doneBtn.setVisibility(View.INVISIBLE);
		makeRelativeLayout(this.doneBtn, new MakeRelativeLayoutParams() {
			@Override
			public void setParams(RelativeLayout.LayoutParams params) {
				params.rightMargin = autoAdaptInitSize(10) - insets * 1;
				params.topMargin = autoAdaptInitSize(15) - insets * 1;
				params.width = autoAdaptInitSize(40) + insets * 2;
				params.height = autoAdaptInitSize(17) + insets * 2;
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		});
		this.doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LogUtil.i(TAG, "editBtn btn click");
				BlocklyProcessor.getInstance().stopRun();

				BlocklyActivity.this.playBomView.setEditing(false);
				BlocklyActivity.this._setIsTableEditing(false, false);

				BlocklyActivity.this._setEditBtnState(false);

			}
		});

		this.editBtn = new ImageView(this);
		this.tableViewHeaderBg.addView(this.editBtn);
		this.editBtn.setPadding(insets, insets, insets, insets);
		this.editBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.play_list_icon_edit_x));
		makeRelativeLayout(this.editBtn, new MakeRelativeLayoutParams() {
			@Override
			public void setParams(RelativeLayout.LayoutParams params) {
				params.rightMargin = autoAdaptInitSize(20) - insets * 1;
				params.topMargin = autoAdaptInitSize(15) - insets * 1;
				params.width = autoAdaptInitSize(21) + insets * 2;
				params.height = autoAdaptInitSize(17) + insets * 2;
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		});
		this.editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LogUtil.i(TAG, "editBtn btn click");
				BlocklyProcessor.getInstance().stopRun();

				BlocklyActivity.this.playBomView.setEditing(true);
				BlocklyActivity.this._setIsTableEditing(true, false);

				BlocklyActivity.this._setEditBtnState(true);

			}
		});

	}

	/**
	 * Shows the sync summary once every project is accounted for. Example with projects A, B and
	 * C, where A is unchanged, B downloads and C fails: after A, totalIndex is 1 and errProjects
	 * is [B, C]. B's success makes the list [C], successCount 1 and totalIndex 2. C's failure
	 * brings totalIndex to 3, which equals totalPro, so the message reports 1 download and names C
	 * as failed.
	 */
	private void _checkDownload() {
		// A screen the user has left shows no summary; the downloads are still saved.
		if (this.totalIndex != null && this.totalIndex.equals(this.totalPro) && !this.isFinishing()) {
			String msg = this.successCount + " projects are downloaded.";
			if ((this.errProjects != null) && (this.errProjects.size() > 0)) {
				msg = msg + " Failed to download " + errProjects.size() + " projects (may be because of network connection), please try again: " + join(errProjects, ", ");
			}
			LogUtil.i(TAG, "errProjects = " + this.errProjects);

			// The progress dialog from the sync tap is closed so that only the summary remains on
			// screen.
			if (this.downloadAlert != null) {
				this.downloadAlert.dismiss();
				this.downloadAlert = null;
			}

			final AlertDialog finishDialog = new AlertDialog.Builder(this.mBlocklyActivity).setTitle("").setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			// The size is applied to the dialog's window after show(), giving the summary a fixed
			// scaled width and height.
			finishDialog.getWindow().setLayout(autoAdaptInitSize(300), autoAdaptInitSize(400));

		}
	}

	// 设置table是否是编辑状态, 控制table编辑和非编辑状态单元格的显示
	public void _setIsTableEditing(final boolean isEditing, final boolean isAnimate) {

		// Switching mode in either direction clears both selections and resets every cell in the
		// adapter's cells map to the new mode, unselected. No row stays ticked or highlighted
		// across the change.
		this.isTableEditing = isEditing;

		this.rememberMulSelectedUUIDs.clear();
		this.rememberSingleSelectedUUID = null;

		for (BlocklyProAdaper.ViewHolder viewHolder : blocklyProAdaper.cells.values()) {
			viewHolder.setEditing(isEditing);
			viewHolder.setEditingLocation(isEditing);
			viewHolder.setSelected(false);
		}

	}

	private void _setEditBtnState(boolean isEdit) {
		// Done and edit always have opposite visibility, so the header shows exactly one of them.
		this.doneBtn.setVisibility(isEdit ? View.VISIBLE : View.INVISIBLE);
		this.editBtn.setVisibility(isEdit ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Builds the project list and its adapter. The adapter is an anonymous subclass that reads
	 * isTableEditing and both selection fields from this activity rather than keeping its own
	 * copies, so changing those fields is how selection changes.
	 */
	private void _setList() {
		this.tableView = new ListView(this);
		this.tableView.setFooterDividersEnabled(false);
		this.tableView.setDividerHeight(0);
		// An empty ColorDrawable is transparent, so the list draws no pressed highlight of its
		// own; selection is shown by the cells through setSelected.
		this.tableView.setSelector(new ColorDrawable());
		this.mRootView.addView(this.tableView);

		final Activity activity = this;
		this.blocklyProAdaper = new BlocklyProAdaper(this) {

			@Override
			public View.OnClickListener showClick() {
				return new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						LogUtil.i(TAG, "show click");
						// The clicked view's tag must hold the row's ModelProject; its content is
						// what gets loaded.
						ModelProject modelProject = (ModelProject) view.getTag();

						LogUtil.i(TAG, "show click content = " + modelProject.content);

						// The private processor is handed to BlocklyShowActivity through a static
						// field before loading starts. The load callback is set before
						// loadWorkspace so it is in place when loading reports back, and
						// BlocklyShowActivity is started only from that callback.
						BlocklyShowActivity.blocklyProcessor = mBlocklyProcessor;
						mBlocklyProcessor.didLoadProjectWithType = new BlocklyProcessor.ProcessStringBlock() {
							@Override
							public void run(String type) {
								LogUtil.i(TAG, "did load xml type = " + type);
								final Intent intent = new Intent();
								intent.setClass(activity, BlocklyShowActivity.class);
								startActivity(intent);
							}
						};

						mBlocklyProcessor.loadWorkspace(modelProject.content, "");
					}
				};
			}

			@Override
			public boolean getIsTableEditing() {
				return BlocklyActivity.this.isTableEditing;
			}

			@Override
			public String getSingleSelectedUUID() {
				return BlocklyActivity.this.rememberSingleSelectedUUID;
			}

			@Override
			public List<String> getMulSelectedUUIDs() {
				return BlocklyActivity.this.rememberMulSelectedUUIDs;
			}

		};

		this.tableView.setAdapter(this.blocklyProAdaper);
		makeRelativeLayout(this.tableView, new MakeRelativeLayoutParams() {
			public void setParams(RelativeLayout.LayoutParams params) {
				// The top margin is the sum of the three bars above, and the bottom margin is the
				// bottom bar's height. With both the parent-top and parent-bottom rules, the list
				// fills exactly the space between them.
				params.topMargin = NAV_HEIGHT + LINK_STATE_HEIGHT + TABLE_HEAD_HEIGHT;
				params.leftMargin = autoAdaptInitSize(0);
				params.rightMargin = autoAdaptInitSize(0);
				params.bottomMargin = BOTTOM_HEIGHT;

				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		});


		this.blocklyProAdaper.notifyDataSetChanged();

		this.tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				LogUtil.i(TAG, "table click index = " + i);

				// No projects have been loaded into the adapter yet, so there is nothing to
				// select.
				if (BlocklyActivity.this.blocklyProAdaper.modelProjects == null) {
					LogUtil.i(TAG, "model projects null null null");
					return;
				}
				if (i < BlocklyActivity.this.blocklyProAdaper.modelProjects.size()) {

					final ModelProject modelProject = BlocklyActivity.this.blocklyProAdaper.modelProjects.get(i);

					LogUtil.i(TAG, "Table click content = " + modelProject.content);
					// The adapter's cells map is keyed by project UUID, so this finds the view
					// holder for the tapped row.
					BlocklyProAdaper.ViewHolder viewHolder = BlocklyActivity.this.blocklyProAdaper.cells.get(modelProject.uuid);

					// Any running program is stopped before the selection changes, in both modes.
					BlocklyProcessor.getInstance().stopRun();

					if (BlocklyActivity.this.isTableEditing) {
						// This toggles the row. Unticked row: its UUID is added, beforeSelected is
						// false, and it ends up selected. Ticked row: the UUID is already present,
						// beforeSelected is true, so it is deselected and removed. The bottom bar
						// is then updated from the new count.
						if (!BlocklyActivity.this.rememberMulSelectedUUIDs.contains(modelProject.uuid)) {
							BlocklyActivity.this.rememberMulSelectedUUIDs.add(modelProject.uuid);
						}
						boolean beforeSelected = viewHolder.isSelected();
						boolean selected = BlocklyActivity.this.rememberMulSelectedUUIDs.contains(modelProject.uuid);
						viewHolder.setSelected(selected);

						if (beforeSelected) {
							viewHolder.setSelected(false);
							BlocklyActivity.this.rememberMulSelectedUUIDs.remove(modelProject.uuid);
						}
						BlocklyActivity.this._checkEditingSelectedCount();
					} else {

						// Outside edit mode only one row is highlighted: every cached cell is
						// cleared before the tapped one is selected, and the UUID becomes the
						// singleton's current project.
						BlocklyActivity.this.rememberSingleSelectedUUID = modelProject.uuid;
						for (BlocklyProAdaper.ViewHolder aViewHolder : BlocklyActivity.this.blocklyProAdaper.cells.values()) {
							aViewHolder.setSelected(false);
						}
						viewHolder.setSelected(true);

						BlocklyProcessor.getInstance().currentProjectUUID = modelProject.uuid;

						// 加载完成之后生成代码和指令
						BlocklyProcessor.getInstance().didGenCmds = null;
						// didGenCmds is cleared and the load callback installed before
						// loadWorkspace. When the workspace finishes loading, the singleton
						// generates code and commands for this project.
						BlocklyProcessor.getInstance().didLoadProjectWithType = new BlocklyProcessor.ProcessStringBlock() {
							@Override
							public void run(String type) {
								LogUtil.i(TAG, "did load xml type = " + type);

								BlocklyProcessor.getInstance().genWebProCodeAndGenCmds(type);
							}
						};
						BlocklyProcessor.getInstance().loadWorkspace(modelProject.content, "");

						// The bottom bar moves to its ready state as soon as the load is
						// requested; it does not wait for the load callback.
						BlocklyActivity.this.playBomView.setReadyState();

					}

				}

			}
		});

	}

	private void _checkEditingSelectedCount() {
		// Any ticked row puts the bottom bar in its selected state; an empty list puts it in the
		// no-selection state.
		Integer count = BlocklyActivity.this.rememberMulSelectedUUIDs.size();
		BlocklyActivity.this.playBomView.setEditingState(count > 0 ? PlayBomView.EditingState.EditingState_Selected : PlayBomView.EditingState.EditingState_NoSelected);
	}

	// region IObserver
	LocalMessengerProtocol mLocalMessengerProtocol = new AbstractLocalMessengerProtocol() {
	};

	BlocklyMessengerProtocol mBlocklyMessengerProtocol = new AbstractBlocklyMessengerProtocol() {
		// Called when the Blockly processor has generated commands. Unless the type is "run", it
		// warns the user about blocks that were filtered out of the program, listing their
		// localized names.
		@Override
		public void didBlocklyGenCmdsWhthType(String aType) {
			LogUtil.i(TAG, "did Blockly Gen Cmds Whth Type = " + aType);

			// 列出被过滤掉的积木类型(运行时不提示)
			if (BlocklyProcessor.getInstance().currentFilteredBlocklyInfos.size() > 0 && !"run".equals(aType)) {
				// Each filtered entry's type is mapped to its localized label and kept once. For
				// example, [console, console, wait_until] gives two labels. Types with no label
				// all map to "" and collapse into a single empty entry.
				List<String> filterArr = new ArrayList<>();
				for (int i = 0; i < BlocklyProcessor.getInstance().currentFilteredBlocklyInfos.size(); i++) {
					String type = (String) Global.getValueFromMap((Map) BlocklyProcessor.getInstance().currentFilteredBlocklyInfos.get(i), "type");
					type = BlocklyActivity.this._getBlocklyType(type);
					if (!filterArr.contains(type)) {
						filterArr.add(type);
					}
				}

				// Labels are joined with ", " and no trailing separator, and the result follows
				// the localized prefix after one space.
				StringBuilder sf = new StringBuilder("");
				for (int i = 0; i < filterArr.size(); i++) {
					String s = filterArr.get(i);
					if (i == filterArr.size() - 1) {
						sf.append(s);
					} else {
						sf.append(s + ", ");
					}
				}

				String msg = getResources().getString(R.string.text_blockly_filteraller);
				final String message = msg + " " + sf;
				// This arrives on the page's JavaScript bridge thread; a dialog needs the main one.
				Global.mApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(BlocklyActivity.this.mBlocklyActivity).setTitle("").setMessage(message)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).show();
					}
				});
			}
		}
	};

	@Override
	public void addAllObserver() {
		// The same three listener objects are registered every time, and removeAllObserver passes
		// those same objects, so each removal matches what was added.
		BlocklyProcessor.getInstance().addObserver(this.mBlocklyMessengerProtocol);
		RemoteProcessor.getInstance().addObserver(this.mRemoteMessengerProtocol);
		LocalProcessor.getInstance().addObserver(this.mLocalMessengerProtocol);
	}

	@Override
	public void removeAllObserver() {
		BlocklyProcessor.getInstance().removeObserver(this.mBlocklyMessengerProtocol);
		RemoteProcessor.getInstance().removeObserver(this.mRemoteMessengerProtocol);
		LocalProcessor.getInstance().removeObserver(this.mLocalMessengerProtocol);
	}
	// endregion

	// region ISetImage

	@Override
	public void setAllImage() {
	}

	@Override
	public void clearAllImage() {
	}

	/**
	 * Maps a filtered block type to its localized label using exact, case-sensitive matches. Any
	 * other type, including null, gives an empty string.
	 */
	private String _getBlocklyType(String type) {
		if ("event_face_detection".equals(type)) {
			return getResources().getString(R.string.event_face_detection);
		} else if ("event_face_detection_stop".equals(type)) {
			return getResources().getString(R.string.event_face_detection_stop);
		} else if ("event_keypressed_stop".equals(type)) {
			return getResources().getString(R.string.event_keypressed_stop);
		} else if ("event_keypressed".equals(type)) {
			return getResources().getString(R.string.event_keypressed);
		} else if ("studio_play_recording".equals(type)) {
			return getResources().getString(R.string.studio_play_recording);
		} else if ("console".equals(type)) {
			return getResources().getString(R.string.console);
		} else if ("event_grove_color".equals(type)) {
			return getResources().getString(R.string.event_grove_color);
		} else if ("color_hue_range".equals(type)) {
			return getResources().getString(R.string.color_hue_range);
		} else if ("color_hue".equals(type)) {
			return getResources().getString(R.string.color_hue);
		} else if ("init_grove_gesture".equals(type)) {
			return getResources().getString(R.string.init_grove_gesture);
		} else if ("grove_gesture_type".equals(type)) {
			return getResources().getString(R.string.grove_gesture_type);
		} else if ("get_grove_gesture".equals(type)) {
			return getResources().getString(R.string.get_grove_gesture);
		} else if ("event_grove_gesture".equals(type)) {
			return getResources().getString(R.string.event_grove_gesture);
		} else if ("event_grove_ultrasonic".equals(type)) {
			return getResources().getString(R.string.event_grove_ultrasonic);
		} else if ("init_grove_ultrasonic".equals(type)) {
			return getResources().getString(R.string.init_grove_ultrasonic);
		} else if ("get_grove_ultrasonic".equals(type)) {
			return getResources().getString(R.string.get_grove_ultrasonic);
		} else if ("init_grove_color".equals(type)) {
			return getResources().getString(R.string.init_grove_color);
		} else if ("get_grove_color".equals(type)) {
			return getResources().getString(R.string.get_grove_color);
		} else if ("control_grove_fan".equals(type)) {
			return getResources().getString(R.string.control_grove_fan);
		} else if ("stop_grove_fan".equals(type)) {
			return getResources().getString(R.string.stop_grove_fan);
		} else if ("grove_color_in_hue_range".equals(type)) {
			return getResources().getString(R.string.grove_color_in_hue_range);
		} else if ("init_grove_temperature".equals(type)) {
			return getResources().getString(R.string.init_grove_temperature);
		} else if ("get_grove_temperature".equals(type)) {
			return getResources().getString(R.string.get_grove_temperature);
		} else if ("get_grove_humidity".equals(type)) {
			return getResources().getString(R.string.get_grove_humidity);
		} else if ("init_grove_pir_motion".equals(type)) {
			return getResources().getString(R.string.init_grove_pir_motion);
		} else if ("get_grove_pir_motion".equals(type)) {
			return getResources().getString(R.string.get_grove_pir_motion);
		} else if ("control_grove_electromagnet".equals(type)) {
			return getResources().getString(R.string.control_grove_electromagnet);
		} else if ("wait_until".equals(type)) {
			return getResources().getString(R.string.wait_until);
		} else if ("event_leap_gesture".equals(type)) {
			return getResources().getString(R.string.event_leap_gesture);
		}

		return "";
	}

	/**
	 * Handles BLE connect and disconnect by redrawing the link strip, setting the disconnect
	 * button from bleConnected(), and pausing scanning in both cases.
	 */
	RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {
		@Override
		public void didBleConnectedCentral(BluetoothGatt gatt) {
			final BlocklyActivity sself = BlocklyActivity.this;
			BlocklyActivity.this._phoneUarmLink(true);
			if (sself.disconnectV != null) {
				sself.disconnectV.setVisibility(RemoteProcessor.getInstance().bleConnected() ? View.VISIBLE : View.INVISIBLE);
			}

			// Once a peripheral is connected, scanning is paused.
			RemoteProcessor.getInstance().blePauseScan();
			Global.mApp.mainHandler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void didBleDisconnectCurrentPeripheralWithError(Error error) {
			final BlocklyActivity sself = BlocklyActivity.this;
			// The link strip is redrawn as disconnected. The button's visibility is still read
			// from bleConnected() rather than forced to hidden.
			BlocklyActivity.this._phoneUarmLink(false);
			if (sself.disconnectV != null) {
				sself.disconnectV.setVisibility(RemoteProcessor.getInstance().bleConnected() ? View.VISIBLE : View.INVISIBLE);
			}

			RemoteProcessor.getInstance().blePauseScan();
		}

	};

	private void _phoneUarmLink(final boolean isLink) {
		final BlocklyActivity activity = this;
		// The view update is posted to the main handler so callers on any thread can use this
		// method. The null checks cover calls that arrive before _setLinkV has built the views,
		// since onCreate registers observers first.
		Global.mApp.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (BlocklyActivity.this.linkLinePhoneUarm != null) {
					/**
					 * 是否链接状态
					 */
					if (null != BlocklyActivity.this.linkIconPhone && null != BlocklyActivity.this.linkIconUarm) {
						if (isLink) {
							// The connected look uses the "_h" variants of both icons and the
							// connected line; the disconnected branch restores the images
							// _setLinkV started with.
							BlocklyActivity.this.linkLinePhoneUarm.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.play_link_line_connect));
							BlocklyActivity.this.linkIconPhone.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.play_link_icon_phone_h));
							BlocklyActivity.this.linkIconUarm.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.play_link_icon_uarm_h));

						} else {
							BlocklyActivity.this.linkLinePhoneUarm.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.play_link_line_disconnect));
							BlocklyActivity.this.linkIconPhone.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.play_link_icon_phone));
							BlocklyActivity.this.linkIconUarm.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.play_link_icon_uarm));
						}
					}
				}
			}
		});
	}


	// endregion
}
