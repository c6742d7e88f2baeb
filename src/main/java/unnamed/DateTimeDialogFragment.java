/*
 * The sleep-timer picker: a list of minutes with Start and Turn off. Start stores the chosen time
 * and the timer flag and sends the start action; Turn off clears the flag and sends the stop
 * action. MainActivity and both floating players listen for the two actions.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class DateTimeDialogFragment extends DialogFragment {
	private int[] minutes = {15, 30, 45, 60, 90, 120};
	private String[] labels = {"15 minutes", "30 minutes", "45 minutes", "60 minutes",
			"90 minutes", "120 minutes"};
	private int checkedItem = 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		final AppSettings settings = new AppSettings(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Sleep timer");
		builder.setSingleChoiceItems(labels, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkedItem = which;
			}
		});
		builder.setPositiveButton("Start", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				settings.setSleepTime(minutes[checkedItem] * 60000);
				settings.setSleepTimerEnabled(true);
				context.sendBroadcast(new Intent("com.float.usd.action.it.change.statusbar.timer.start"));
			}
		});
		builder.setNegativeButton("Turn off", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				settings.setSleepTimerEnabled(false);
				context.sendBroadcast(new Intent("a.com.float.usd.action.it.sleep.end"));
			}
		});
		return builder.create();
	}
}
