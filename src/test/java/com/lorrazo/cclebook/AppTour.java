package com.lorrazo.cclebook;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.view.SlideView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: the replacement server, then StartActivity launched as the launcher would,
 * followed to MainActivity as a new user goes. Each screen is saved as a PNG under target/screens and its
 * visible texts are printed. Not part of the test suite (run by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTour {
	private int count;

	private void show(String name, View root) throws Exception {
		File file = AppDriver.screenshot(root, new File("target/screens/" + (++count) + "-" + name + ".png"));
		System.out.println("== " + name + " (" + file + ")");
		for (String text : AppDriver.texts(root)) {
			System.out.println("   " + text.replace('\n', ' '));
		}
	}

	private void show(String name, Activity activity) throws Exception {
		show(name, activity.getWindow().getDecorView());
	}

	@Test
	public void tour() throws Exception {
		AppDriver.server();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		show("splash", start);
		// The permission request is answered as a user would: granted.
		AppDriver.grantRequestedPermissions(start);

		Dialog picker = AppDriver.dialog(20000);
		show("language-picker", picker.getWindow().getDecorView());
		picker.findViewById(R.id.btn_traditional).performClick();
		picker.findViewById(R.id.btn_confirm).performClick();

		MainActivity main = AppDriver.next(start, 5000);
		AppDriver.idle(3000);
		show("main-recommend", main);
		((SlideView) main.findViewById(R.id.slideView)).openMenu();
		AppDriver.idle(500);
		show("main-drawer", main);
	}
}
