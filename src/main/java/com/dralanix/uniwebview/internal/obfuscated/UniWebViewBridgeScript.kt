/*
 * Injects a JavaScript object, window.uniwebview, into the web view so page scripts can reach
 * native code in three ways: fire-and-forget send, synchronous call, and promise-based request.
 * Each message is a JSON object holding a generated id, a timestamp, the action, the data as a
 * JSON string and a numeric messageType. send and request post it through
 * window._UniWebViewChannelMessageHandler.postMessage, while call uses
 * window._UniWebViewSyncCall.call and reads its return string. Pending requests wait in _callbacks
 * by id until _handleResponse settles them, their timer fires, or the periodic _cleanup drops
 * them.
 */
package com.dralanix.uniwebview.internal.obfuscated

import org.json.JSONObject
import webview.BridgeWebView

object UniWebViewBridgeScript {
    /**
     * call expects the sync handler to return a JSON string shaped {result, error}. A null or
     * undefined return gives null. An error field is JSON-parsed when possible, then thrown as an
     * Error if it is a string or thrown as-is otherwise. result is JSON-parsed again, so native
     * code must encode it as a JSON string. With no sync handler, call throws 'Sync call not
     * supported on this platform'.
     */
    fun injectBridgeScript(webView: BridgeWebView) {
        UniWebViewLogger.log(LogLevel.DEBUG, LogInjectScriptMessage(webView))

        // Ids look like 'msg_<Date.now()>_<counter>_<random 0-9999>', and _cleanup treats the
        // second field as the creation time. For example, 'msg_5000_3_42' splits to '5000', so at
        // now = 305001 the entry is over 300000 ms old, and its promise is rejected and the entry
        // deleted. request defaults the timeout with == null, so null and undefined both give
        // 30000 ms while 0 is kept. The timer rejects only if the entry still exists, and
        // _handleResponse deletes it in finally, so each request settles at most once. Undefined
        // data becomes null.
        val script = """
window.uniwebview = {
    _callbacks: {},
    _messageCounter: 0,

    // Message type constants
    MessageType: {
        SEND: 0,
        CALL: 1,
        REQUEST: 2
    },

    _generateId: function() {
        return 'msg_' + Date.now() + '_' + (++this._messageCounter) + '_' + Math.floor(Math.random() * 10000);
    },
    
    send: function(action, data) {
        if (typeof action !== 'string' || action.trim() === '') {
            throw new Error('UniWebView: Action is required and must be a non-empty string');
        }
        
        const message = {
            id: this._generateId(),
            timestamp: Date.now(),
            action: action,
            data: data !== undefined ? JSON.stringify(data) : null,
            messageType: this.MessageType.SEND
        };
        
        this._postToNative(message);
    },
    
    call: function(action, data) {
        if (typeof action !== 'string' || action.trim() === '') {
            throw new Error('UniWebView: Action is required and must be a non-empty string');
        }
        
        const message = {
            id: this._generateId(),
            timestamp: Date.now(),
            action: action,
            data: data !== undefined ? JSON.stringify(data) : null,
            messageType: this.MessageType.CALL
        };
        
        try {
            if (window._UniWebViewSyncCall) {
                const result = window._UniWebViewSyncCall.call(JSON.stringify(message));
                if (result === null || result === undefined) {
                  return null;
                }
                const value = JSON.parse(result);
                if (value && value.error) {
                  let parsedError;
                  try {
                    parsedError = JSON.parse(value.error);
                  } catch (e) {
                    parsedError = value.error;
                  }
                  if (typeof parsedError === 'string') {
                    throw new Error(parsedError);
                  } else {
                    throw parsedError;
                  }
                }
                return JSON.parse(value.result);
            }
        } catch (e) {
            console.error('UniWebView sync call failed:', e.message);
            throw e;
        }
        
        throw new Error('Sync call not supported on this platform');
    },
    
    request: function(action, data, timeout) {
        if (typeof action !== 'string' || action.trim() === '') {
            throw new Error('UniWebView: Action is required and must be a non-empty string');
        }
        
        return new Promise((resolve, reject) => {
            const message = {
                id: this._generateId(),
                timestamp: Date.now(),
                action: action,
                data: data !== undefined ? JSON.stringify(data) : null,
                messageType: this.MessageType.REQUEST
            };
            
            // Store callback with cleanup
            const timeoutMs = timeout == null ? 30000 : timeout;
            const timeoutId = setTimeout(() => {
                if (this._callbacks[message.id]) {
                    delete this._callbacks[message.id];
                    reject(new Error('Request timeout after ' + timeoutMs + 'ms'));
                }
            }, timeoutMs);
            
            this._callbacks[message.id] = { 
                resolve: (data) => {
                    clearTimeout(timeoutId);
                    resolve(data);
                }, 
                reject: (error) => {
                    clearTimeout(timeoutId);
                    reject(error);
                }
            };
            
            try {
                this._postToNative(message);
            } catch (e) {
                delete this._callbacks[message.id];
                clearTimeout(timeoutId);
                reject(e);
            }
        });
    },
    
    
    _postToNative: function(message) {
        if (window._UniWebViewChannelMessageHandler) {
            window._UniWebViewChannelMessageHandler.postMessage(JSON.stringify(message));
        } else {
            throw new Error('UniWebView: Message handler not available');
        }
    },
    
    _handleResponse: function(messageId, response, isError) {
        const callback = this._callbacks[messageId];
        if (callback) {
            try {
                if (isError) {
                    if (typeof response === 'string') {
                        // String error -> Error object (traditional way)
                        callback.reject(new Error(response));
                    } else {
                        // Object error -> direct pass-through (modern way)
                        callback.reject(response);
                    }
                } else {
                    callback.resolve(response);
                }
            } catch (e) {
                console.error('UniWebView response handling error:', e);
            } finally {
                delete this._callbacks[messageId];
            }
        }
    },
    
    _cleanup: function() {
        const now = Date.now();
        for (const id in this._callbacks) {
            // Clean up callbacks older than 5 minutes
            if (now - parseInt(id.split('_')[1]) > 300000) {
                this._callbacks[id].reject(new Error('Request timeout after 300000ms'));
                delete this._callbacks[id];
            }
        }
    }
};

// Periodic cleanup every minute
setInterval(function() { window.uniwebview._cleanup(); }, 60000);
"""
        
        // The callback ignores its argument and only logs ScriptLoadedMessage. A second injection
        // replaces window.uniwebview with an object whose _callbacks is empty, so _handleResponse
        // on the new object cannot find requests made through the old one.
        webView.evaluateJavascript(script) {
            UniWebViewLogger.log(LogLevel.DEBUG, ScriptLoadedMessage)
        }
    }

    /**
     * The host's answer to a request: settles the page's pending request messageId, on the UI
     * thread. responseJson is JSON text, handed to _handleResponse as its value.
     */
    fun sendResponse(webView: BridgeWebView, messageId: String, responseJson: String, isError: Boolean) {
        val script = "window.uniwebview._handleResponse(${JSONObject.quote(messageId)}, $responseJson, $isError);"
        webView.post { webView.evaluateJavascript(script, null) }
    }
}
