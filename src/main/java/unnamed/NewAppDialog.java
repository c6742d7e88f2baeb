/*
 * Builds a dialog that cannot be cancelled and shows an app's name, description and thumbnail, all
 * taken from the constructor. When Ok is tapped it opens a store page for the package and sends a
 * broadcast. onCreateDialog hands off to buildDialog, which inflates the layout, fills the views
 * from the fields and wires the button.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.video.floatingtube2.R;

public class NewAppDialog extends DialogFragment {
	private ImageView thumbnailView;
	private TextView appNameView;
	private TextView descriptionView;

	/**
	 * These start as empty strings, but the constructor overwrites all four with whatever is
	 * passed, including null.
	 */
	private String imageUrl = "";
	private String packageName = "";
	private String description = "";
	private String appName = "";

	/** The system rebuilds a showing dialog with this, after a rotation or a restored process. */
	public NewAppDialog() {
	}

	public NewAppDialog(String imageUrl, String packageName, String description, String appName) {
		this.imageUrl = imageUrl;
		this.packageName = packageName;
		this.description = description;
		this.appName = appName;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("app", new String[] {imageUrl, packageName, description, appName});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String[] app = savedInstanceState.getStringArray("app");
			imageUrl = app[0];
			packageName = app[1];
			description = app[2];
			appName = app[3];
		}
		FragmentActivity activity = getActivity();
		return buildDialog(activity);
	}

	private Dialog buildDialog(FragmentActivity activity) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.activity_marketing, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("New App");
		builder.setCancelable(false);
		builder.setView(view);
		thumbnailView = view.findViewById(R.id.image_thumbnail);
		appNameView = view.findViewById(R.id.tv_appName);
		descriptionView = view.findViewById(R.id.tv_description);

		// Appending an empty string turns a null name or description into the text "null" instead
		// of passing null to setText.
		appNameView.setText(appName + "");
		descriptionView.setText(description + "");

		// If the image load throws, the exception is only logged, so the dialog is still built
		// without a thumbnail; the launcher icon serves as both the placeholder and the error
		// image.
		try {
			Picasso.with(this.getActivity()).load(imageUrl)
					.placeholder(R.drawable.ic_launcher)
					.error(R.drawable.ic_launcher).into(thumbnailView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		builder.setPositiveButton("Ok", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The package name is appended unencoded to the store link as the id parameter.
				// After the viewer is launched, a fixed action is broadcast from the host
				// activity.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
						+ packageName));
				startActivity(intent);
				NewAppDialog.this.getActivity().sendBroadcast(
						new Intent("com.float.usd.action.it.ACTION_FORCE"));
			}
		});

		return builder.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
