/*
 * Shows a plain text log of a blood-pressure meter's Bluetooth link. onCreate starts a silent
 * update check, then creates a BtService, registers this activity as its listener and starts
 * listening under Common.BT_NAME. Each state change and each packet, written as spaced hex, is
 * stamped with Common.getCurrentDate() and appended to the view. onDestroy stops the service.
 */
package com.landavan.oais.jybm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.landavan.oais.bpmeter.BtService;
import com.landavan.oais.bpmeter.Common;

/**
 * 启动界面：静默检查更新，并监听血压计的蓝牙连接，把状态和收发的数据包逐行显示出来。
 */
public class MainActivity extends Activity implements BtService.OnListenState {

	private TextView logView;
	private BtService btService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logView = new TextView(this);
		setContentView(logView);

		AppUpdater.getInstance(this).check(false);

		btService = new BtService();
		btService.setOnListenState(this);
		btService.listen(Common.BT_NAME, Common.UUID_SECURE, true);
	}

	@Override
	protected void onDestroy() {
		btService.stop();
		super.onDestroy();
	}

	@Override
	public void onStateChange(int state) {
		appendLine("state " + state);
	}

	@Override
	public void onDataChange(int state, byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			// %02X on a Byte prints it unsigned, so (byte) 0xD0 gives "D0" with no sign extension
			// and no masking needed.
			hex.append(String.format("%02X", b));
		}
		appendLine((state == BtService.DATA_READ ? "read " : "write ")
				+ Common.format(hex.toString(), 2, " "));
	}

	private void appendLine(final String text) {
		final String line = Common.getCurrentDate() + " " + text + "\n";
		// The view may only be changed on the main thread, so each line is posted there whatever
		// thread calls back.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logView.append(line);
			}
		});
	}
}
