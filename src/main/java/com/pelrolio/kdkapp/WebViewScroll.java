/*
 * Makes a WebView enable its SwipeRefreshLayout only while the page element with id "container" is
 * scrolled to the top. On each touch down it reads that element's scrollTop through JavaScript.
 * The value arrives asynchronously, so the change applies to later gestures, and the touch itself
 * is still handled by WebView.
 */
package com.pelrolio.kdkapp;

import android.content.Context;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class WebViewScroll extends WebView
{
    private SwipeRefreshLayout swipeRefreshLayout;

    public WebViewScroll(Context context, SwipeRefreshLayout swipeRefreshLayout) {
        super(context);
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Log.i("滑动top:",String.valueOf(getScrollY()));

        //通过js读取页面滚动位置, evaluateJavascript 需要Android4.4以上
        if (event.getAction() == MotionEvent.ACTION_DOWN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            evaluateJavascript("document.getElementById(\"container\").scrollTop", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s)
                {
                    // No element gives "null", which leaves the refresh state unchanged. Example:
                    // "0" enables pull-to-refresh and "135.5" disables it.
                    if (!TextUtils.isEmpty(s) && !"null".equals(s))
                    {
                        if(Double.parseDouble(s)==0)
                        {
                            swipeRefreshLayout.setEnabled(true); //滚动条为0时,启用下拉刷新
                        } else
                        {
                            swipeRefreshLayout.setEnabled(false);//滚动条不为0时,禁用下拉刷新
                        }
                    }
                }
            });
        }

        return super.onTouchEvent(event);
    }
}
