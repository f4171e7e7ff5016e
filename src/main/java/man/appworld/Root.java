/*
 * Shows a list of manga sources, one per language code, each with a flag icon and a count of saved
 * favorites, and opens the Main activity of the chosen source. A tap, or a source already saved in
 * the "RootInfo" preferences, sets AppHelper.currentSourceCode and the locale on a worker thread.
 * loadActivity then picks the Main activity for that code and starts it one second later on the UI
 * thread. listData is filled in onCreate before the adapter is set, and the adapter, the click
 * handler and autoStart all read it. autoStart runs once storage permission is settled: directly
 * when no request is needed, otherwise from onRequestPermissionsResult.
 */
package man.appworld;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.applovin.sdk.AppLovinSdkUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.core.AdManager;

public class Root extends AppCompatActivity {
	/**
	 * Set to this in onCreate so worker threads and dialog callbacks can build dialogs and call
	 * finish.
	 */
	private Activity mActivity;
	private ListView lstManga;

	/**
	 * Replaced on each tap and in autoStart; it is only dismissed in onActivityResult, after the
	 * opened screen returns.
	 */
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws,
		// so this has to stay ahead of the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getSupportActionBar().hide();

		AdManager.initialize(this);

		// The static code is null only until it is first set in this process. On a cold start the
		// saved code is restored lowercased, and it is "" when nothing has been saved yet.
		if (AppHelper.currentSourceCode == null) {
			SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String source = prefs.getString("MANGA-SOURCE", "").toLowerCase();
			AppHelper.setLocale(getApplicationContext(), source);
			AppHelper.currentSourceCode = source;
		}

		setContentView(R.layout.activity_root);
		AppHelper.getInstance().initBilling(this);

		// The loaded flag lets a re-created activity skip loading ads again.
		if (!AdManager.loaded) {
			AdManager.loadAds(this);
		}

		// HttpURLConnection sends the http.agent system property as its default User-Agent, so
		// connections opened afterwards in this process send "Chrome".
		System.setProperty("http.agent", "Chrome");

		mActivity = this;
		lstManga = findViewById(R.id.List_Root_Manga);

		// The insertion order is the on-screen order, and list positions index straight into
		// listData. The code field is the upper-case value that gets saved and then matched by
		// loadActivity and getView.
		listData.add(new MangaSource("\u0639\u0631\u0628 \u0645\u0627\u0646\u062c\u0627", R.drawable.twemoji_eg, "AR"));
		listData.add(new MangaSource("Manga auf Deutsch", R.drawable.twemoji_de, "DE"));
		listData.add(new MangaSource("Manga Online", R.drawable.twemoji_us, "EN"));
		listData.add(new MangaSource("Manga Espa\u00f1ol", R.drawable.twemoji_es, "ES"));
		listData.add(new MangaSource("Manga Fran\u00e7ais", R.drawable.twemoji_fr, "FR"));
		listData.add(new MangaSource("Manga Indonesia", R.drawable.twemoji_id, "ID"));
		listData.add(new MangaSource("Manga Italiano", R.drawable.twemoji_it, "IT"));
		listData.add(new MangaSource("Mangi po Polsku", R.drawable.twemoji_pl, "PL"));
		listData.add(new MangaSource("Brasil Mang\u00e1s", R.drawable.twemoji_br, "PT"));
		listData.add(new MangaSource("\u0e21\u0e31\u0e07\u0e07\u0e30\u0e2d\u0e2d\u0e19\u0e44\u0e25\u0e19\u0e4c", R.drawable.twemoji_th, "TH"));
		listData.add(new MangaSource("Manga T\u00fcrk\u00e7e", R.drawable.twemoji_tr, "TR"));
		listData.add(new MangaSource("\u0420\u0443\u0441\u0441\u043a\u0430\u044f \u041c\u0430\u043d\u0433\u0430", R.drawable.twemoji_ru, "RU"));
		listData.add(new MangaSource("Manga Vi\u1ec7t", R.drawable.twemoji_vn, "VI"));
		listData.add(new MangaSource("\u6f2b\u753b\u5728\u7ebf", R.drawable.twemoji_cn, "ZH"));

		// getItem returns null, so the click handler looks entries up in listData by position
		// instead.
		lstManga.setAdapter(new SourceAdapter(this));
		lstManga.setOnItemClickListener((parent, view, position, id) -> {
			YoYo.with(Techniques.Shake)
					.duration(500)
					.playOn(view);

			mProgress = new ProgressDialog(Root.this);
			mProgress.setIndeterminate(false);
			mProgress.setMessage(AppHelper.getStringRes(R.string.status_loading));
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.show();

			// The checks below and loadActivity run off the UI thread; anything that touches views
			// goes through runOnUiThread.
			new Thread(() -> {
				boolean isNotBlacklisted = AppHelper.isNotBlacklistedPackage(getPackageName());
				SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
				// The network and update checks run only while the package is not blacklisted and
				// "ValidData" is still false. Otherwise the tap goes straight to saving and
				// opening the source. Nothing in this class writes "ValidData".
				if (isNotBlacklisted && !prefs.getBoolean("ValidData", false)) {
					if (!AppHelper.isNetworkAvailable(mActivity)) {
						// dialogs must be created on the UI thread
						runOnUiThread(() -> {
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
							builder.setMessage("Please connect to the internet and try again!")
									.setCancelable(false)
									.setPositiveButton("Ok", (dialog, btn) -> mActivity.finish());
							builder.show();
						});
						return;
					}

					boolean isUpToDate = AppHelper.getInstance().isAppUpToDate(mActivity);
					if (!isUpToDate) {
						// finish() only schedules closing, so leave the thread here: nothing is
						// saved or opened.
						finish();
						return;
					}
				}

				// listData is read from the worker thread, which works because it is not changed
				// after onCreate.
				String source = listData.get(position).code;

				// The code is saved as shown, e.g. "FR", together with its display name, so
				// autoStart reopens this source on the next launch. apply() writes in the
				// background.
				SharedPreferences.Editor editor = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit();
				editor.putString("MANGA-SOURCE", source);
				editor.putString("MANGA-SOURCE-NAME", listData.get(position).name);
				editor.apply();

				// The static code and the locale use the lowercase form, e.g. "FR" becomes "fr",
				// which matches what the onCreate restore produces.
				AppHelper.currentSourceCode = source.toLowerCase();
				AppHelper.setLocale(getApplicationContext(), source.toLowerCase());

				loadActivity(listData.get(position).code);
			}).start();

		});

		// onRequestPermissionsResult ignores both this code and the grant results, so autoStart
		// runs whether the permission was granted or denied.
		final int REQUEST_CODE_PERMISSION = 1;
		// Below API 23 permissions are granted at install time, so that branch goes straight to
		// autoStart.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale flag is true after an earlier denial. In that case the explanation
			// dialog comes first, and only its OK button sends the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showExplanation("Permission Needed", "The application requires permission to store images and data for accelerated performance and offline usage on the device.", Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_PERMISSION);
			} else {
				requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_PERMISSION);
			}
		} else {
			autoStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Called for any request result, so a denied permission still leads to the saved source
		// being opened.
		autoStart();
	}

	/**
	 * Does nothing when no source is saved, which leaves the list for the user to choose from.
	 * Otherwise it opens the saved source without a tap.
	 */
	private void autoStart() {
		SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
		String autoSource = prefs.getString("MANGA-SOURCE", "");

		// The saved name is refreshed only when a name was already stored. It is rewritten from
		// the matching entry, e.g. a saved "de" matches "DE" and the name becomes "Manga auf
		// Deutsch". A code that matches no entry leaves the name unchanged.
		if (!autoSource.isEmpty()) {
			String autoSourceName = prefs.getString("MANGA-SOURCE-NAME", "");
			if (!autoSourceName.isEmpty()) {
				for (MangaSource source : listData) {
					if (autoSource.equalsIgnoreCase(source.code)) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("MANGA-SOURCE-NAME", source.name);
						editor.apply();
						break;
					}
				}
			}

			mProgress = new ProgressDialog(this);
			mProgress.setIndeterminate(false);
			mProgress.setMessage(AppHelper.getStringRes(R.string.status_loading));
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.show();

			new Thread(() -> {
				// Unlike a tap, this path skips the blacklist, network and update checks.
				AppHelper.currentSourceCode = autoSource.toLowerCase();
				AppHelper.setLocale(getApplicationContext(), autoSource.toLowerCase());
				loadActivity(autoSource);
			}).start();
		}

	}

	/**
	 * reloadPreferences and loadMangaSourceData run before the code is checked, so they also run for an
	 * unsupported code. Codes match case-insensitively. A new source needs an entry in listData, a
	 * branch here and a branch in getView.
	 */
	private void loadActivity(String autoSource) {
		AppHelper.getInstance().reloadPreferences(this);
		AppHelper.getInstance().loadMangaSourceData();

		// The ifs are independent rather than else-if. Because the codes are distinct, at most one
		// of them matches, and intent stays null when none does.
		Intent intent = null;
		if (autoSource.equalsIgnoreCase("AR")) {
			intent = new Intent(getApplicationContext(), man.appworld.ar.activity.Main.class);
		}

		if (autoSource.equalsIgnoreCase("DE")) {
			intent = new Intent(getApplicationContext(), man.appworld.de.activity.Main.class);
		}

		if (autoSource.equalsIgnoreCase("EN")) {
			intent = new Intent(getApplicationContext(), man.appworld.en.activity.Main.class);
		}

		if (autoSource.equalsIgnoreCase("ES")) {
			intent = new Intent(getApplicationContext(), man.appworld.es.activity.Main.class);
		}

		if (autoSource.equalsIgnoreCase("FR")) {
			intent = new Intent(getApplicationContext(), man.appworld.fr.activity.Main.class);
		}

		if (autoSource.equalsIgnoreCase("ID")) {
			intent = new Intent(getApplicationContext(), man.appworld.id.activity.Main.class);
		}

		if (autoSource.equalsIgnoreCase("IT")) {
			intent = new Intent(getApplicationContext(), man.appworld.it.activity.Main.class);
		}

		if (autoSource.equalsIgnoreCase("PL")) {
			intent = new Intent(getApplicationContext(), man.appworld.pl.activity.Main.class);
		}

		if (autoSource.equalsIgnoreCase("PT")) {
			intent = new Intent(getApplicationContext(), man.appworld.pt.activity.Main.class);
		}

		if (autoSource.equalsIgnoreCase("TH")) {
			intent = new Intent(getApplicationContext(), man.appworld.th.activity.Main.class);
		}

		if (autoSource.equalsIgnoreCase("TR")) {
			intent = new Intent(getApplicationContext(), man.appworld.tr.activity.Main.class);
		}

		if (autoSource.equalsIgnoreCase("RU")) {
			intent = new Intent(getApplicationContext(), man.appworld.ru.activity.Main.class);
		}

		if (autoSource.equalsIgnoreCase("VI")) {
			intent = new Intent(getApplicationContext(), man.appworld.vi.activity.Main.class);
		}

		if (autoSource.equalsIgnoreCase("ZH")) {
			intent = new Intent(getApplicationContext(), man.appworld.zh.activity.Main.class);
		}

		// Reached for any code without a branch above, including a stale code kept in preferences.
		// This runs on a worker thread, and dialogs must be created on the UI thread.
		if (intent == null) {
			runOnUiThread(() -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("The application does not support your language. Please contact via email to resolve this issue.")
						.setCancelable(false)
						.setPositiveButton("Ok", (dialog, btn) -> mActivity.finish());
				builder.show();
			});
			return;
		}

		Intent finalIntent = intent;
		// AppLovinSdkUtils posts the start to the main thread after 1000 ms. Request code 1 routes
		// the result to onActivityResult, which closes the spinner.
		AppLovinSdkUtils.runOnUiThreadDelayed(() -> Root.this.startActivityForResult(finalIntent, 1), TimeUnit.SECONDS.toMillis(1));
	}

	/**
	 * If the dialog is closed without pressing OK, no request is sent, onRequestPermissionsResult
	 * is never called and autoStart does not run for this launch.
	 */
	private void showExplanation(String title, String message, final String permission, final int permissionRequestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, (dialog, id) -> Root.this.requestPermission(permission, permissionRequestCode));
		builder.create().show();
	}

	private void requestPermission(String permissionName, int permissionRequestCode) {
		ActivityCompat.requestPermissions(this, new String[]{permissionName}, permissionRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// mProgress is null when no load was started. The catch keeps a failing dismiss from
			// skipping the result check below.
			if (mProgress != null)
				mProgress.dismiss();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		// When the source screen returns cancelled, this selector finishes too instead of showing
		// the list again.
		if (resultCode == RESULT_CANCELED) {
			finish();
		}
	}

	/**
	 * Filled once per instance in onCreate, so positions in the list view and indexes here always
	 * line up.
	 */
	ArrayList<MangaSource> listData = new ArrayList<>();

	/**
	 * Holds one list row: display text, flag drawable id and the two-letter code used for
	 * preferences and routing.
	 */
	private class MangaSource {
		String name;
		int iconRes;
		String code;

		public MangaSource(String name, int iconRes, String code) {
			this.name = name;
			this.iconRes = iconRes;
			this.code = code;
		}
	}

	private class SourceAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public SourceAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int i) {
			// getItem and getItemId return placeholders, so any caller must use the position with
			// listData.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			// A recycled row keeps its views, so inflating is needed only when there is no
			// convertView to reuse.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.list_root_item, null);
			}

			TextView tvTitle = convertView.findViewById(R.id.txtTitle);
			ImageView imgIcon = convertView.findViewById(R.id.txtIcon);
			// Shows how many favorites the source has saved.
			TextView tvCount = convertView.findViewById(R.id.txtCount);

			MangaSource source = listData.get(position);
			tvTitle.setText(source.name);
			imgIcon.setImageResource(source.iconRes);

			// Each code reads FAVORITES from its own preferences file and counts the pieces
			// between the separator string. For example, two entries joined by one separator count
			// as 2. TextUtils.split returns an empty array for "", so a source with no favorites
			// shows 0.
			String code = source.code;
			if (code.equalsIgnoreCase("AR")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaArab_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			if (code.equalsIgnoreCase("DE")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaDeutsch_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			if (code.equalsIgnoreCase("EN")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaOnline_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			if (code.equalsIgnoreCase("ES")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaSpanish_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			if (code.equalsIgnoreCase("FR")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaFrench_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			if (code.equalsIgnoreCase("ID")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaIndo_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			if (code.equalsIgnoreCase("IT")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaItaliano_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			if (code.equalsIgnoreCase("PL")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaPolish_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			if (code.equalsIgnoreCase("PT")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaBrasil_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			if (code.equalsIgnoreCase("TH")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaThai_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			if (code.equalsIgnoreCase("TR")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaTurkish_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			if (code.equalsIgnoreCase("RU")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaRussian_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			if (code.equalsIgnoreCase("VI")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaViet_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			if (code.equalsIgnoreCase("ZH")) {
				tvCount.setText(String.valueOf(Arrays.asList(TextUtils.split(getSharedPreferences("MangaChinese_preferences", Context.MODE_PRIVATE).getString("FAVORITES", ""), "\u201a\u2017\u201a")).size()));
			}

			// On a TV, rows alternate background colours: even positions are transparent and odd
			// ones are light blue, e.g. position 3 gets #CAE1FF.
			if (AppHelper.isTelevision()) {
				if (position % 2 == 0) {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				} else {
					convertView.setBackgroundColor(Color.parseColor("#CAE1FF"));
				}
			}

			return convertView;
		}
	}

}
