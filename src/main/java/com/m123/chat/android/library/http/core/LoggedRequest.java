/*
 * Base for requests made for a logged-in session. Each constructor ends by adding the
 * sessionIdentifier argument, and the shorter constructor passes a null Handler.
 */
package com.m123.chat.android.library.http.core;

import android.os.Handler;

public abstract class LoggedRequest extends ChatRequest {
    
    protected LoggedRequest(Handler handler, String function,
                            String sessionIdentifier, String configurationId) {
        super(handler, function, configurationId);
        addArguments("sessionIdentifier", sessionIdentifier);
        
    }
    
    protected LoggedRequest(String function, String sessionIdentifier,
                            String configurationId) {
        this(null, function, sessionIdentifier, configurationId);
    }
    
}
