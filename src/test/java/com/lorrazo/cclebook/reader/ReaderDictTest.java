package com.lorrazo.cclebook.reader;

import android.content.Intent;
import android.widget.EditText;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.AppDriver;
import com.lorrazo.cclebook.BookDetailActivity;
import com.lorrazo.cclebook.LoginActivity;
import com.lorrazo.cclebook.data.CacheHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReaderDictTest {

	@Test
	public void dict() throws Exception {
		AppDriver.server();
		long t0 = System.currentTimeMillis();
		com.lorrazo.cclebook.StartActivity start = Robolectric.buildActivity(com.lorrazo.cclebook.StartActivity.class).setup().get();
		AppDriver.grantRequestedPermissions(start);
		android.app.Dialog picker = AppDriver.dialog(20000);
		picker.findViewById(R.id.btn_traditional).performClick();
		picker.findViewById(R.id.btn_confirm).performClick();
		com.lorrazo.cclebook.MainActivity main = AppDriver.next(start, 5000);
		System.out.println("START " + (System.currentTimeMillis() - t0));
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_name_editText1)).setText("alice@example.com");
		((EditText) login.findViewById(R.id.user_pass_editText2)).setText("alice123");
		login.onLoginClick(null);
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		}, 10000);
		final BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
				new Intent(login, BookDetailActivity.class).putExtra("id", "201")).setup().get();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.findViewById(R.id.bd_btn_buy) != null;
			}
		}, 10000);
		detail.findViewById(R.id.bd_btn_buy).performClick();
		final File file = new File(CacheHandler.getInstance().getBookDir(detail, null), "201.epub");
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return file.exists();
			}
		}, 10000);
		detail.findViewById(R.id.bd_btn_buy).performClick();
		DictionaryActivity dict = AppDriver.next(detail, 10000);
		AppDriver.idle(2000);
		System.out.println(AppDriver.texts(dict.getWindow().getDecorView()));
		System.out.println("ALL " + (System.currentTimeMillis() - t0));
		System.out.println(CacheHandler.getInstance().getDictionary(dict));
	}
}
