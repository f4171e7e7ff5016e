/*
 * Shows the list of manga sources, remembers the chosen one and opens that source's main activity.
 * onCreate sets up ads, billing and the locale, fills mangaSources with fourteen entries and binds
 * them to the list through SourceAdapter. It then either goes through the storage permission
 * request or calls restoreSavedSource directly. When a source code is already saved in the
 * RootInfo preferences, restoreSavedSource shows a spinner and launches that source from a worker
 * thread. A tap saves the chosen code and name and then goes through the same
 * launchLanguageActivity, which posts the start of the target activity to the UI thread after one
 * second. onActivityResult dismisses the spinner and finishes this screen when the launched
 * activity comes back cancelled.
 */
package man.appworld;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.core.app.ActivityCompat;

import com.applovin.sdk.AppLovinSdkUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AdManager;

public class RootTV extends Activity {
    /**
     * Spinner shown while a source is being launched. It is replaced on each tap or restore, and
     * onActivityResult dismisses whichever one is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds this activity so worker-thread lambdas and dialog handlers can use it.
     */
    private Activity activity;

    private ListView listView;
    /**
     * Fixed list in display order. List positions index straight into it, so the adapter and the
     * click listener rely on it keeping the same order after onCreate.
     */
    ArrayList<MangaSource> mangaSources = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any error from dismissing is printed and ignored, so the result check below still runs.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A cancelled return from the launched source activity closes this screen as well.
        if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Runs once the permission step is over, either straight from onCreate or from
     * onRequestPermissionsResult. With no saved code it returns at once and the list stays on
     * screen.
     */
    private void restoreSavedSource() {
        SharedPreferences settings = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String savedSourceCode = settings.getString("MANGA-SOURCE", "");
        if (!savedSourceCode.isEmpty()) {
            String savedSourceName = settings.getString("MANGA-SOURCE-NAME", "");
            // When a name is already saved, it is replaced with the name of the entry whose code
            // matches. An empty name is left as is, and the launch still goes ahead.
            if (!savedSourceName.isEmpty()) {
                for (MangaSource s : mangaSources) {
                    if (savedSourceCode.equalsIgnoreCase(s.code)) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("MANGA-SOURCE-NAME", s.name);
                        editor.apply();
                        break;
                    }
                }
            }
        } else {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(AppHelper.getStringRes(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // Runs on a worker thread, so launchLanguageActivity has to post any UI work itself.
        Runnable r = () -> {
            // Stored in lower case, the same form that is passed to setLocale.
            AppHelper.currentSourceCode = savedSourceCode.toLowerCase();
            AppHelper.setLocale(getApplicationContext(), savedSourceCode.toLowerCase());
            launchLanguageActivity(savedSourceCode);
        };
        new Thread(r).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        AdManager.initialize(this);

        // Runs only while no code has been set in this process. The saved code, which may be
        // empty, is lower-cased and applied as the locale before the layout is set.
        if(AppHelper.currentSourceCode == null) {
            SharedPreferences settings = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String savedSourceCode = settings.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), savedSourceCode);
            AppHelper.currentSourceCode = savedSourceCode;
        }

        setContentView(R.layout.root);

        AppHelper.getInstance().initBilling(this);

        // Skipped when AdManager.loaded is already true.
        if(!AdManager.loaded) {
            AdManager.loadAds(this);
        }

        // Sets the process-wide http.agent system property for the rest of the process.
        System.setProperty("http.agent", "Chrome");

        activity = this;
        listView = findViewById(R.id.listOfManga);

        // These codes must match the checks in launchLanguageActivity and SourceAdapter.getView;
        // otherwise that entry opens the unsupported-language dialog and shows no favorites count.
        mangaSources.add(new MangaSource("عرب مانجا", R.drawable.arab, "AR"));
        mangaSources.add(new MangaSource("Manga auf Deutsch", R.drawable.deutsch, "DE"));
        mangaSources.add(new MangaSource("Manga Online", R.drawable.united_kingdom, "EN"));
        mangaSources.add(new MangaSource("Manga Español", R.drawable.spain, "ES"));
        mangaSources.add(new MangaSource("Manga Français", R.drawable.france, "FR"));
        mangaSources.add(new MangaSource("Manga Indonesia", R.drawable.indonesia, "ID"));
        mangaSources.add(new MangaSource("Manga Italiano", R.drawable.italy, "IT"));
        mangaSources.add(new MangaSource("Mangi po Polsku", R.drawable.poland, "PL"));
        mangaSources.add(new MangaSource("Brasil Mangás", R.drawable.brasil, "PT"));
        mangaSources.add(new MangaSource("มังงะออนไลน์", R.drawable.thai, "TH"));
        mangaSources.add(new MangaSource("Manga Türkçe", R.drawable.turkish, "TR"));
        mangaSources.add(new MangaSource("Русская Манга", R.drawable.russian, "RU"));
        mangaSources.add(new MangaSource("Manga Việt", R.drawable.viet, "VI"));
        mangaSources.add(new MangaSource("漫画在线", R.drawable.chinese, "ZH"));

        listView.setAdapter(new SourceAdapter(this));

        listView.setOnItemClickListener((parent, view, position, id) -> {

            // Shake the clicked item
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(view);

            // A new spinner for each tap; the field keeps only the latest one, and that is the one
            // onActivityResult dismisses.
            progressDialog = new ProgressDialog(RootTV.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppHelper.getStringRes(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            Runnable r = () -> {
                // The connectivity and up-to-date checks run only when the package check passes
                // and ValidData is false; otherwise the tap goes straight to saving the choice.
                if (AppHelper.isNotBlacklistedPackage(getPackageName())
                        && !getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getBoolean("ValidData", false)) {
                    // When offline, the spinner stays up and the dialog's OK finishes the activity
                    // without saving the choice.
                    if (!AppHelper.isNetworkAvailable(activity)) {
                        // dialogs must be shown on the UI thread
                        runOnUiThread(() -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("Please connect to the internet and try again!")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", (dialog, which) -> onNoInternetOk(dialog, which));
                            builder.show();
                        });
                        return;
                    }

                    // If the app is not reported as up to date, the screen closes without saving
                    // the choice.
                    if (!AppHelper.getInstance().isAppUpToDate(activity)) {
                        finish();
                        return;
                    }
                }

                // The code and name are saved before the launch, so restoreSavedSource finds them
                // the next time this screen is created.
                String src = mangaSources.get(position).code;
                SharedPreferences settings = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("MANGA-SOURCE", src);
                editor.putString("MANGA-SOURCE-NAME", mangaSources.get(position).name);
                editor.apply();

                AppHelper.currentSourceCode = src.toLowerCase();
                AppHelper.setLocale(getApplicationContext(),src.toLowerCase());
                launchLanguageActivity(mangaSources.get(position).code);
            };
            new Thread(r).start();
        });

        // On API 23 and later, a missing storage permission is requested first and
        // restoreSavedSource waits for the result. Older versions call restoreSavedSource straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Only the dialog's OK requests the permission; closing the dialog any other
                    // way leaves restoreSavedSource uncalled.
                    showPermissionRationale("Permission Needed", "The application requires permission to store images and data for accelerated performance and offline usage on the device.", Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);

                } else {

                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                }
            } else {
                restoreSavedSource();
            }
        } else {
            restoreSavedSource();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for any result, granted or denied, and for any request code.
        restoreSavedSource();
    }

    /**
     * Both callers run this on a worker thread. Codes are compared ignoring case, so "en" and "EN"
     * pick the same activity. reloadPreferences and loadMangaSourceData run before the target is chosen.
     */
    private void launchLanguageActivity(String sourceCode) {
        AppHelper.getInstance().reloadPreferences(this);
        AppHelper.getInstance().loadMangaSourceData();

        Intent intent = null;
        // Each check stands alone and the codes are distinct, so intent ends as the Main activity
        // of one source or stays null.
        if (sourceCode.equalsIgnoreCase("AR"))
            intent = new Intent(this.getApplicationContext(), man.appworld.ar.activity.Main.class);
        if (sourceCode.equalsIgnoreCase("DE"))
            intent = new Intent(this.getApplicationContext(), man.appworld.de.activity.Main.class);
        if (sourceCode.equalsIgnoreCase("EN"))
            intent = new Intent(this.getApplicationContext(), man.appworld.en.activity.Main.class);
        if (sourceCode.equalsIgnoreCase("ES"))
            intent = new Intent(this.getApplicationContext(), man.appworld.es.activity.Main.class);
        if (sourceCode.equalsIgnoreCase("FR"))
            intent = new Intent(this.getApplicationContext(), man.appworld.fr.activity.Main.class);
        if (sourceCode.equalsIgnoreCase("ID"))
            intent = new Intent(this.getApplicationContext(), man.appworld.id.activity.Main.class);
        if (sourceCode.equalsIgnoreCase("IT"))
            intent = new Intent(this.getApplicationContext(), man.appworld.it.activity.Main.class);
        if (sourceCode.equalsIgnoreCase("PL"))
            intent = new Intent(this.getApplicationContext(), man.appworld.pl.activity.Main.class);
        if (sourceCode.equalsIgnoreCase("PT"))
            intent = new Intent(this.getApplicationContext(), man.appworld.pt.activity.Main.class);
        if (sourceCode.equalsIgnoreCase("TH"))
            intent = new Intent(this.getApplicationContext(), man.appworld.th.activity.Main.class);
        if (sourceCode.equalsIgnoreCase("TR"))
            intent = new Intent(this.getApplicationContext(), man.appworld.tr.activity.Main.class);
        if (sourceCode.equalsIgnoreCase("RU"))
            intent = new Intent(this.getApplicationContext(), man.appworld.ru.activity.Main.class);
        if (sourceCode.equalsIgnoreCase("VI"))
            intent = new Intent(this.getApplicationContext(), man.appworld.vi.activity.Main.class);
        if(sourceCode.equalsIgnoreCase("ZH"))
            intent = new Intent(this.getApplicationContext(),man.appworld.zh.activity.Main.class);

        // An unknown or empty code shows this dialog, and OK finishes the screen.
        // This runs on a worker thread, and dialogs must be shown on the UI thread.
        if (intent == null) { // no support
            runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("The application does not support your language. Please contact via email to resolve this issue.")
                        .setCancelable(false)
                        .setPositiveButton("Ok", (dialog, id) -> onUnsupportedLanguageOk(dialog, id));
                builder.show();
            });
            return;
        }

        // Copied into an effectively final local so the lambda can capture it.
        Intent finalIntent = intent;
        // Posted to the UI thread after a 1000 ms delay (TimeUnit.SECONDS.toMillis(1)). The
        // spinner stays up until onActivityResult dismisses it.
        AppLovinSdkUtils.runOnUiThreadDelayed(() -> launchMainActivity(finalIntent), TimeUnit.SECONDS.toMillis(1));
    }

    /**
     * OK requests the permission with the same request code, so the outcome still reaches
     * onRequestPermissionsResult.
     */
    private void showPermissionRationale(final String title, final String message, final String permission, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RootTV.this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPermissionRationaleOk(permission, requestCode));
        builder.create().show();
    }

    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();        // Always call the superclass method first
    }

    /**
     * Turns mangaSources into rows of R.layout.root_item. getItem returns null and getItemId
     * returns 0, so the click listener looks entries up by position.
     */
    private class SourceAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public SourceAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return mangaSources.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when one is given. Each of the fourteen codes sets the name,
            // icon and count below, so text from an earlier entry does not remain.
            View result = view;
            if (result == null) {
                result = inflater.inflate(R.layout.root_item, null);
            }
            TextView nameTxt = result.findViewById(R.id.textView);
            ImageView imgView = result.findViewById(R.id.imageView);
            TextView titleCount = result.findViewById(R.id.textViewTitleCount);

            MangaSource src = mangaSources.get(i);
            nameTxt.setText(src.name);
            imgView.setImageResource(src.iconRes);

            // Each source keeps its favorites in its own preferences file as one string joined by
            // a fixed separator. The count is the number of pieces after the split: three ids
            // joined by two separators give 3, and an empty string gives 0.
            if (src.code.equalsIgnoreCase("AR")) {
                SharedPreferences settings = getSharedPreferences("MangaArab_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            if (src.code.equalsIgnoreCase("DE")) {
                SharedPreferences settings = getSharedPreferences("MangaDeutsch_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            if (src.code.equalsIgnoreCase("EN")) {
                SharedPreferences settings = getSharedPreferences("MangaOnline_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            if (src.code.equalsIgnoreCase("ES")) {
                SharedPreferences settings = getSharedPreferences("MangaSpanish_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            if (src.code.equalsIgnoreCase("FR")) {
                SharedPreferences settings = getSharedPreferences("MangaFrench_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            if (src.code.equalsIgnoreCase("ID")) {
                SharedPreferences settings = getSharedPreferences("MangaIndo_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            if (src.code.equalsIgnoreCase("IT")) {
                SharedPreferences settings = getSharedPreferences("MangaItaliano_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            if (src.code.equalsIgnoreCase("PL")) {
                SharedPreferences settings = getSharedPreferences("MangaPolish_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            if (src.code.equalsIgnoreCase("PT")) {
                SharedPreferences settings = getSharedPreferences("MangaBrasil_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            if (src.code.equalsIgnoreCase("TH")) {
                SharedPreferences settings = getSharedPreferences("MangaThai_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            if (src.code.equalsIgnoreCase("TR")) {
                SharedPreferences settings = getSharedPreferences("MangaTurkish_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            if (src.code.equalsIgnoreCase("RU")) {
                SharedPreferences settings = getSharedPreferences("MangaRussian_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            if (src.code.equalsIgnoreCase("VI")) {
                SharedPreferences settings = getSharedPreferences("MangaViet_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            if (src.code.equalsIgnoreCase("ZH")) {
                SharedPreferences settings = getSharedPreferences("MangaChinese_preferences", Context.MODE_PRIVATE);
                String temp = settings.getString("FAVORITES", "");
                List<String> favoriteIds = Arrays.asList(TextUtils.split(temp, "‚‗‚"));
                titleCount.setText(String.valueOf(favoriteIds.size()));
            }

            // alternate row backgrounds
            if (AppHelper.isTelevision()) {
                // Only on television: even rows are transparent and odd rows get a fixed color, so
                // rows 0 and 2 are plain and row 1 is tinted.
                if (i % 2 == 0) {
                    result.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    result.setBackgroundColor(Color.parseColor("#CAE1FF"));
                }
            }


            return result;
        }
    }

    /**
     * One list entry: display name, icon drawable id and the code that selects the favorites file,
     * the sync call and the target activity.
     */
    private class MangaSource {
        String name, code;
        int iconRes;

        public MangaSource(String name, int iconRes, String code) {
            this.name = name;
            this.iconRes = iconRes;
            this.code = code;
        }
    }

    /**
     * Started for a result, so onActivityResult runs when the source activity returns.
     */
    private void launchMainActivity(Intent finalIntent){
        RootTV.safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(this, finalIntent, 1);
    }

    /**
     * Neither dialog lets the flow continue to a source, so both OK handlers finish the screen.
     */
    private void onUnsupportedLanguageOk(DialogInterface dialog, int id){
        activity.finish();
    }

    private void onNoInternetOk(DialogInterface dialog, int id){
        activity.finish();
    }

    private void onPermissionRationaleOk(String permission, int requestCode){
        requestPermission(permission, requestCode);
    }

    /*** Safedk: Wrapping System Calls ***/
    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent, int requestCode) {

        // Logs the call, returns on a null intent and otherwise starts the activity for a result
        // with the given request code.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }

        activity.startActivityForResult(intent, requestCode);
    }
}
