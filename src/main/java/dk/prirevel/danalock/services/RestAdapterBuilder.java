/*
 * Builds a Retrofit RestAdapter for a given converter, using a fixed default base URL unless
 * default shared preferences hold a URL under ALTERNATE_EKEY_SERVER_URL, which saveAlternateUrl
 * writes. The adapter uses an OkHttp client with long timeouts, runs requests on AsyncTask's
 * thread pool, delivers callbacks on the main thread and logs fully only in debug builds.
 */
package dk.prirevel.danalock.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.squareup.okhttp.OkHttpClient;

import dk.prirevel.danalock.utils.PCDebug;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.android.MainThreadExecutor;
import retrofit.client.OkClient;
import retrofit.converter.Converter;

/**
 * A class for creating the default REST serve adapter.
 * contains all the base cfg like url and parsers.
 */
public class RestAdapterBuilder {
	public static final String ALTERNATE_EKEY_SERVER_URL = "alternate_url";

	RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.FULL;

	public RestAdapter getDefaultAdapter(final Converter parser,final Context ctx){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		String url = "https://api.lockservice.example";
		
		//Check for alternate url:
		if (sp.contains(ALTERNATE_EKEY_SERVER_URL)){
			// The stored value replaces the default only when the key exists, so the fallback
			// argument is only a formality here.
			url = sp.getString(ALTERNATE_EKEY_SERVER_URL, url);
		}
		
		if (!PCDebug.isDebug()){
			logLevel = RestAdapter.LogLevel.NONE;
		}
		// 60 s to connect and 85 s to read a response.
		final int CONNECT_TIMEOUT_MILLIS = 60000;
		final int READ_TIMEOUT_MILLIS = 85000;
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		client.setReadTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		// Async interface methods run their HTTP calls on AsyncTask.THREAD_POOL_EXECUTOR and their
		// callbacks on the main thread through MainThreadExecutor.
		RestAdapter restAdapter = new RestAdapter.Builder()
		.setEndpoint(url)
		.setClient(new OkClient(client))
		.setExecutors(AsyncTask.THREAD_POOL_EXECUTOR, new MainThreadExecutor())
		.setConverter(parser)
		.build();
		restAdapter.setLogLevel(logLevel);
		return restAdapter;
	}
	
	public static void saveAlternateUrl(String url, Context ctx){
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		// Adapters built earlier keep their old endpoint; only later getDefaultAdapter calls see
		// the saved URL.
		ed.putString(ALTERNATE_EKEY_SERVER_URL, url).commit();
	}

}
