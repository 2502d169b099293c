/*
 * Wraps Volley behind a lazily created singleton that holds two request queues. post sends
 * form-encoded POSTs on a standard queue and reports failures with a toast.
 * addPutUploadFileRequest sends multipart POSTs carrying files and text fields on a separate queue
 * built with MultiPartStack. Each queue is created on first use from the caller's application
 * context, so either method may be called first.
 */
package net.it577.decorate.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.volleytest.MultiPartStack;
import com.example.volleytest.MultiPartStringRequest;

import java.io.File;
import java.util.Map;

public class HttpService {

	private static HttpService instance;
	public RequestQueue mQueue;
	private RequestQueue mUploadQueue;

	private HttpService() {}

	/**
	 * Queues are not built here but on the first request, since building them needs a Context.
	 */
	public static HttpService getInstance() {
		if (instance == null) {
			instance = new HttpService();
		}
		return instance;
	}

	/**
	 * 服务器请求
	 * @param context
	 * @param url
	 * @param param
	 * @param listener
	 */
	public void post(final Context context, String url, 
			final Map<String, String> param, com.android.volley.Response.Listener<String> listener) {
		// One queue for the whole app: each new queue would start its own worker threads.
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				url, listener, new com.android.volley.Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						//找不到URL是err，可用这个进行错误提示
						Log.w("http error", error.toString());
						// The application context keeps the toast working even if the calling
						// activity has finished before the error arrives.
						Toast.makeText(context.getApplicationContext(), "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley reads this map when building the request body and form-encodes it.
				return param;
			}
		};
		mQueue.add(stringRequest);
	}


	/**
	 * 上传文件
	 * @param context
	 * @param url
	 * @param files
	 * @param params
	 * @param responseListener
	 * @param errorListener
	 * @param tag
	 */
	public void addPutUploadFileRequest( Context context,
								         final String url,
								         final Map<String, File> files,
								         final Map<String, String> params,
								         com.android.volley.Response.Listener<String> responseListener,
								         com.android.volley.Response.ErrorListener errorListener, Object tag) {
		 
		 // Without a URL or success listener, nothing is queued and no callback fires.
		 if (null == url || null == responseListener) {
		 return;
		 }

		 if (mUploadQueue == null) {
			 mUploadQueue = Volley.newRequestQueue(context.getApplicationContext(), new MultiPartStack());
		 }
		 MultiPartStringRequest multiPartRequest =  new MultiPartStringRequest(Request.Method.POST, url, responseListener, errorListener) {
		 @Override
		 public Map<String, File> getFileUploads() {
		        return files;
		 }

		 @Override
		 public Map<String,String> getStringUploads(){
		        return params;
		 }
		 
		 };
		 // The tag lets pending uploads on this queue be cancelled as a group through
		 // RequestQueue.cancelAll(tag).
		 multiPartRequest.setTag(tag);
		 Log.i("test", " volley put : uploadFile " + url);
		 mUploadQueue.add(multiPartRequest);
	}
	
}
