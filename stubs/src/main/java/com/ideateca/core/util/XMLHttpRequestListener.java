// Stand-in for the engine host's HTTP request listener.
package com.ideateca.core.util;

public interface XMLHttpRequestListener {
    void onLoadStart(XMLHttpRequest request);
    void onProgress(XMLHttpRequest request, long loaded, long total);
    void onAbort(XMLHttpRequest request);
    void onError(XMLHttpRequest request, String error);
    void onLoad(XMLHttpRequest request);
    void onTimeout(XMLHttpRequest request, String error);
    void onLoadEnd(XMLHttpRequest request);
    void onReadyStateChange(XMLHttpRequest request, short readyState);
}
