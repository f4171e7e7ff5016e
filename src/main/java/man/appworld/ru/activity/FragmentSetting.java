/*
 * Builds the settings screen: a fixed list of setting rows, the Google sign-in panel with local
 * collection counts, and the actions behind them. Storage statistics (StatsTask) and account sync,
 * restore or sign-out backup (SyncTask) both run on one shared single-thread executor and post
 * their UI work back with runOnUiThread. StatsTask measures the app folder and free space, then
 * updates rows 11 and 12 or swaps in a fresh fragment. SyncTask stops the update service, drives a
 * 0–100 progress dialog around the MangaRussianSource and AppHelper account calls, then ends in
 * finishSync or an error dialog. A non-empty "Email" in the "MangaRussianInfo" preferences means
 * signed in, and row 16 (purchase) is rewritten by sign-in, sign-out, account deletion and
 * onResume.
 */
package man.appworld.ru.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;
import man.appworld.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.AppHelper;
import man.appworld.AppUtils;
import man.appworld.module.MangaInfo;
import man.appworld.ru.adapter.SettingAdap;
import man.appworld.ru.service.MangaUpdateService;

import app.core.AdManager;
import app.core.SuccessCallback;
import app.core.SettingItem;
import app.core.ProgressListener;
import app.core.MangaRussianSource;
import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

/**
 * The host activity must be a Main, because onAttach casts to it.
 */
public class FragmentSetting extends Fragment
{

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public FragmentSetting() { }

	/**
	 * Also used by StatsTask.applyStats to replace this screen with a new instance.
	 */
	public static FragmentSetting newInstance()
	{
		return new FragmentSetting();
	}

	private View rootView;
	private TextView txtFavorites,txtFollow,txtDownload,txtRecent,txtSyncDate;
	/**
	 * Taken from getActivity(), or from AppHelper's current activity when that is still null in
	 * onCreateView.
	 */
	Activity mActivity;
	private ImageButton btnSync;
	RecyclerView listSetting;
	SettingAdap mSettingAdapter;
	/**
	 * Set false when a StatsTask starts showing its loading state and true once its numbers are
	 * applied.
	 */
	Boolean isLoaded = false;
	private static final String TAG = "FragmentSetting.SignIn";
	/**
	 * Row order is fixed in onCreateView, and code elsewhere reaches rows by index: 11 (download
	 * size), 12 (clear data) and 16 (purchase).
	 */
	ArrayList<SettingItem> mItems = new ArrayList<>();
	/**
	 * Static, so every instance shares one worker: StatsTask and SyncTask runs queue up and
	 * execute one at a time, in the order they were submitted.
	 */
	private static Executor settingExecutor = Executors.newSingleThreadExecutor();

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		// Falls back to AppHelper's current activity when the fragment is not attached yet.
		mActivity = (getActivity() == null)
				  ? AppHelper.getInstance().getCurrentActivity()
				  : getActivity();

		View btnSignIn = rootView.findViewById(R.id.btnSignIn);
		btnSignIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				signIn();
			}
		});

		View btnSignOut = rootView.findViewById(R.id.btnSignOut);
		btnSignOut.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				signOut();
			}
		});

		View btnDeleteAcc = rootView.findViewById(R.id.btnDeleteAcc);
		btnDeleteAcc.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deleteAcc();
			}
		});

		txtFavorites = rootView.findViewById(R.id.txtFavorites);
		txtFollow = (TextView) rootView.findViewById(R.id.txtFollow);
		txtDownload = (TextView) rootView.findViewById(R.id.txtDownload);
		txtRecent = (TextView) rootView.findViewById(R.id.txtRecent);

		txtSyncDate = (TextView) rootView.findViewById(R.id.txtSyncDate);
		btnSync = rootView.findViewById(R.id.btnSync);
		btnSync.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Queues a merge sync (fullSync true), which uploads local data back to the
				// account after syncing.
				YoYo.with(Techniques.Wave).duration(500).playOn(v);
				settingExecutor.execute(new SyncTask(mActivity, false, true));
			}
		});

    	// This preference file holds the account "Email", "EmailName" and the cached ad-removal
    	// price.
    	SharedPreferences prefs = mActivity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
        // Default shown until a store price has been cached.
        String remAds = prefs.getString("removeads", "$9.99");
        if (AppHelper.storageVolumes == null)
        	AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);

  		// Use the store price for ad removal when it is known
		if (!AdManager.adsRemoved)
        {
    		// When the billing details include the "removeads" SKU, its localized price is stored,
    		// so later openings show it even if skuDetailsList is null then.
    		if (AppHelper.getInstance().skuDetailsList != null)
    		{
    			for (SkuDetails obj : AppHelper.getInstance().skuDetailsList)
    			{
    				String sku = obj.getSku();
    				String price = obj.getPrice();

    				if (sku.equals("removeads"))
    		        {
    		            SharedPreferences.Editor editor = prefs.edit();
    		            editor.putString("removeads", price);
    		            editor.apply();
    		            remAds = price;
    		        }
    			}
    		}
    	}

		listSetting = rootView.findViewById(R.id.listSetting);
        // Current source name in upper case with two trailing spaces, for example "abc" becomes
        // "ABC  "; an unset source gives just the two spaces.
        final String source = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase() + "  ";

		// Rows with icon 0 and empty text are separators, at indexes 2, 10 and 15 and after the
		// share/discord group.
		mItems.add(new SettingItem(R.drawable.manga_world, "Anime World – Best Anime App", ""));
		mItems.add(new SettingItem(R.drawable.change_source, AppHelper.getStringRes(R.string.txt_browser), source));
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.ic_orientation, AppHelper.getStringRes(R.string.txt_privacy_policy), ""));
		mItems.add(new SettingItem(R.drawable.ic_def_screen, AppHelper.getStringRes(R.string.txt_gdpr), ""));
		mItems.add(new SettingItem(R.drawable.ic_theme, AppHelper.getStringRes(R.string.txt_permissions), ""));
		mItems.add(new SettingItem(R.drawable.ic_adult_content, AppHelper.getStringRes(R.string.txt_adblocker), ""));
		mItems.add(new SettingItem(R.drawable.ic_notification, AppHelper.getStringRes(R.string.txt_view_type), ""));
		mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppHelper.getStringRes(R.string.txt_zoom_mode), ""));
		mItems.add(new SettingItem(R.drawable.page_number, AppHelper.getStringRes(R.string.txt_rating), ""));
		mItems.add(new SettingItem(0, "", ""));
		// Row 11's "...KB" placeholder is replaced by the folder size that StatsTask computes.
		mItems.add(new SettingItem(R.drawable.ic_remove, AppHelper.getStringRes(R.string.txt_calculate), "...KB"));
		mItems.add(new SettingItem(R.drawable.ic_storage, AppHelper.getStringRes(R.string.txt_clear_data), ""));
    	mItems.add(new SettingItem(R.drawable.rotate_icon, AppHelper.getStringRes(R.string.txt_clear_cache), ""));
		// Shows how many entries the "BLOCK" list holds, for example "3".
		mItems.add(new SettingItem(R.drawable.block_genre, AppHelper.getStringRes(R.string.txt_block_manga), "" + AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").size()));
		mItems.add(new SettingItem(0, "", ""));
   	    // This row is always index 16, because the 16 rows before it are added unconditionally; a
   	    // tick means ads are already removed, otherwise the price is shown.
   	    if (AdManager.adsRemoved)
   		    mItems.add(new SettingItem(R.drawable.ic_ads, AppHelper.getStringRes(R.string.txt_purchase), "✔"));
   	    else
  			mItems.add(new SettingItem(R.drawable.ic_ads, AppHelper.getStringRes(R.string.txt_purchase), remAds));

		// The restore row is only added for a stored email; since it comes after row 16, the fixed
		// indexes used elsewhere stay valid.
		String account = prefs.getString("Email", "");
		if (!AppHelper.isBlank(account))
			mItems.add(new SettingItem(R.drawable.ic_donate, AppHelper.getStringRes(R.string.txt_restore_acc), ""));

		mItems.add(new SettingItem(R.drawable.ic_rate, AppHelper.getStringRes(R.string.txt_language), ""));
		mItems.add(new SettingItem(R.drawable.ic_share, AppHelper.getStringRes(R.string.txt_dns_info), ""));
		mItems.add(new SettingItem(R.drawable.ic_more, AppHelper.getStringRes(R.string.txt_get_discord), ""));
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.ic_fan_page, "Facebook", ""));
		mItems.add(new SettingItem(R.drawable.ic_about, AppHelper.getStringRes(R.string.txt_report_bug), ""));
		mItems.add(new SettingItem(R.drawable.ic_privacy, AppHelper.getStringRes(R.string.txt_feedback), ""));
		mItems.add(new SettingItem(R.drawable.ic_info, AppHelper.getStringRes(R.string.txt_about), "4.14.2"));

    	// The adapter receives this fragment as well as the activity and the row list.
    	mSettingAdapter = new SettingAdap(this, mActivity, R.layout.list_item_setting, mItems);
    	listSetting.setAdapter(mSettingAdapter);
    	listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
    	listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
    	listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
	    // First statistics pass, without recreating the fragment.
	    settingExecutor.execute(new StatsTask(mActivity, false));
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Show the purchase as done once ads were removed
		if (AdManager.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔"))
		{
			mItems.get(16).value = "✔";
			mSettingAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks for confirmation, then deletes the account on the server. Local account data is cleared
	 * only when deleteAccountData returns true. Otherwise an error dialog is shown and nothing
	 * local changes.
	 */
	private void deleteAcc()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this.mActivity);
		final AlertDialog chooseDialog = b.create();

		String msg = AppHelper.getStringRes(R.string.txt_delete_account_ask);
		chooseDialog.setMessage(msg);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dl, int which)
			{
				dl.dismiss();
				// Read once on the UI thread; the background lambda uses the same instance to read
				// the email and later to clear it.
				SharedPreferences prefs = FragmentSetting.this.mActivity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
				// The request is keyed by "MangaRussian" and the stored email. It runs off the UI
				// thread; the result is handled back on it.
				settingExecutor.execute(() -> {
				// Blocking server call, so it runs on the shared executor rather than the UI
				// thread.
				boolean result = AppHelper.deleteAccountData("MangaRussian", prefs.getString("Email", ""));
				FragmentSetting.this.mActivity.runOnUiThread(() -> {
				if (result)
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    try
                    {
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();
                        // Ad removal is tied to the account, so the flag, the in-memory switch and
                        // row 16 all revert, the row to the cached price or the default.
                        AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                        AdManager.adsRemoved = false;
                        mItems.get(16).value = prefs.getString("removeads", "$9.99");
                        // With true this only opens the clear-data confirmation; files are wiped
                        // only if the user agrees.
                        cleanData(true);
                        updateUI(false);
                    }
                    catch (Throwable error)
                    {
                        error.printStackTrace();
                    }
                    finally
                    {
                        // Revoke and sign-out run even if clearing the local state threw, so the
                        // Google session ends in both cases.
                        try
                        {
                            revokeAccess();
                            // Sign Out Google User //
                            AppHelper.getInstance().getGoogleSignInClient().signOut();
                        }
                        catch (Throwable error2)
                        {
                            error2.printStackTrace();
                        }
                    }
                }
                else
                {
                    // The account and local data stay as they were; only this notice is shown.
                    final AlertDialog msgDialog = new AlertDialog.Builder(FragmentSetting.this.mActivity).create();
                    msgDialog.setTitle("Action failed");
                    msgDialog.setMessage("Failed to delete account. Please check your connection and try again!");
                    msgDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                             dialog.dismiss();
                        }
                    });
                    msgDialog.show();
                }
				});
				});
			}
		};

		// Only the positive button starts the deletion; cancel just closes the dialog.
		chooseDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.txt_yes), dialogClickListener);
		chooseDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.txt_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dl, int which)
			{
				dl.dismiss();
			}
		});
		chooseDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 1 is the one signIn passes; any other request code is ignored.
		switch (requestCode)
		{
			case 1:
				try
				{
				    // Failures are printed and swallowed, so the sign-in panel keeps its current
				    // state.
				    handleSignInResult(data);
				}
				catch (Throwable error)
				{
					error.printStackTrace();
				}
				break;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		SharedPreferences prefs = mActivity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
		// The stored email alone decides which panel is shown each time the fragment starts.
		if (prefs.getString("Email", "").isEmpty())
		{
		    // Not signed in
			updateUI(false);
		}
		else
		{
		    // Already signed in
	    	TextView txt_email = rootView.findViewById(R.id.txtEmail);
        	txt_email.setText(prefs.getString("Email", ""));
        	updateUI(true);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		// Then tells the host, cast to Main, that section 6 is attached; any other host type
		// throws ClassCastException here.
		super.onAttach(activity);
		((Main) activity).onSectionAttached(6);
	}

	/**
	 * Logs the call, then starts the intent for a result; a null intent is dropped without
	 * starting anything.
	 */
	public static void safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(Fragment fragment, Intent intent, int i){Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");if(intent == null){return;}fragment.startActivityForResult(intent, i);}
	private void signIn()
	{
		// Request code 1 routes the result to handleSignInResult through onActivityResult.
		safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(this, AppHelper.getInstance().getGoogleSignInClient().getSignInIntent(), 1);
	}

	private void handleSignInResult(Intent data)
	{
		// Reads the account from the returned intent; the two listeners below handle success and
		// failure.
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
		task.addOnSuccessListener
		(
			new OnSuccessListener<GoogleSignInAccount>()
			{
				@Override
				public void onSuccess(GoogleSignInAccount account)
				{
					// Signed in successfully
					TextView txt_email = rootView.findViewById(R.id.txtEmail);
			        txt_email.setText(account.getDisplayName());
                    SharedPreferences prefs = FragmentSetting.this.mActivity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Saving the email marks the user as signed in for onStart, StatsTask and
                    // SyncTask, which read it from these preferences.
                    editor.putString("Email", account.getEmail());
                    editor.putString("EmailName", account.getDisplayName());
                    editor.apply();
					// Check VIP
					AppHelper.getInstance().checkVipStatusAsync(account.getEmail(), new SuccessCallback()
					{
						@Override
						public void onSuccess()
						{
							// The row shows the tick at once.
							mActivity.runOnUiThread(() -> {
								mItems.get(16).value = "✔";
								mSettingAdapter.notifyDataSetChanged();
							});
						}
					});
					// Asked only after the email is saved, because the sync it may start reads the
					// account from preferences.
					msgDataInfo();
					// Update Ui
		        	updateUI(true);
                    // Result unused here; the call is made with the signed-in account right after
                    // sign-in.
                    AppHelper.getInstance().getDriveService(account);
				}
			}
		)
		.addOnFailureListener
		(
			new OnFailureListener()
			{
				@Override
				public void onFailure(Exception e)
				{
					// The Task failed, then handle the exception here
					updateUI(false);
					// The panel switches back to the sign-in button before the message shows.
					Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
				}
			}
		);
	}
	
	private void msgDataInfo()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this.mActivity);
		final AlertDialog chooseDialog = b.create();
							
		// Positive means restore from the account, replacing local data; negative keeps local data
		// and merges it.
		String msg = AppHelper.getStringRes(R.string.txt_sync_restore);
		chooseDialog.setMessage(msg);
				
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dl, int which)
		    {
		       dl.dismiss();		                 
		       // Both choices close the menu first; closing the dialog without a button starts no
		       // sync.
		       switch (which)
			   {
		          case DialogInterface.BUTTON_POSITIVE:
		               // Restore Backup					
		        	   AppHelper.getInstance().setKeepMenu(mActivity, false);//keep the menu closed						        	
					   // Restore (fullSync false): loads the account data, then wipes local files
					   // and preferences.
					   settingExecutor.execute(new SyncTask(mActivity, false, false));
		               break;		       
		          case DialogInterface.BUTTON_NEGATIVE:
		        	   // Keep data (sync) //
		        	   AppHelper.getInstance().setKeepMenu(mActivity, false);//keep the menu closed						                 			 
					   settingExecutor.execute(new SyncTask(mActivity, false, true));
		       }
		    }
		};
			
		// Dialog buttons map to SyncTask modes: positive is restore, negative is merge.
		chooseDialog.setButton(DialogInterface.BUTTON_POSITIVE,AppHelper.getStringRes(R.string.txt_sync_restore_bp), dialogClickListener);			 
		chooseDialog.setButton(DialogInterface.BUTTON_NEGATIVE,AppHelper.getStringRes(R.string.txt_sync_restore_bn), dialogClickListener);
		chooseDialog.show();
	}

	private void signOut()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this.mActivity);
		final AlertDialog chooseDialog = b.create();

		String msg = AppHelper.getStringRes(R.string.txt_sign_out_msg);
		chooseDialog.setMessage(msg);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dl, int which)
			{
				dl.dismiss();
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Sign-out first syncs and backs up; finishSync then clears local account
						// state and revokes Google access.
						settingExecutor.execute(new SyncTask(mActivity, true, false));
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};

		chooseDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.txt_yes), dialogClickListener);
		chooseDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.txt_cancel), dialogClickListener);
		chooseDialog.show();
	}

	private void revokeAccess()
	{
		try
		{
	        // The UI is reset to signed out when the revoke task completes, whether it succeeded
	        // or not.
	        AppHelper.getInstance().getGoogleSignInClient().revokeAccess()
            		.addOnCompleteListener(new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(Task<Void> task)
				{
                    // Update UI
                    updateUI(false);
                }
            });
        }
        catch (Throwable error)
        {
			error.printStackTrace();
		}
	}

	private void updateUI(boolean isSignedIn)
	{
		// The sign-in button and the signed-in layouts are always shown as opposites.
		View sign_info = rootView.findViewById(R.id.btnSignIn);
		View sync_info = rootView.findViewById(R.id.layoutUserManagement);
		View sign_out = rootView.findViewById(R.id.layoutSignOut);
		
		if (isSignedIn) 
	    {
		    //Signed in
	    	sign_info.setVisibility(View.GONE);
		    sync_info.setVisibility(View.VISIBLE);
	    	sign_out.setVisibility(View.VISIBLE);	    	
	    }
	    else
	    {
		   //Signed out
	    	sign_info.setVisibility(View.VISIBLE);
		    sync_info.setVisibility(View.GONE);
	       	sign_out.setVisibility(View.GONE);	    	
	    }		
    }
	
	public void refreshData()
	{
		// Non-recreating statistics pass, queued behind any sync already running.
		settingExecutor.execute(new StatsTask(mActivity, false));
	}
		
	public void removeAds()
    {
    	// Starts the billing connection on the current activity.
    	AppHelper.getInstance().connectBilling(mActivity);
    }
			
	public void cleanData(boolean isBtn)
	{
		// True is the plain confirmation used after sign-out or account deletion; false offers
		// three narrower clearing choices.
		if (isBtn)
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this.mActivity);
			final AlertDialog chooseDialog = b.create();

			String msg = AppHelper.getStringRes(R.string.txt_clear_data_ask);
			chooseDialog.setMessage(msg);

	    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
		    	public void onClick(DialogInterface dl, int which)
		    	{
		        	dl.dismiss();
		        	switch (which)
					{
		        		case DialogInterface.BUTTON_POSITIVE:		        	   
		        		   // Non-cancelable spinner, so the user cannot interact until the worker
		        		   // thread posts back.
		        		   final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.please_wait), false, false);
		                   Thread thread = new Thread(new Runnable()
						   {
			                   @Override
			                   public void run()
							   {			                       
				                   try
								   {
				                        // Both the storage root and the current download folder
				                        // are emptied but not removed themselves.
				                        File prevStorageDir = new File(AppHelper.storageRootPath);

                   	                    if (prevStorageDir.exists())
                   	                    {
                   	                    	// truncate directory
                   	                    	FileUtils.cleanDirectory(prevStorageDir);
                   	                    }

                   	                    prevStorageDir = new File(AppHelper.currentDownloadPath);
                   	                    if (prevStorageDir.exists())
                   	                    {
                   	                    	// truncate directory
                   	                    	FileUtils.cleanDirectory(prevStorageDir);
                   	                    }
				                   }
				                   catch (Throwable error)
								   {
					               		error.printStackTrace();
							       }
								   finally
								   {
									   // Preferences are cleared in finally, so they are wiped
									   // even when deleting files failed; then stats run with
									   // recreate true, rebuilding the screen.
									   mActivity.runOnUiThread(new Runnable() { @Override public void run()
									   {				                		   		
									        AppHelper.getInstance().getPrefs(mActivity).clear();
                                            progressDialog.dismiss();
                                            settingExecutor.execute(new StatsTask(mActivity, true));
									   }});
								   }
			                   }
		                   });
                           thread.start();
					}
		    	}
			};

	    	chooseDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.txt_yes), dialogClickListener);
			chooseDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.txt_cancel), dialogClickListener);
			chooseDialog.show();
		}
		else
        {						
			// Index 0 wipes everything, 1 drops downloads only, 2 empties favorites; the switch
			// below follows these positions.
			CharSequence[] options = { AppHelper.getStringRes(R.string.txt_clear_option_1),AppHelper.getStringRes(R.string.txt_clear_option_2),AppHelper.getStringRes(R.string.txt_clear_option_3)};
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(AppHelper.getStringRes(R.string.txt_clear_title));
			builder.setItems(options, new DialogInterface.OnClickListener()
			{
			   @Override
			   public void onClick(DialogInterface dialog, final int which)
			   {				   
				   // Shown before the switch; each case dismisses it once its work is posted back
				   // to the UI thread.
				   final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.please_wait), false, false);
                   
				   switch (which)
				   {
				   		// Same wipe as the confirmed full clear, but it also keeps the menu open
				   		// afterwards.
				   		case 0:									
				   			Thread thread = new Thread(new Runnable()
				   			{
					            @Override
					            public void run()
					            {		            	
					            	try
									{
						                File prevStorageDir = new File(AppHelper.storageRootPath);

	                   	                if (prevStorageDir.exists())
	                   	                {
	                   	                    // truncate directory
	                   	                    FileUtils.cleanDirectory(prevStorageDir);
	                   	                }

	                   	                prevStorageDir = new File(AppHelper.currentDownloadPath);
	                   	                if (prevStorageDir.exists())
	                   	                {
	                   	                    // truncate directory
	                   	                    FileUtils.cleanDirectory(prevStorageDir);
	                   	                }
					            	}
					            	catch (Throwable error)
									{
						          		error.printStackTrace();
						          	}
									finally
									{
						           		mActivity.runOnUiThread(new Runnable() { @Override public void run()
						           		{					           		   
						           			AppHelper.getInstance().getPrefs(mActivity).clear();
		           		    		        AppHelper.getInstance().setKeepMenu(getContext(), true);//keep menu            		    		        
						           		    progressDialog.dismiss();    		    
						           		    settingExecutor.execute(new StatsTask(mActivity, true));
						           		}});
						           	}    	   
					   			}
				   			});
					    	thread.start();				    	
				   			break;
				   		// Downloads only: each tracked download is cancelled and its saved manga
				   		// record reset before the folders are emptied.
				   		case 1:
				   			Thread thread2 = new Thread(new Runnable()
							{
					        	@Override
					        	public void run()
					        	{						        		
					        		try
								    {
					        			// Checking Download
					        			ArrayList<String>  list =  AppHelper.getInstance().getPrefs(mActivity).getStringList("DOWNLOAD");
					        			// The list is read before any files are deleted, and
					        			// cancelling each key first keeps running tasks from
					        			// writing into folders that are being emptied.
					        			for (String key : list)  
                                        {
											AppHelper.getInstance().cancelTask(key);
											// Reset json file manga
											MangaInfo manga = MangaJsonStore.loadManga(key);
											// Keys without a saved record are skipped; records
											// that exist keep their chapters but lose download
											// state, image lists and storage location.
											if (manga != null)
	                                        {
                                                manga.isDownloading = false;
				  		   						for (MangaInfo.ChapterInfo chapterInfo : manga.chapterList)
							      				{
							      					chapterInfo.downloadStatus = 0;
							      					chapterInfo.downloadNumber = 0;
							      					chapterInfo.imageList.clear();
	                                            }
                                                manga.storage = "";
				  		   						MangaJsonStore.saveManga(manga);
				  		   					}
                                        }

										File prevStorageDir = new File(AppHelper.storageRootPath);

						       			if (prevStorageDir.exists())
						       			{
						       				FileUtils.cleanDirectory(prevStorageDir);
						       			}

						       			prevStorageDir = new File(AppHelper.currentDownloadPath);
                                        if (prevStorageDir.exists())
                                        {
                                            // truncate directory
                                            FileUtils.cleanDirectory(prevStorageDir);
                                        }
					        		}
					        		catch (Throwable error)
								    {
					        			error.printStackTrace();
					        		}
									finally
									{
					        			mActivity.runOnUiThread(new Runnable() { @Override public void run()
					        			{		        	    			
					        				// Runs in finally, so the DOWNLOAD list is emptied
					        				// even if cancelling or deleting threw.
					        				AppHelper.getInstance().getPrefs(mActivity).putStringList("DOWNLOAD", new ArrayList<String>());
		   		    		        		AppHelper.getInstance().setKeepMenu(getContext(), true);//keep menu				            		    		    	
					        				progressDialog.dismiss();	    	    			
					        				settingExecutor.execute(new StatsTask(mActivity, true));
					        			}});
									}
					            }
					        });
					        thread2.start();					        			
				   			break;
				   		// Nothing slow happens here: the thread only posts the favorites reset
				   		// back to the UI thread.
				   		case 2:
				   			Thread thread3 = new Thread(new Runnable()
							{
					        	@Override
					        	public void run()
					        	{
						        	mActivity.runOnUiThread(new Runnable() { @Override public void run()
						        	{	
						        		AppHelper.getInstance().getPrefs(mActivity).putStringList("FAVORITES", new ArrayList<String>());
	   		    		        		AppHelper.getInstance().setKeepMenu(getContext(), true);//keep menu			            		    		    	
						        		progressDialog.dismiss();
						        		settingExecutor.execute(new StatsTask(mActivity, true));
						        	}});
					        	}
					        });
					        thread3.start();				    	
				   			break;
				   		// Unreachable with three options; it just closes both dialogs.
				   		default:
				   			progressDialog.dismiss();
				   			dialog.dismiss();
				   			break;
				   }
			   }
			});
			builder.setNegativeButton(AppHelper.getStringRes(R.string.cancel), new DialogInterface.OnClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
			    }
			});
		    builder.show();
        }
	}

	/**
	 * Measures the app's download folder and free storage off the UI thread, then fills rows 11
	 * and 12; with recreate true it replaces the whole fragment instead of redrawing the list.
	 */
	private class StatsTask implements Runnable
	{
		private Activity activity;
		private ProgressDialog progressDialog;
		private boolean recreate = false;

		public StatsTask(Activity act, boolean recrt)
		{
			activity = act;
			recreate = recrt;
		}

		/**
		 * Runs on the UI thread; the counters only refresh for a signed-in user and a failure
		 * there is printed without stopping the spinner.
		 */
		private void showLoading()
		{
			isLoaded = false;
			SharedPreferences prefs = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
			if (!prefs.getString("Email", "").isEmpty())
			{
				try
				{
				    // Counts are list sizes from the app preferences, for example 12 favorites
				    // shows "12".
				    txtFavorites.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES").size()));
					txtFollow.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW").size()));
					txtDownload.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD").size()));
					txtRecent.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("RECENT").size()));
	                // The sync date is shown in brackets at 10sp.
	                txtSyncDate.setText("[" + AppHelper.getInstance().getSyncDate(activity) + "]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }
				catch (Throwable error)
				{
					error.printStackTrace();
				}
			}
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMessage(AppHelper.getStringRes(R.string.txt_progress_calculate));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		/**
		 * Runs on the UI thread after the background measurement; any exception, including a
		 * missing activity during recreate, is printed and swallowed.
		 */
		private void applyStats(String[] data)
		{
			try
			{
				isLoaded = true;
		        // If measuring failed, both entries are still null and are written as null.
		        mItems.get(11).value = data[0];
				mItems.get(12).info = data[1];
				progressDialog.dismiss();
		        // Recreate replaces the content of R.id.container with a fresh FragmentSetting,
		        // which builds its rows again and starts its own non-recreating StatsTask.
		        if(recreate)
		        {	        	
		  	 		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		  	 		transaction.replace(R.id.container, FragmentSetting.newInstance());
		  	 		transaction.commit();
		        } 
		        else 
		        {	        	       	
		        	mSettingAdapter.notifyDataSetChanged();
		        }	        			
			}
			catch (Throwable error)
			{
				error.printStackTrace();
			}
		}

		@Override
		public void run()
		{
			// Posted before the result below from the same thread, so showLoading runs, and its
			// dialog exists, before applyStats dismisses it.
			activity.runOnUiThread(new Runnable() { @Override public void run()
			{
				showLoading();
			}});
		
			// Entries stay null if measuring throws.
			String[] stats = new String[2];
			try
			{
				String externalSdStorage = AppHelper.getStorageInfoPart(activity, false);
				// The measured folder is named after the app inside the storage location AppHelper
				// reports.
				String destinationPath = AppHelper.getInstance().buildPath(externalSdStorage, AppHelper.getStringRes(R.string.app_name));
				File targetFilePath = new File(destinationPath);
				long fileSizeSum = 0;
				if (targetFilePath.exists())
                    fileSizeSum = FileUtils.sizeOfDirectory(targetFilePath);

				// Commons IO rounds down to whole units, so 1,536,000 bytes shows as "1 MB".
				stats[0] = FileUtils.byteCountToDisplaySize(fileSizeSum);

				externalSdStorage = AppHelper.getInstance().getStorageSpaceText(externalSdStorage);
				// A null free-space text shows as "Not Available!".
				stats[1] = (externalSdStorage == null) ? "Not Available!" : externalSdStorage;
			}
			catch (Throwable error)
			{
	          	error.printStackTrace();
	        }

			final String[] data = stats;
			activity.runOnUiThread(new Runnable() { @Override public void run() { applyStats(data); }});
		}
	}

	/**
	 * Runs sign-out backup, merge sync or restore off the UI thread, with a 0–100 progress dialog.
	 * Sign-out syncs, reaches 80, then backs up. Merge reaches 10, syncs, reaches 80, then backs
	 * up. Restore loads, wipes local data, reaches 10, reaches 40, then syncs. Success ends at 100
	 * and calls finishSync. Any failure shows the error dialog and skips finishSync.
	 */
	private class SyncTask implements Runnable, ProgressListener
	{	
		/**
		 * The activity given at construction, used for every dialog and UI post.
		 */
		private Activity activity;
		private ProgressDialog dialog;
		/**
		 * signOut picks the sign-out backup path; otherwise fullSync chooses merge (true) or
		 * restore (false).
		 */
		private boolean signOut = false;
        private boolean fullSync = false;

		public SyncTask(Activity act, boolean isSignOut, boolean needSync)
		{
			activity = act;
			signOut = isSignOut;
            fullSync = needSync;
		}
      
        /**
         * Called from MangaRussianSource.syncData on the worker thread; the value is posted to the
         * UI thread before it touches the dialog.
         */
        @Override
        public void onProgressUpdate(final int prognum)
		{
          	activity.runOnUiThread(new Runnable() { @Override public void run() { setProgressValue(prognum); }});
 	    }

		private void setProgressValue(int progresValue)
		{
			dialog.setProgress(progresValue);
		}

        /**
         * Each of the four report methods leads to the same error dialog; they differ only in
         * where they are called from.
         */
        private void reportFailure()
		{
            // Sync threw an error
            showSyncError();
        }

		private void reportLoginError()
		{
            // Failed to back up before signing out
            showSyncError();
        }

        private void reportSyncError()
		{
            // Failed Sync
            showSyncError();
        }

        private void reportNoData()
		{
            // Nothing to restore
            showSyncError();
        }
        
        /**
         * Fixed checkpoints: 10 at the start, 40 before restoring, 80 before uploading, 100 on
         * success, with syncData's own updates in between.
         */
        private void setProgressStart()
		{
        	dialog.setProgress(10);
		}
        
		private void setProgressComplete()
		{
		    dialog.setProgress(100);
		}

		/**
		 * Same value as setProgressStage80; merge sync uses this one and sign-out the other.
		 */
		private void setUploadProgress()
		{
			dialog.setProgress(80);
		}

		private void setProgressStage40()
		{
            dialog.setProgress(40);
        }

        private void setProgressStage80()
		{
            dialog.setProgress(80);
        }

        private void completeSync()
		{
            // Done Sync
           	finishSync();
        }

        /**
         * Every report method ends here. It closes the progress dialog and starts the update service
         * again before showing the error.
         */
        private void showSyncError()
		{
            // Closes the progress dialog first so the error dialog is not hidden behind it.
            dialog.dismiss();
            restartUpdateService();
            final AlertDialog msgDialog = new AlertDialog.Builder(activity).create();
            msgDialog.setTitle("Sync Failed");
            msgDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
            msgDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
				{
                     dialog.dismiss();
                }
            });
            msgDialog.show();
        }

        /**
         * Runs on the UI thread only after run finished without error and set progress to 100.
         */
        private  void finishSync()
		{
       		dialog.dismiss();
			SharedPreferences prefs = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
       		SharedPreferences.Editor editor = prefs.edit();
       		// Sign-out clears the account locally only after the backup succeeded; other modes
       		// restart the update service and rebuild the screen.
       		if (signOut)
			{
       			try
                {
       				// Signed out successful
       				editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);

                    AdManager.adsRemoved = false;
                    // The row goes back to the cached price, or "$9.99" if none was stored.
                    mItems.get(16).value = prefs.getString("removeads", "$9.99");

                    // Opens the confirmation, so local files and preferences are cleared only if
                    // the user agrees.
                    cleanData(true);
                    updateUI(false);
       			}
                catch (Throwable error)
                {
					error.printStackTrace();
				}
				finally
				{
                    try
                    {
					   // A second dismiss of the already closed dialog is harmless; the Google
					   // revoke and sign-out run even if the block above threw.
					   dialog.dismiss();
					   // Google SignOut
					   revokeAccess();
					   AppHelper.getInstance().getGoogleSignInClient().signOut();
                    }
                    catch (Throwable error2)
                    {
                        error2.printStackTrace();
                    }
			    }
			}
			else
			{
				// The sign-out path skips this, so the update service stays stopped after signing
				// out.
				restartUpdateService();
                // Recreate true replaces the fragment, so counts and rows show the synced data.
                settingExecutor.execute(new StatsTask(activity, true));// recreate
			}
            // Runs in every mode, closing the menu once the sync is done.
            AppHelper.getInstance().setKeepMenu(activity, false);
		}

        /**
         * The update service was stopped in showProgress and is restarted here with the current
         * favorites and follow lists, but only if nothing else started it meanwhile.
         */
        private void restartUpdateService()
		{
			if (!AppHelper.getInstance().isServiceRunning(MangaUpdateService.class))
            {
                // Start Service
                try
                {
                    Intent updateIntent = new Intent(activity, MangaUpdateService.class);
                    updateIntent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
				    updateIntent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));
                    activity.startService(updateIntent);
                }
                catch (Throwable error)
                {
                    error.printStackTrace();
                }
			}
		}

		/**
		 * Stops the update service so it does not run during the sync. finishSync starts it again
		 * unless signing out, showSyncError on a failure.
		 */
		private void showProgress()
		{
			if (AppHelper.getInstance().isServiceRunning(MangaUpdateService.class))
            {
                // Stop service
	        	AppHelper.getInstance().getCurrentActivity().stopService(new Intent(activity, MangaUpdateService.class));
            }
			
			// Not cancelable, so the dialog stays until finishSync or showSyncError dismisses it.
			dialog = new ProgressDialog(activity);
			dialog.setIndeterminate(false);
			dialog.setMax(100);
			dialog.setCancelable(false);
			dialog.setMessage(AppHelper.getStringRes(R.string.please_wait));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.show();
		}
	    
		@Override
		public void run()
		{
			// Posted first so the service is stopped and the dialog exists before any progress or
			// result update posted later reaches the UI thread.
			activity.runOnUiThread(new Runnable() { @Override public void run() { showProgress();  }});
			
			try
			{	
				// For each MANGA- preference whose name is not in this DOWNLOAD list, image lists
				// are cleared and saved; with an empty list the outer loop never runs and nothing
				// changes.
				ArrayList<String>  favorites =  AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");
				for (String manganame :  favorites)
				{
					HashMap<String, ?> keys = (HashMap<String, ?>) AppHelper.getInstance().getPrefs(activity).getAll();
					for(String key : keys.keySet())
					{
						// The key minus its "MANGA-" prefix is compared with the download names,
						// for example "MANGA-abc" against "abc".
						if(key.startsWith("MANGA-") && !favorites.contains(key.replaceFirst("MANGA-", "")))
						{
							MangaInfo manga = MangaJsonStore.parseManga((String) keys.get(key));
							for(int c = 0; c < manga.chapterList.size(); c++)
							{
								manga.chapterList.get(c).imageList.clear();
								MangaJsonStore.saveManga(manga);
							}
						}
					}
				}
			}
			catch (Throwable error)
			{
				// Failures here are printed and the sync still goes on.
				error.printStackTrace();
			}

            try
            {
				SharedPreferences prefs = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
            	String account = prefs.getString("Email", "");

	            if (signOut)
	            {
	            	// Sign-out first merges the account data into local state, then uploads the
	            	// result.
	            	MangaRussianSource.getInstance().syncData(AppHelper.loadAccountData("MangaRussian", account), this);
                    activity.runOnUiThread(new Runnable() { @Override public void run() { setProgressStage80(); }});
					   
	            	// A false result ends the task with the error dialog, so the account stays
	            	// signed in locally.
	            	if (!AppHelper.backupAccountData("MangaRussian", account))
					{
			            // Handle the error
			            activity.runOnUiThread(new Runnable() { @Override public void run() { reportLoginError();  }});
			            return;
			        }
	            }
	            else
	            {
	            	// Restore replaces local data: the account data is loaded first, and files and
	            	// preferences are wiped only when it was found.
	            	final HashMap data = fullSync ? null : AppHelper.loadAccountData("MangaRussian", account);
	            	// Restore with nothing found stops before the wipe, leaving local data
	            	// untouched.
	            	if (!fullSync && data == null)
	            	{
	            		activity.runOnUiThread(new Runnable() { @Override public void run() { reportNoData();  }});
	            		return;
	            	}
	            	if (!fullSync)
                    {
                        // Clear current Data
                        File prevStorageDir = new File(AppHelper.storageRootPath);
                        if (prevStorageDir.exists())
                        {
                            // truncate directory
                            FileUtils.cleanDirectory(prevStorageDir);
                        }

                        prevStorageDir = new File(AppHelper.currentDownloadPath);
                        if (prevStorageDir.exists())
                        {
                            // truncate directory
                            FileUtils.cleanDirectory(prevStorageDir);
                        }

                        // Clear Preferences; the sync date just stored by loadAccountData is kept.
                        String syncDate = AppHelper.getInstance().getSyncDate(activity);
                        AppHelper.getInstance().getPrefs(activity).clear();
                        AppHelper.getInstance().setSyncDate(activity, syncDate);
                    }

                    // Posted after the wipe; restore and merge both reach 10 here.
                    activity.runOnUiThread(new Runnable() { @Override public void run() { setProgressStart();  }});
				    
	            	if (fullSync)
				    {
				         // Merge: the account data is merged into local data first, then the
				         // combined state is uploaded.
				         MangaRussianSource.getInstance().syncData(AppHelper.loadAccountData("MangaRussian", account), this);

	                    activity.runOnUiThread(new Runnable() { @Override public void run() { setUploadProgress(); }});
					   
					    // A failed upload shows the error dialog and skips finishSync, so the
					    // stats refresh does not run.
					    if (!AppHelper.backupAccountData("MangaRussian", account))
				        {
				            // Handle the error
				            activity.runOnUiThread(new Runnable() { @Override public void run() { reportSyncError();  }});
				            return;
				        }
				    }
	            	else
	            	{
	            		//Restoring new Data (loaded above, before the wipe)
						if (data == null)
						{
						   // Handle the error
						   activity.runOnUiThread(new Runnable() { @Override public void run() { reportNoData();  }});
				           return;
						}

                        // Restore replays the loaded account data into the now empty local store.
                        activity.runOnUiThread(new Runnable() { @Override public void run() { setProgressStage40(); }});
					   	MangaRussianSource.getInstance().syncData(data, this);
	            	}
	            }

                // Completed
                activity.runOnUiThread(new Runnable() { @Override public void run() { setProgressComplete(); }});
            }
            catch (Throwable error)
            {
				// Any exception from loading, wiping, syncing or backup ends here: the error
				// dialog shows and completeSync is never posted.
				error.printStackTrace();
				// Handle the error
				activity.runOnUiThread(new Runnable() { @Override public void run() { reportFailure();  }});
				return;
            }
			// Reached only when no branch returned early, after the progress was set to 100.
			activity.runOnUiThread(new Runnable() { @Override public void run() { completeSync();  }});
		}
	}
}
