/*
 * Lets native code place Android WebViews over the activity and drive them by integer id. Each
 * public method runs on the caller's thread only long enough to capture arguments, then posts a
 * Runnable to main_handler, which creates, moves, loads, shows, hides or removes the view. The
 * WebView for each id lives in webnode_id_to_view, which is shared between those Runnables and the
 * client callbacks and is always accessed while synchronized on the map itself. activity,
 * main_handler and view_group must be set before any call. create_webnode returns an id before its
 * view exists, so the other methods skip any id that has no view yet or that was removed.
 */
package com.alnetia.tf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WebNode {
    private static String TAG = "tf";
    public static Activity activity = null;
    public static Handler main_handler = null;
    /**
     * Last issued id. It is pre-incremented, so the first id is 1 and 0 stays free as the "no
     * webnode" value checked by the callbacks and by position_webnode.
     */
    public static int next_webnode_id = 0;
    /**
     * Written by the handler Runnables and read by WebView callbacks, so every access holds this
     * map's lock.
     */
    public static Map<Integer, WebView> webnode_id_to_view = new HashMap<Integer, WebView>();
    /**
     * Container that each new WebView is added to. Its child layout params are cast to
     * RelativeLayout.LayoutParams in position_webnode.
     */
    public static RelativeLayout view_group = null;

    // Forwards WebView load events to the native library for the
    // webnode that owns the view.
    private static class TfWebViewClient extends WebViewClient {
        /**
         * Reverse lookup by identity in a linear scan over all entries. It returns 0 for a view
         * that is not registered, for example after remove_webnode has dropped it, and each
         * callback then skips the native call.
         */
        private int get_webnode_id(WebView webview) {
            synchronized (webnode_id_to_view) {
                for (Map.Entry<Integer, WebView> entry: webnode_id_to_view.entrySet()) {
                    if (entry.getValue() == webview) return entry.getKey().intValue();
                }
                return 0; // not found
            }
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d("tf", "TfWebViewClient.onLoadResource " + url + ".");
            int webnode_id = get_webnode_id(view);
            if (webnode_id != 0) {
                Log.d("tf", "onLoadResource OK.");
                JNILib.webNodeLoadUrl(webnode_id, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("tf", "TfWebViewClient.onPageFinished " + url + ".");
            int webnode_id = get_webnode_id(view);
            if (webnode_id != 0) {
                Log.d("tf", "onPageFinished OK.");
                JNILib.webNodePageFinished(webnode_id, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            Log.d("tf", "TfWebViewClient.onReceivedError for " + url + ": " + description + ".");
            int webnode_id = get_webnode_id(view);
            if (webnode_id != 0) {
                Log.d("tf", "onReceivedError.");
                JNILib.webNodeReceivedError(webnode_id, description);
            }
        }
    }
    /**
     * A single client is shared by every WebView. It has no fields, and each callback finds its
     * own id through the view argument.
     */
    public static TfWebViewClient web_view_client = new TfWebViewClient();

    
    // web node API
    public static int create_webnode() {
        Log.d("tf", "webnode: creating new WebView for activity" + activity);
        // issue unique webnode id for future reference
        int webnode_id = ++next_webnode_id;
        final int wwebnode_id = webnode_id;
        
        // The screen size is captured at call time, so a new node first covers the whole screen
        // until position_webnode resizes it.
        final float ad_w = JNILib.screen_width;
        final float ad_h = JNILib.screen_height;

        try {
            Log.d("tf", "main_handler " + main_handler);
            main_handler.post(new Runnable() {
                    public void run() {
                        Log.d("tf", "Going to create a new webnode.");
                        
                        WebView view = new WebView(activity);
                        // Cache clearing is skipped only when the device reports API level FROYO.
                        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.FROYO) {
                            view.clearCache(true);
                        }
                        WebSettings websettings = view.getSettings();
                        websettings.setDefaultFontSize(12);

                        view.setVisibility(View.VISIBLE);
                        view.setBackgroundColor(Color.TRANSPARENT);
                        view.setWebViewClient(web_view_client);

                        // Registration must happen under the lock, because client callbacks read
                        // the map from WebView events.
                        synchronized (webnode_id_to_view) {
                           webnode_id_to_view.put(new Integer(wwebnode_id), view);
                        }

                        // Add the new WebView to the view group, initially
                        // covering the whole screen from the upper left corner.
                        RelativeLayout.LayoutParams param =
                           new RelativeLayout.LayoutParams((int) ad_w, (int) ad_h);
                        param.leftMargin = 0;
                        param.topMargin = 0;
                        view_group.addView(view, param);

                        Log.d("tf", "Done creating new WebView.");
                    }
                });
        }
        catch (Exception e) {
            Log.w("tf", "Caught an exception: " + e.toString());
            e.printStackTrace();
            // This catch only sees exceptions thrown while posting, such as a null main_handler.
            // In that case it returns 0, the same value the callbacks treat as "not found".
            // Failures inside run() are not caught here.
            webnode_id = 0;
        }
                    
        return webnode_id;
    }

    public static void position_webnode(int webnode_id,
                                        float x, float y, float w, float h,
                                        float angle) {
        Log.d("tf", "webnode: reposition WebView " + webnode_id + ".");
        Log.d("tf", "x " + x + " y " + y +
              " w " + w + " h " + h +
              " deg " + angle);

        final int wwebnode_id = webnode_id;
        // 0 is the id create_webnode returns when posting failed.
        if (webnode_id == 0) {
            Log.d("tf", "Note: webnode_id was zero, error in library.");
            return;
        }

        // Pixel density, only logged.
        final float scale = activity.getResources().getDisplayMetrics().density;
        Log.d("tf", "webnode: density of pixels is " + scale + ".");

        // Compute upper left corner from center + size.
        float calc_x = JNILib.screen_width/2.0F + x - w/2.0F;
        float calc_y = JNILib.screen_height/2.0F - y - h/2.0F;
        Log.d("tf", "webnode: position real x " + calc_x + " y " + calc_y);

        float ad_x, ad_y;
        // Negative corners are clamped to 0 while the size stays the same. A node with calc_x =
        // -30 is therefore shifted right to 0 rather than cropped.
        if (calc_x >= 0) ad_x = calc_x;
        else             ad_x = 0;
        if (calc_y >= 0) ad_y = calc_y;
        else             ad_y = 0;

        final float wx = ad_x;
        final float wy = ad_y;
        
        final float ad_w = w;
        final float ad_h = h;

        Log.d("tf", "webnode: size real w " + ad_w + " h " + ad_h);

        try {
            main_handler.post(new Runnable() {
                public void run() {
                    WebView element;
                    synchronized (webnode_id_to_view) {
                        element = webnode_id_to_view.get(wwebnode_id);
                    }
                    // The lookup is null when create_webnode's Runnable has not run yet or the id
                    // was removed. The move is then dropped, not retried.
                    if (element == null) {
                        Log.d("tf", "Note: WebView was null, " +
                              "error in library or the WebView has not loaded yet.");
                    } else {
                        Log.d("tf",
                              "WEBVIEW SIZE IS " + element.getWidth() +
                              ", " + element.getHeight());
                        ViewGroup.LayoutParams p = element.getLayoutParams();
                        // Layout params are present once addView has run in create_webnode. The
                        // cast relies on view_group being a RelativeLayout.
                        if (p != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) p;
                            assert(params != null);
                            // The int casts truncate toward zero, so 140.7 becomes 140.
                            params.leftMargin = (int) wx;
                            params.topMargin  = (int) wy;
                            params.width      = (int) ad_w;
                            params.height     = (int) ad_h;
                            element.setLayoutParams(params);
                            Log.d("tf", "set WebView coords to " + wx + ", " + wy + ".");
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            Log.w("tf", "Caught an exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * There is no zero check here. An unknown id just logs inside the Runnable. Removing the map
     * entry first means later load events from this view resolve to id 0 and are no longer
     * forwarded.
     */
    public static void remove_webnode(int webnode_id) {
        final int wwebnode_id = webnode_id;
        main_handler.post(new Runnable() {
                public void run() {
                    WebView element;
                    synchronized (webnode_id_to_view) {
                        element = webnode_id_to_view.remove(new Integer(wwebnode_id));
                    }
                    if (element == null) {
                        Log.d("tf", "Note: WebView was null, error in library");
                    } else {
                        Log.d("tf", "remove_webnode" + element + ".");
                        view_group.removeView(element);
                    }
                }
            });
    }

    /**
     * Only visibility changes. Layout params and the map entry are kept, so a later
     * position_webnode still applies.
     */
    public static void show_webnode(int webnode_id) {
        final int wwebnode_id = webnode_id;
        main_handler.post(new Runnable() {
                public void run() {
                    WebView element;
                    synchronized (webnode_id_to_view) {
                        element = webnode_id_to_view.get(new Integer(wwebnode_id));
                    }
                    if (element != null) {
                        Log.d("tf", "show_webnode " + element + ".");
                        element.setVisibility(View.VISIBLE);
                    }
                }
            });
    }

    // Try to set software render, otherwise background might render black
    private static void fixWebViewBackground(WebView webView) {
        // setLayerType is looked up by name with parameters (int, Paint). An exception thrown by
        // the call itself arrives wrapped in InvocationTargetException. Every failure case only
        // logs and leaves rendering as it was.
        try {
            Method method = WebView.class.getMethod("setLayerType",
                                                    int.class, Paint.class);
            // The Paint is null. The reflective lookup lets
            // this run where setLayerType is absent; that case is only logged.
            Object arguments[] = new Object[]{ Integer.valueOf(View.LAYER_TYPE_SOFTWARE), null };
            method.invoke(webView, arguments);
            Log.w(TAG, "Set WebView rendering to software.");
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "NoSuchMethodException: setLayerType, html page might render black.");
        } catch (IllegalAccessException e) {
            Log.w(TAG, "IllegalAccessException: setLayerType, html page might render black.");
        } catch (InvocationTargetException e) {
            Log.w(TAG, "InvocationTargetException: setLayerType, html page might render black.");
        }
    }

    /**
     * loadUrl starts an asynchronous load. Progress then comes back to native code through
     * TfWebViewClient under this same id. Unknown ids are ignored without logging.
     */
    public static void webnode_load_url(int webnode_id, String url) {
        final int wwebnode_id = webnode_id;
        final String wurl = url;
        main_handler.post(new Runnable() {
                public void run() {
                    WebView element;
                    synchronized (webnode_id_to_view) {
                        element = webnode_id_to_view.get(new Integer(wwebnode_id));
                    }
                    if (element != null) {
                        Log.d("tf", "webnode_load_url " + element + ".");
                        element.loadUrl(wurl);

                        // The software layer is reapplied on every load request for this view, not
                        // once at creation.
                        fixWebViewBackground(element);
                    }
                }
            });
    }

    public static void webnode_load_string(int webnode_id, String contents) {
        final int wwebnode_id = webnode_id;
        final String wcontents = contents;
        main_handler.post(new Runnable() {
                public void run() {
                    WebView element;
                    synchronized (webnode_id_to_view) {
                        element = webnode_id_to_view.get(new Integer(wwebnode_id));
                    }
                    if (element != null) {
                        Log.d("tf", "webnode_load_string " + element + " " + wcontents + ".");
                        // The string is loaded as HTML content with the utf-8 encoding named.
                        element.loadData(wcontents, "text/html", "utf-8");
                        element.loadData(wcontents, "text/html", "utf-8");

                        fixWebViewBackground(element);
                    }
                }
            });
    }

    /**
     * INVISIBLE hides the view but keeps its place in view_group and in the map, so show_webnode
     * can bring it back unchanged.
     */
    public static void hide_webnode(int webnode_id) {
        final int wwebnode_id = webnode_id;
        main_handler.post(new Runnable() {
                public void run() {
                    WebView element;
                    synchronized (webnode_id_to_view) {
                        element = webnode_id_to_view.get(new Integer(wwebnode_id));
                    }
                    if (element != null) {
                        Log.d("tf", "hide_webnode " + element + ".");
                        element.setVisibility(View.INVISIBLE);
                    }
                }
            });
     }
}
