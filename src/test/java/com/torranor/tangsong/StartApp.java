package com.torranor.tangsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (not a test): runs the manifest's launcher activity under Robolectric against the
 * backend stand-in, writes target/start.png and prints the texts the screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 * Optional -Dstart.taps=a,b=text,c acts as a user on the screen in front, in order: a view id name alone is
 * tapped, id#n taps row n of that list, id=text types the text into that field; the screens they open are
 * followed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	@Test
	public void start() throws Exception {
		backend.Backend.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		open(launch);
		String taps = System.getProperty("start.taps", "");
		for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
			String[] idText = tap.split("=", 2), idRow = idText[0].split("#", 2);
			Activity front = screens.peek().get();
			View view = front.findViewById(front.getResources().getIdentifier(idRow[0], "id", front.getPackageName()));
			if (idText.length == 2) {
				((TextView) view).setText(idText[1]);
			} else if (idRow.length == 2) {
				AdapterView<?> list = (AdapterView<?>) view;
				int row = Integer.parseInt(idRow[1]);
				list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
			} else {
				view.performClick();
			}
			run();
		}
		Activity activity = screens.peek().get();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
		printTexts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void open(Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		if (!screens.isEmpty()) {
			screens.peek().pause();
		}
		screens.push(Robolectric.buildActivity(screen, intent).setup());
		run();
	}

	/** Lets the app work for two seconds (timers, the stand-in's answers), following the screens it opens or closes. */
	private void run() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(screens.peek().get()).getNextStartedActivity();
			if (next != null) {
				open(next);
				return;
			}
			while (screens.size() > 1 && screens.peek().get().isFinishing()) {
				screens.pop().pause().stop().destroy();
				screens.peek().resume();
			}
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
