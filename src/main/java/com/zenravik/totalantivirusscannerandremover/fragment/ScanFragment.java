/*
 * Lets the user pick a file under one of three starting folders, uploads it to a remote
 * malware-scan service, and shows the returned detection score in a dialog that can open the full
 * online report or delete the file. Each scan button sets the shared FilePathDir and then does one
 * of two things: if an interstitial ad is loaded, it shows the ad, whose close callback opens the
 * picker; otherwise it opens the picker at once and requests a new ad. Picking a file calls
 * ScanVirus, which chains two asynchronous POSTs: the upload returns a resource id, and the report
 * request sends that id back. Report results land in public static fields, so every instance
 * shares them and they outlive the fragment.
 */
package com.zenravik.totalantivirusscannerandremover.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zenravik.totalantivirusscannerandremover.R;
import com.zenravik.totalantivirusscannerandremover.model.FileDialog;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanFragment extends Fragment {
	/**
	 * Static, so the spinner belongs to whichever view was inflated last; both request handlers
	 * hide it when they finish.
	 */
	private static ProgressBar pb1 = null;
	public static View root = null;
	public static String api_url_scan = "https://www.virustotal.com/vtapi/v2/file/scan";
	public static String api_url_report = "https://www.virustotal.com/vtapi/v2/file/report";
	/**
	 * Filled from string resources in onCreate and posted as the apikey parameter by both the
	 * upload and the report request.
	 */
	private static String api_key = "";
	
	/**
	 * These four fields hold the numbers from the most recent successful report and are
	 * overwritten by each one.
	 */
	public static int positives = 0;
	public static int total = 0;
	public static int percent = 0;
	public static String scan_date = null;
	public static String permalink = null;
	public static JSONObject scans = null;
	/**
	 * Starting folder for the picker; each scan button overwrites it before ShowFileDialog reads
	 * it.
	 */
	public static String FilePathDir = "/";
	
	private InterstitialAd fullScreenAd;
	private AdRequest fullScreenRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The key is read here, so onCreate must have run before any ScanVirus call builds its
		// request parameters.
		api_key = getResources().getString(R.string.virustotal_api_key);
		
		// Replaces this thread's policy with one that permits every operation, so disk or network
		// work on it raises no StrictMode violation.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.scan_fragment_layout, container, false);
		pb1 = (ProgressBar) root.findViewById(R.id.progressBar1);
		// The spinner stays hidden until an upload starts.
		pb1.setVisibility(View.GONE);
		//interstitial ads load ##############################
		this.fullScreenAd = new InterstitialAd(getActivity());
		this.fullScreenAd.setAdUnitId(getResources().getString(R.string.interestritial_id));
		this.fullScreenRequest = new AdRequest.Builder().build();
		this.fullScreenAd.loadAd(this.fullScreenRequest);
		// When an ad was shown, closing it is the only route from the button tap to the file
		// dialog.
		this.fullScreenAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				ShowFileDialog();
			}
		});
		//call button #########################################
		Button btn_scan_sdcard = (Button) root.findViewById(R.id.btn_scan_sdcard);
		btn_scan_sdcard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FilePathDir = Environment.getExternalStorageDirectory() + "//DIR//";
				// A loaded ad defers the picker to onAdClosed; without one the picker opens
				// immediately and a fresh ad load starts so a later tap may show it.
				if (fullScreenAd.isLoaded()) fullScreenAd.show();
			    else {
			    	ShowFileDialog();
			    	fullScreenRequest = new AdRequest.Builder().build();
			    	fullScreenAd.loadAd(fullScreenRequest);
			    }
			}
		});
		//call button #########################################
		Button btn_scan_apk = (Button) root.findViewById(R.id.btn_scan_apk);
		btn_scan_apk.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Starts the picker in the system applications folder.
				FilePathDir = "/system/app";
				if (fullScreenAd.isLoaded()) fullScreenAd.show();
			    else {
			    	ShowFileDialog();
			    	fullScreenRequest = new AdRequest.Builder().build();
			    	fullScreenAd.loadAd(fullScreenRequest);
			    }
			}
		});
		//call button #########################################
		Button btn_scan_root = (Button) root.findViewById(R.id.btn_scan_root);
		btn_scan_root.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Starts the picker at the filesystem root.
				FilePathDir = "/";
				if (fullScreenAd.isLoaded()) fullScreenAd.show();
			    else {
			    	ShowFileDialog();
			    	fullScreenRequest = new AdRequest.Builder().build();
			    	fullScreenAd.loadAd(fullScreenRequest);
			    }
			}
		});
		return root;
	}

	/**
	 * FilePathDir is read when this runs, not when the button was tapped, so a dialog opened from
	 * onAdClosed uses the folder of the most recent tap.
	 */
	public void ShowFileDialog() {
		File mPath = new File(FilePathDir);
		FileDialog fileDL = new FileDialog(getActivity(), mPath);
		fileDL.addFileListener(new FileDialog.FileSelectedListener() {
			@Override
			public void fileSelected(File file) {
				try {
					// An IOException from ScanVirus is only printed, so the user sees no message
					// for a file that cannot be attached.
					ScanVirus(file.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		fileDL.showDialog();
	}

	/**
	 * Runs the two-step scan for the given path; the path is final so the Delete button in the
	 * result dialog can remove the same file later.
	 */
	public void ScanVirus(final String FileSelected)throws IOException {
		final RequestParams params = new RequestParams();
		params.put("apikey",api_key);
		// Attaching the file is the step that can throw the declared IOException, before any
		// request is sent.
		params.put("file",new File(FileSelected));
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(api_url_scan, params, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// The user may have left the screen while the request was in flight.
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), "Upload File Problem. Please try again later", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onStart() {
				// called before request is started
				Log.d("TEST", "Upload Starting...");
				// Shown only when the upload starts; the report handler defines no onStart, so the
				// spinner is not shown again for the report phase.
				pb1.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish() {
				// Hides the spinner when the upload ends, even though the report request that
				// follows may still be running.
				pb1.setVisibility(View.GONE);
				Log.d("TEST", "Scan Finish....");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String response_json) {
				Log.d("TEST", "Upload Success...");
				if (getActivity() == null) return;
				
				// The empty default means both a parse failure and a missing resource key end in
				// the API Problem [01] message.
				String resource = "";
				try {
					JSONObject json = new JSONObject(response_json);
					resource = json.getString("resource");
					Log.d("TEST","Resouece : "+ resource);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if(TextUtils.isEmpty(resource)==true){
					Toast.makeText(getActivity(), "API Problem [01]. Please try again later", Toast.LENGTH_LONG).show();
				} else {
					// These parameters and the client below are final because the delayed retry
					// re-posts them unchanged.
					final RequestParams params = new RequestParams();
					params.put("apikey",api_key);
					params.put("resource",resource);
					
					final AsyncHttpClient client = new AsyncHttpClient();
					client.post(api_url_report, params, new TextHttpResponseHandler() {
		
						@Override
						public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
							if (getActivity() == null) return;
							Toast.makeText(getActivity(), "API Problem [02]. Please try again later", Toast.LENGTH_LONG).show();
						}
		
						@Override
						public void onFinish() {
							pb1.setVisibility(View.GONE);
							Log.d("TEST", "Get Report Finish....");
						}
		
						@Override
						public void onSuccess(int statusCode, Header[] headers, String response_json) {
							if (getActivity() == null) return;
							try {
								JSONObject json = new JSONObject(response_json);
								// A file the service has not seen before is still queued for scanning
								// (response_code -2): ask for its report again 15 seconds later.
								if (json.optInt("response_code") == -2) {
									// Keeping this handler means each retry reuses the same
									// callbacks, so onFinish runs again after every attempt.
									final TextHttpResponseHandler report = this;
									// Posting through the spinner view runs the retry on the UI
									// thread's queue, which needs no timer thread of its own.
									pb1.postDelayed(new Runnable() {
										@Override
										public void run() {
											client.post(api_url_report, params, report);
										}
									}, 15000);
									return;
								}
								permalink = json.getString("permalink");
								positives = json.getInt("positives");
								total = json.getInt("total");
								// Share of engines that did not flag the file, computed with
								// integer division: total 60 and positives 3 give (57*100)/60 =
								// 5700/60 = 95.
								percent = ((total - positives)*100/total);
								scan_date = json.getString("scan_date");
								Log.d("TEST","Permalink : "+ permalink);
								Log.d("TEST","Positives" + positives);
								Log.d("TEST","Total : "+ total);
								Log.d("TEST","Percent : "+ percent);
								Log.d("TEST","Scan Date : "+ scan_date);
								
								//Show result #######################################################################
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("Virus Scanner Score");
								
								LayoutInflater inflater = getActivity().getLayoutInflater();
								View view = inflater.inflate(R.layout.dialog_scanvirus_score, null);
								builder.setView(view);
								
								TextView virus_percent = (TextView) view.findViewById(R.id.virus_percent);
								virus_percent.setText("Security Percent : "+percent+" %");
								
								TextView virus_total = (TextView) view.findViewById(R.id.virus_total);
								virus_total.setText("Antivirus Provider : "+total);
								
								TextView virus_positives = (TextView) view.findViewById(R.id.virus_positives);
								virus_positives.setText("Detection ratio : "+positives+" / "+total);
								
								builder.setPositiveButton("Info", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Reads the static permalink when the button is clicked,
										// so it uses the value from the latest report.
										Uri uri = Uri.parse(permalink);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(intent);
									}
								});
								builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// File.delete reports failure by returning false rather
										// than throwing, which is why its result picks the toast.
										File file_delete = new File(FileSelected);
										boolean deleted = file_delete.delete();
										if(deleted == true){
											Toast.makeText(getActivity(), "Delete file virus is successfully...", Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(getActivity(), "Delete file virus is fail..., Please try again later.", Toast.LENGTH_LONG).show();
										}
									}
								});
								builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {	
									}
								});							
								builder.show();
								//Show result #######################################################################
							} catch (JSONException e1) {
								// A report missing permalink, positives, total or scan_date ends
								// here instead of showing a dialog.
								Toast.makeText(getActivity(), "API Problem [03]. Please try again later", Toast.LENGTH_LONG).show();
								e1.printStackTrace();
							}
						}
					});
				}		
			}
		});
	}

	/**
	 * These lifecycle overrides only delegate to the superclass and add no behaviour.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();		
	}	
}
